/*
 * Each public loader wraps its work in a Job that returns a Message; spawn runs the Job on a
 * background thread and sends the result to the caller's Handler from the main thread. Jobs on the
 * serial executor finish one at a time in the order they were queued. Decoded bitmaps share one
 * static cache, keyed by the URL or key given, which getCachedBitmap reads.
 */
package elnevo.interred.de.apppublishing.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Loads images and PDFs one after the other on AsyncTask's serial executor, keeps decoded bitmaps in an
 * LRU cache and reports to the caller's Handler: 200 / 300 for a remote image, 67 / 68 for a PDF,
 * 400 for a local image.
 */
@SuppressWarnings("deprecation")
public class ImageLoader {

    /**
     * The limit is an eighth of the maximum heap, counted in bytes because sizeOf returns each
     * bitmap's byte count: with a 256 MB heap the cache holds 32 MB, or two 2048×2048 ARGB bitmaps
     * of 16 MB each.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final Collection<AsyncTask<?, ?, ?>> spawnedTasks = Collections.synchronizedList(new ArrayList<>());

    public static Bitmap getCachedBitmap(String key) {
        // LruCache rejects null keys, so a null key returns null here instead.
        return key == null ? null : cache.get(key);
    }

    public static Collection<AsyncTask<?, ?, ?>> getSpawnedTasks() {
        return spawnedTasks;
    }

    public static void loadBitmapFromLocalPath(String path, String key, Integer viewId, Handler handler) {
        spawn(() -> {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // A file that fails to decode is not cached and reports 401.
            if (bitmap != null) {
                cache.put(key, bitmap);
            }
            Bundle data = new Bundle();
            data.putString("URL", key);
            data.putInt("view_id", viewId);
            return message(bitmap != null ? 400 : 401, data);
        }, handler);
    }

    public static void loadPdfFromRemoteSerially(String remoteUrl, String localFile, Handler handler) {
        spawn(() -> {
            Bundle data = new Bundle();
            data.putString("URL", remoteUrl);
            data.putString("localpath", localFile);
            try {
                NetworkUtils.INSTANCE.writeFromRemoteToFile(remoteUrl, new File(localFile), null);
                return message(67, data);
            } catch (Exception e) {
                // A failed download removes the partial file before reporting 68.
                new File(localFile).delete();
                return message(68, data);
            }
        }, handler);
    }

    public static void loadBitmapFromRemoteSerially(String remoteUrl, String method, String localDir, int viewId, Handler handler) {
        spawn(() -> {
            Bundle data = new Bundle();
            data.putString("URL", remoteUrl);
            data.putInt("view_id", viewId);
            try {
                Bitmap bitmap = NetworkUtils.INSTANCE.loadBitmapFromRemote(remoteUrl, method);
                File file = new File(AppUtils.INSTANCE.getRandomTempFileWithoutCreating(remoteUrl, localDir));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Any failure, from loading through writing the PNG, skips the cache and
                    // reports 300 without a localpath.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                cache.put(remoteUrl, bitmap);
                data.putString("localpath", file.getAbsolutePath());
                return message(200, data);
            } catch (Exception e) {
                return message(300, data);
            }
        }, handler);
    }

    private interface Job {
        Message run();
    }

    private static void spawn(Job job, Handler handler) {
        AsyncTask<Void, Void, Message> task = new AsyncTask<Void, Void, Message>() {
            @Override
            protected Message doInBackground(Void... voids) {
                return job.run();
            }

            @Override
            protected void onPostExecute(Message message) {
                handler.sendMessage(message);
            }
        };
        // Each task is kept in the synchronized list that getSpawnedTasks hands out.
        spawnedTasks.add(task);
        // The serial executor is shared by every AsyncTask in the process that runs on it, so
        // these jobs also wait behind those.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private static Message message(int what, Bundle data) {
        Message message = Message.obtain();
        message.what = what;
        message.setData(data);
        return message;
    }
}
