/*
 * Receives progress updates as an integer percentage from long-running work.
 */
package app.dive;

public interface ProgressListener {
    void onProgress(int percent);
}
