package com.tencent.ados;

import core.meta.metaapp.common.utils.MiscUtils;

/**
 * 表示一个线程的快照
 */
class ThreadSnapshot {
    /**
     * 快照创建时间
     */
    final long createdAt;
    /**
     * 线程的 id
     */
    final long id;

    /**
     * 线程的快照结构
     *
     * @param thread 快照采集时的线程引用
     */
    ThreadSnapshot(Thread thread, StackTraceElement caller) {
        this.id = thread.getId();
        this.createdAt = MiscUtils.now();
        // A null caller is stored as the text "<null>".
        this.caller = caller == null ? "<null>" : caller.toString();
        this.thread = thread;
    }

    /**
     * 生成快照内容的字符描述
     * 线程的详细信息不会输出
     *
     * @return 快照字符串，格式为：`{id: %s, life: %s sec, caller: %s}`
     */
    @Override
    public String toString() {
        return String.format("{id: %s, life: %s sec, caller: %s}", id, ageSeconds(), caller);
    }

    /**
     * 自快照采集以来经过的秒数，由于转成秒可能会丢失精度
     *
     * @return 快照存在秒数
     */
    long ageSeconds() {
        // Truncates toward zero. Example: 2999 ms gives 2.
        return (MiscUtils.now() - createdAt) / 1000;
    }

    /**
     * 创建快照时的调用位置描述
     */
    final String caller;

    /**
     * 所持有的线程引用
     */
    final Thread thread;
}
