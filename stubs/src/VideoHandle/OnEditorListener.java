/*
 * Stand-in for the video-editing library's listener (package VideoHandle): how an EpEditor job
 * ends, and how far it has got (0..1), which this stand-in does not report.
 */
package VideoHandle;

public interface OnEditorListener {
    void onSuccess();

    void onFailure();

    void onProgress(float progress);
}
