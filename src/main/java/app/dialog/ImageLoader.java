/*
 * Loads an image from an http URL or a local path, can copy the bytes to a cache file, and decodes
 * them into a reference-counted bitmap map keyed by normalized cache name. loadAsync runs
 * downloadToCache on a new thread and signals a Handler on success. cacheBitmap and release are
 * synchronized because that thread and the callers both touch the map.
 */
package app.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.alvezo.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

public class ImageLoader {

  public static ImageLoader instance = new ImageLoader();
  /**
   * Keys pass through PathUtil.normalize in both cacheBitmap and release, so different spellings
   * of one file share an entry.
   */
  public HashMap<String, CacheEntry> cache;

  public class CacheEntry {
    public Bitmap bitmap;
    public int refCount;

    public CacheEntry() {
      refCount = 1;
    }
  }

  public ImageLoader() {
    super();
    cache = new HashMap<String, CacheEntry>();
  }

  public static ImageLoader getInstance() {
    return instance;
  }

  public void loadAsync(final String source, final String cacheFile, final Handler handler, final String cacheDir, final boolean cacheToDisk) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          if (downloadToCache(source, cacheFile, cacheDir, cacheToDisk)) {
            if (handler != null) {
              Message msg = new Message();
              // Sent only after downloadToCache returns true; any exception on the worker thread
              // is swallowed, so a failure sends nothing.
              msg.arg1 = 1002;
              handler.sendMessage(msg);
            }
          }
        } catch (Exception e) {
          // ignore download errors.
        }
      }
    }).start();
  }

  public final boolean downloadToCache(String source, String cacheFile, String cacheDir, boolean cacheToDisk) {
    URL pageURL = null;
    // Up to three attempts: only a SocketTimeoutException uses one up and loops again, and any
    // other exception ends the loop at once.
    int tries = 3;
    try {
      pageURL = new URL(source);
    } catch (MalformedURLException e1) {
    }
    HttpURLConnection httpConnection;
    do {
      InputStream file = null;
      httpConnection = null;
      try {
        int n;
        // Sources not starting with http are read as local files; a malformed http source leaves
        // pageURL null, and the resulting exception takes the failure path below.
        if (source.startsWith("http")) {
          // download a file.
          httpConnection = (HttpURLConnection) pageURL.openConnection();
          httpConnection.setConnectTimeout(10000);
          httpConnection.setReadTimeout(10000);
          httpConnection.setDoInput(true);
          httpConnection.connect();
          file = httpConnection.getInputStream();
        } else {
          httpConnection = null;
          // open directly from source.
          file = new FileInputStream(source);
        }
        // cache to storage ?
        if (cacheDir != null) {
          try {
            byte[] buffer = new byte[16384];
            String cacheFilePath = cacheDir + cacheFile;
            File dCacheFile = new File(PathUtil.getDirectory(cacheFilePath));
            dCacheFile.mkdirs();
            // Bytes go to disk first and the decoder then reads the written file; a copy that
            // fails partway deletes the partial file before the exception propagates.
            FileOutputStream fout = new FileOutputStream(cacheFilePath);
            boolean copied = false;
            try {
              while ((n = (file.read(buffer, 0, 16384))) != -1) {
                fout.write(buffer, 0, n);
              }
              copied = true;
            } finally {
              fout.close();
              if (!copied) new File(cacheFilePath).delete();
            }
            file.close();
            file = new FileInputStream(cacheFilePath);
          } catch (Exception e) {
            throw e;
          }
        }
        if (cacheToDisk) cacheBitmap(cacheFile, file);

        file.close();
        if (httpConnection != null) httpConnection.disconnect();
        return true;
      } catch (SocketTimeoutException e) {
        // retry.
      } catch (Exception e) {
        // failure
        release(cacheFile);
        // Setting tries to 0 and continuing skips the decrement and log below, so the loop ends
        // and false is returned.
        tries = 0;
        continue;
      } finally {
        if (file != null) {
          try {
            file.close();
          } catch (IOException ignored) {
          }
        }
        if (httpConnection != null) httpConnection.disconnect();
      }
      // The third timeout releases the cache entry before the loop exits with false.
      if (--tries == 0) {
        release(cacheFile);
      }
      Log.i("ic1", String.format("%s, t=%d", source, tries));
    } while (tries > 0);
    return false;
  }

  public synchronized void cacheBitmap(String cacheFile, InputStream stream) {
    cacheFile = PathUtil.normalize(cacheFile);
    CacheEntry entry = cache.get(cacheFile);
    // An existing entry gains a reference and its bitmap is replaced by the new decode; a new
    // entry starts at refCount 1.
    if (entry != null) {
      entry.refCount++;
      entry.bitmap = BitmapFactory.decodeStream(stream);
    } else {
      entry = new CacheEntry();
      entry.bitmap = BitmapFactory.decodeStream(stream);
      // assume successful decode.
      cache.put(cacheFile, entry);
    }
  }

  public synchronized void release(String cacheFile) {
    cacheFile = PathUtil.normalize(cacheFile);
    CacheEntry entry = cache.get(cacheFile);
    if (entry != null) {
      // The count never drops below 1, and the entry stays in the map.
      if (entry.refCount > 1) entry.refCount--;
    }
  }
}
