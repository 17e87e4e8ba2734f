package core.meta.metaapp.common.G.constant;

/**
 * The server environment: 0 release, 1 test, 2 pre.
 */
public class Environment {

    /**
     * Public and settable; current() returns whatever it holds at call time.
     */
    public static int CURRENT = 0;

    public static int current() {
        return CURRENT;
    }
}
