/*
 * Immutable pair of a progress value and a message to show with it.
 */
package core.meta.metaapp.common.progress;

public class ProgressState {
    public final float progress;
    public final String message;

    public ProgressState(float progress, String message) {
        this.progress = progress;
        this.message = message;
    }
}
