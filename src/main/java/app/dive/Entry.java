/*
 * Holds a media file's path, modification time and EXIF user comment, and loads a thumbnail for it
 * in the background, optionally as a circular crop with colors picked from the image. Callers use
 * one of the load methods: the first call in state 0 starts a ThumbnailTask, and each call with a
 * callback made before loading finishes queues a LoadRequest. The task decodes a downsampled,
 * upright bitmap or a video thumbnail, sets loadState to 2, and then on the main thread hands the
 * result to every queued request. When a rounded load was asked for, it renders the rounded copy
 * first. loadState moves from 0 to 1 to 2, and reset puts it back to 0.
 */
package app.dive;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class Entry {

    public long lastModified;
    public String path, userComment;
    public ColorStateList tintList, backgroundTintList;
    public int placeholderColor, tintColor;

    public int rotation = 0;
    /**
     * Set by the rounded and sized loads so that onPostExecute delivers roundedBitmap instead of
     * sourceBitmap; nothing here clears it again.
     */
    private boolean loadRequested = false;
    private Bitmap sourceBitmap, roundedBitmap;

    /**
     * Static, so every renderRounded call on any entry replaces it with a new mask.
     */
    public static Bitmap maskBitmap;

    /**
     * Callbacks waiting for the thumbnail; filled by the load methods and emptied in onPostExecute
     * after each one is called.
     */
    public Vector<LoadRequest> pendingRequests;
    /**
     * A value of -1 or less keeps renderRounded's default diameter of 168; loadSized sets it on
     * every call.
     */
    public int requestedSize;

    /**
     * Only state 0 starts a task; state 2 is set at the end of the background work and stops new
     * requests from being queued.
     */
    private int loadState;  // 0 = not loaded, 1 = loading, 2 = loaded
    public int cacheSize;


    public Entry()
    {
        requestedSize = -1;
        pendingRequests = new Vector<>();
        loadState = 0;
    }

    /**
     * Copies only the three fields that isSameAs compares; bitmaps, colors and load state are left
     * as they are.
     */
    public void copyFrom(Entry source)
    {
        this.lastModified = source.lastModified;
        this.path = source.path;
        this.userComment = source.userComment;
    }

    /**
     * Only the state is cleared, so the next load starts a new task while the old bitmaps stay in
     * place; roundedBitmap is never rerendered, because rendering happens only when it is null.
     */
    public void reset()
    {
        loadState = 0;
    }

    /**
     * Lines containing "isOutdoor(" are blanked. If opening the file throws, the previous value
     * stays.
     */
    public void readUserComment()
    {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            userComment = exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT);
            if(userComment.contains("isOutdoor(")) userComment = "";
        }
        catch (Exception e)
        {
        }
    }

    public boolean isLoading()
    {
        return loadState == 1;
    }

    /**
     * Two entries match when the timestamp, path and comment are all equal; the strings are
     * compared through DiveRecord.areStringsEqual.
     */
    public boolean isSameAs(Entry compare)
    {
        if(lastModified != compare.lastModified) return false;
        if(!DiveRecord.areStringsEqual(path, compare.path)) return false;
        if(!DiveRecord.areStringsEqual(userComment, compare.userComment)) return false;
        return true;
    }

    /**
     * Center-crops the source to a square of bitmapSize, draws it centered on a 216 by 216 canvas
     * and masks it with a circle of the same diameter. With the default 168, the offset is
     * (216-168)/2 = 24. With requestedSize 50, the size is 108 and the offset is 54. With 100, the
     * circle fills the canvas.
     */
    private Bitmap renderRounded()
    {
        if(sourceBitmap != null)
        {
            int bitmapSize = 168;
            if(requestedSize > 0) bitmapSize = requestedSize * 216 / 100;
            int maskSize = 216;
            Bitmap scaledSrcBmp = ThumbnailUtils.extractThumbnail(sourceBitmap, bitmapSize, bitmapSize);
            maskBitmap = Bitmap.createBitmap(maskSize, maskSize, Bitmap.Config.ARGB_8888);
            roundedBitmap = Bitmap.createBitmap(maskSize, maskSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.setBitmap(maskBitmap);
            paint.setColor(0x0000000);
            canvas.drawRect(0, 0, maskSize, maskSize, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(maskSize/2, maskSize/2, bitmapSize/2, paint);
            // DST_IN keeps the photo only where the mask is opaque, so everything outside the
            // circle becomes transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.setBitmap(roundedBitmap);
            canvas.drawBitmap(scaledSrcBmp, (maskSize - bitmapSize)/2, (maskSize - bitmapSize)/2, null);
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
            // The scaled copy is no longer needed once it has been drawn into roundedBitmap.
            scaledSrcBmp.recycle();
        }
        // With no source yet, this returns whatever roundedBitmap already held, which may be null.
        return roundedBitmap;
    }

    public Bitmap load(BitmapCallback callback, boolean isPrimary, RecyclerView.ViewHolder holder, Bitmap fallBitmap)
    {
        return loadWithFlag(callback, isPrimary, holder, fallBitmap, false);
    }

    /**
     * Requests are not queued once loaded, since no later onPostExecute would run them. The "C"
     * flag tells the task to also pick palette colors. A primary callback is called at once with
     * the current sourceBitmap, which may still be null because the task runs asynchronously. In
     * that case holder must be non-null.
     */
    public Bitmap loadWithFlag(BitmapCallback callback, boolean isPrimary, RecyclerView.ViewHolder holder, Bitmap fallBitmap, boolean loadRounded)
    {
        if(callback != null && loadState != 2) pendingRequests.add(new LoadRequest(callback, holder, fallBitmap));

        if(loadState == 0)
        {
            loadState = 1;
            ThumbnailTask thumbTask  = new ThumbnailTask();
            String[] args = {this.path, loadRounded ? "C" : "N"};
            thumbTask.execute(args);
            try {
                ExifInterface exifInterface = new ExifInterface(path);
                int size;
                size = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
                size = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
            } catch (Exception ignore) {}
        }

        if(isPrimary && callback != null)
        {
            callback.onBitmapReady(this, sourceBitmap, holder.getAdapterPosition(), fallBitmap);
        }

        return sourceBitmap;
    }

    /**
     * Same flow as loadWithFlag, but the LoadRequest stores a fixed adapter position instead of a
     * view holder.
     */
    public Bitmap loadAtPositionWithFlag(BitmapCallback callback, boolean isPrimary, int position, Bitmap fallBitmap, boolean loadRounded)
    {
        if(callback != null && loadState != 2)
        {
            pendingRequests.add(new LoadRequest(callback, position, fallBitmap));
        }

        if(loadState == 0)
        {
            loadState = 1;
            ThumbnailTask thumbTask  = new ThumbnailTask();
            String[] args = {this.path, loadRounded ? "C" : "N"};
            thumbTask.execute(args);

            try {
                ExifInterface exifInterface = new ExifInterface(path);
                int size;
                size = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
                size = Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
            } catch (Exception ignore) {}
        }

        if(isPrimary && callback != null)
        {
            callback.onBitmapReady(this, sourceBitmap, position, fallBitmap);
        }

        return sourceBitmap;
    }

    /**
     * Renders straight away if the source is already decoded; otherwise it returns null and the
     * rounded copy reaches callbacks from onPostExecute.
     */
    public Bitmap loadRounded(BitmapCallback callback, boolean isPrimary, RecyclerView.ViewHolder holder, Bitmap fallBitmap)
    {
        loadRequested = true;
        Bitmap bitmap = loadWithFlag(callback, isPrimary, holder, fallBitmap, true);
        if(bitmap != null && roundedBitmap == null) renderRounded();
        return roundedBitmap;
    }

    public Bitmap loadAtPosition(BitmapCallback callback, boolean isPrimary, int position, Bitmap fallBitmap)
    {
        return loadSized(callback, isPrimary, position, fallBitmap, -1);
    }

    /**
     * The size only affects a rounded bitmap that has not been rendered yet, because renderRounded
     * is skipped once roundedBitmap exists.
     */
    public Bitmap loadSized(BitmapCallback callback, boolean isPrimary, int position, Bitmap fallBitmap, int size)
    {
        loadRequested = true;
        requestedSize = size;
        Bitmap bitmap = loadAtPositionWithFlag(callback, isPrimary, position, fallBitmap, true);
        if(bitmap != null && roundedBitmap == null) renderRounded();
        return roundedBitmap;
    }

    /**
     * One queued callback. bitmap is the fallback, passed back unchanged; a null holder means the
     * stored position is used.
     */
    public class LoadRequest {
        public BitmapCallback callback;
        public Bitmap bitmap;
        public RecyclerView.ViewHolder holder;
        public int position;

        public LoadRequest(BitmapCallback bCall, RecyclerView.ViewHolder rHolder, Bitmap bmp)
        {
            callback = bCall;
            holder = rHolder;
            bitmap = bmp;
        }

        public LoadRequest(BitmapCallback bCall, int position, Bitmap bmp)
        {
            callback = bCall;
            this.position = position;
            holder = null;
            bitmap = bmp;
        }
    }

    private class ThumbnailTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Void doInBackground(String... files)
        {
            String thumbPath = MediaIndex.getInstance().resolvePath(files[0]);

            if(MediaIndex.isVideo(thumbPath))
            {
                sourceBitmap = ThumbnailUtils.createVideoThumbnail(thumbPath, MediaStore.Images.Thumbnails.MINI_KIND);
            }
            else
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // This first decode reads only the dimensions into outWidth and returns no pixels.
                options.inJustDecodeBounds = true;
                options.inMutable = true;
                boolean canAlloc = true;
                File imgTest = new File(thumbPath);
                canAlloc = imgTest.exists() && !imgTest.isDirectory();

                if(canAlloc)
                {
                    Bitmap bitmap = null;
                    try {
                        ExifInterface exifInterface = new ExifInterface(thumbPath);
                        int rotateValue = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                        switch (rotateValue) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotation = 90;
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotation = 180;
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotation = 270;
                                break;

                            default:
                                rotation = 0;
                                break;
                        }

                        bitmap = BitmapFactory.decodeFile(thumbPath, options);
                        options.inJustDecodeBounds = false;
                        // inSampleSize becomes the smallest power of two at least width/1080. For
                        // a width of 4000, distX is 3.70, so the value goes 1, 2, 4 and the decode
                        // is 1000 wide. For a width of 1080, distX is 1.0 and the value stays 1.
                        float distX = (float) options.outWidth / 1080;
                        options.inSampleSize = 1;
                        while(distX > options.inSampleSize)
                        {
                            options.inSampleSize = options.inSampleSize << 1;
                        }
                        bitmap = BitmapFactory.decodeFile(thumbPath, options);
                    } catch (OutOfMemoryError | IOException e) {}
                    // Rotates by the EXIF orientation so that sourceBitmap is stored upright.
                    if(bitmap != null && rotation > 0)
                    {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(rotation);
                        Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        bitmap = rotatedBmp;
                    }
                    sourceBitmap = bitmap;
                }
                else
                {
                    sourceBitmap = null;
                }
            }

            // These defaults remain for "N" loads and when the palette finds no dominant swatch.
            placeholderColor = 0xFFCCCCCC;
            tintColor = 0xFF444444;

            if(files[1].equals("C") && sourceBitmap != null)
            {
                // pick colors from the thumbnail
                androidx.palette.graphics.Palette.Swatch swatch = androidx.palette.graphics.Palette.from(sourceBitmap).generate().getDominantSwatch();
                if(swatch != null)
                {
                    placeholderColor = swatch.getRgb();
                    tintColor = swatch.getBodyTextColor();
                }
                // ColorStateList uses the first state that matches; since all four colors are
                // equal, the tint is the same in every state.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_enabled}, // enabled
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_pressed}  // pressed
                };
                int[] colors = new int[]{tintColor, tintColor, tintColor, tintColor};
                // Keeps the tint's RGB with alpha 0x90; for example, 0xFF444444 becomes
                // 0x90444444.
                int bgColor = (tintColor & 0xFFFFFF) | 0x90000000;
                int[] bgColors = new int[]{bgColor, bgColor, bgColor, bgColor};
                tintList = new ColorStateList(states, colors);
                backgroundTintList = new ColorStateList(states, bgColors);
            }

            // Set after the colors are computed, so later load calls see a fully populated entry
            // and stop queuing.
            loadState = 2;
            return null;
        }

        @Override
        protected void onPostExecute(Void foo)
        {
            // Runs on the main thread. The rounded copy is rendered on the first pass and then
            // reused for the other requests. A holder's current adapter position is preferred over
            // the stored one.
            for(int i = 0; i < pendingRequests.size(); i++)
            {
                LoadRequest loadRequest = pendingRequests.get(i);
                if(loadRequested && sourceBitmap != null && roundedBitmap == null) renderRounded();
                loadRequest.callback.onBitmapReady(Entry.this, loadRequested ? roundedBitmap : sourceBitmap,
                        loadRequest.holder != null ? loadRequest.holder.getAdapterPosition() : loadRequest.position, loadRequest.bitmap);
            }
            pendingRequests.clear();
        }

    }
}
