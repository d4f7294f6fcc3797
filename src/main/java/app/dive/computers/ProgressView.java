/*
 * Operations a download uses to drive a progress display: title, label and message text, a numeric
 * range and position, appended lines, toasts, show and dismiss, and runnables posted at once or
 * after a delay.
 */
package app.dive.computers;

public interface ProgressView {
    void show();
    void setProgress(int i);
    void setMessage(CharSequence line);
    void setProgressRange(int min, int max);
    void post(Runnable runnable);
    void postDelayed(Runnable runnable, int i);
    void showToast(String line);
    String getTitle();
    void setSubtitle(String title);
    void setLabel(int i);
    boolean isShowing();
    void appendLine(String line);
    void dismiss();
    void setTitle(int resId);
    void setTitle(CharSequence line);
}
