/*
 * Callback that receives a thumbnail entry, its bitmap, flags and a fallback bitmap.
 */
package app.dive;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapReady(Entry thumbnail, Bitmap bitmap, int flags, Bitmap fallback);
}
