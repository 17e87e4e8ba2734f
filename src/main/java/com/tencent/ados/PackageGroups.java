/*
 * Fixed sets of package names, grouped into numbered groups plus EXCLUDED, which callers test for
 * membership with contains. All sets are filled once in the static initializer and can't be
 * changed from outside, because add is private to this class. A package name may appear in more
 * than one group, and EXCLUDED gets no entries here.
 */
package com.tencent.ados;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 按包名分组的集合
 */
public class PackageGroups {

    public static final PackageSet<String> GROUP_1 = new PackageSet<>();
    public static final PackageSet<String> GROUP_2 = new PackageSet<>();
    public static final PackageSet<String> GROUP_3 = new PackageSet<>();
    public static final PackageSet<String> GROUP_4 = new PackageSet<>();
    public static final PackageSet<String> GROUP_5 = new PackageSet<>();
    public static final PackageSet<String> GROUP_6 = new PackageSet<>();
    public static final PackageSet<String> GROUP_7 = new PackageSet<>();
    public static final PackageSet<String> GROUP_8 = new PackageSet<>();
    public static final PackageSet<String> GROUP_9 = new PackageSet<>();
    public static final PackageSet<String> GROUP_10 = new PackageSet<>();
    public static final PackageSet<String> GROUP_11 = new PackageSet<>();
    public static final PackageSet<String> GROUP_12 = new PackageSet<>();
    public static final PackageSet<String> GROUP_13 = new PackageSet<>();
    public static final PackageSet<String> GROUP_14 = new PackageSet<>();
    public static final PackageSet<String> EXCLUDED = new PackageSet<>();

    static {
        // The nested class's private add is callable here because an enclosing class can reach its
        // nested classes' private members.
        GROUP_1.add("com.tf.sse");
        GROUP_1.add("com.tencent.tmgp.xsqs");

        GROUP_2.add("com.tencent.tmgp.setagames.survivordangerzone");

        GROUP_3.add("com.mediocre.commute");
        GROUP_3.add("com.mediocre.smashhit");
        // Adds both names; the second is also in GROUP_1, so it matches both groups.
        GROUP_3.add("com.mediocre.pinout", "com.tencent.tmgp.xsqs");
        GROUP_3.add("com.pdragon.aa");

        GROUP_4.add("game.color.ballz.block.brick.puzzle.free.physics.balls");
        GROUP_4.add("com.metajoy.puzzlegame.dragnmerge");
        GROUP_4.add("com.gramgames.mergedragons");
        GROUP_4.add("com.tqwdwn.yhfd.twlyz");

        GROUP_5.add("badminton.king.sportsgame.smash");

        GROUP_6.add("com.zhg.leftright");

        GROUP_7.add("com.mobirix.slingshot");
        GROUP_8.add("com.my.sim.supermarket");
        GROUP_9.add("com.jbdfw.ewan");

        GROUP_10.add("com.wyd.hero.dandandao.uc");
        GROUP_11.add("com.halfbrick.dantheman.cn.nearme.gamecenter");

        GROUP_12.add("com.tencent.tmgp.mjws");
        GROUP_12.add("com.wqhy.mjws.meta");

        GROUP_13.add("com.wepie.snake");

        GROUP_14.add("com.jd.wlzz.aligames");
        GROUP_14.add("com.UCMobile");
        GROUP_14.add("com.kmxs.reader");
        GROUP_14.add("tv.danmaku.bili");
        GROUP_14.add("com.ant.antvideo.android.bluedq");
        GROUP_14.add("com.youku.phone");
        GROUP_14.add("com.tencent.weishi");
        GROUP_14.add("com.yunbu.bubbleelfsaga");
    }


    /**
     * Wraps a HashSet, so lookups are exact, case-sensitive string matches with no prefix
     * matching. Repeated names are stored once.
     */
    public static class PackageSet<T> {
        private Set<T> items;

        public PackageSet() {
            items = new HashSet<T>();
        }

        @SafeVarargs
        private final void add(T... args) {
            items.addAll(Arrays.asList(args));
        }

        /**
         * Returns false for null and for any name that wasn't added.
         */
        public boolean contains(T item) {
            return items.contains(item);
        }

    }

}
