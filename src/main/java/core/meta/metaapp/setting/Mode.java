package core.meta.metaapp.setting;

/**
 * Static and not final: one value for the whole process, which any caller can reassign.
 */
public class Mode {

    /**
     * The mode this library runs in inside its host app.
     */
    public static int CURRENT = 3;
}
