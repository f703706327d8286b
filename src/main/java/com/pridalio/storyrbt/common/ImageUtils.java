package com.pridalio.storyrbt.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Image and video file helpers: loading pictures and video frames into views, resolving picked
 * media to files, the gallery video picker and the 31 s limit on a story's videos.
 */
public class ImageUtils {

    /**
     * The videos of one story may last 31 seconds in all.
     */
    public static final long MAX_VIDEOS_DURATION_MS = 31000L;

    /**
     * Two worker threads are shared by every load. Further requests wait in the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Results go back to the main thread, because only that thread may touch views.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageUtils() {
    }

    /**
     * Loads a picture (or, when isVideo, the first frame of a video) from a URL or a local path
     * into the view, off the main thread. The view keeps the source as its tag, so a recycled
     * view only shows the last source it was given.
     */
    public static void downloadImage(Context context, String url, ImageView imageView, boolean isVideo) {
        // Nothing is loaded and the view is left as it is, tag included.
        if (url == null || url.isEmpty() || imageView == null) return;

        imageView.setTag(url);
        // The application context keeps a queued task from holding an activity.
        Context appContext = context.getApplicationContext();
        executor.execute(() -> {
            Bitmap bitmap = isVideo ? loadVideoFrame(appContext, url) : loadBitmap(appContext, url);
            // A failed load posts nothing, so the view keeps what it showed.
            if (bitmap != null) {
                mainHandler.post(() -> {
                    // A result for a source the view no longer shows is dropped.
                    if (url.equals(imageView.getTag()))
                        imageView.setImageBitmap(bitmap);
                });
            }
        });
    }

    private static Bitmap loadBitmap(Context context, String url) {
        try {
            // http(s) URLs are fetched directly, content and file URIs go through the content
            // resolver, and anything else is read as a plain path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream inputStream = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(inputStream);
                } finally {
                    connection.disconnect();
                }
            } else if (url.startsWith(ContentResolver.SCHEME_CONTENT) || url.startsWith(ContentResolver.SCHEME_FILE)) {
                try (InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(url))) {
                    return BitmapFactory.decodeStream(inputStream);
                }
            } else {
                return BitmapFactory.decodeFile(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap loadVideoFrame(Context context, String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://"))
                retriever.setDataSource(url, new HashMap<>());
            else if (url.startsWith(ContentResolver.SCHEME_CONTENT) || url.startsWith(ContentResolver.SCHEME_FILE))
                retriever.setDataSource(context, Uri.parse(url));
            else
                retriever.setDataSource(url);
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Any failure to release is ignored, so it never replaces the frame or the null
                // result.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns a file path for a picked or recorded media Uri: the file itself for a file Uri, the
     * media store's path when it has one, else a copy of the content in the app's cache.
     */
    public static String getPathFromURI(Uri contentUri, Activity activity) {
        if (contentUri == null) return null;
        // A file Uri already names the file. Its path is returned without any lookup or copy.
        if (ContentResolver.SCHEME_FILE.equals(contentUri.getScheme()))
            return contentUri.getPath();

        String path = null;
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = activity.getContentResolver().query(contentUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (columnIndex >= 0)
                    path = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A path from the media store that cannot be read falls through to a copy.
        if (path != null && new File(path).canRead())
            return path;

        return copyToCache(contentUri, activity);
    }

    private static String copyToCache(Uri contentUri, Activity activity) {
        String name = null;
        try (Cursor cursor = activity.getContentResolver().query(contentUri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0)
                    name = cursor.getString(nameIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (name == null || name.isEmpty())
            name = contentUri.getLastPathSegment();

        // The time prefix keeps two picks with the same name apart, for example
        // "<millis>_clip.mp4". getName drops any folders from the display name. String.valueOf
        // turns a null name into "null".
        File file = new File(activity.getCacheDir(), System.currentTimeMillis() + "_" + new File(String.valueOf(name)).getName());
        try (InputStream inputStream = activity.getContentResolver().openInputStream(contentUri);
             OutputStream outputStream = new FileOutputStream(file)) {
            // With no stream to read, the result is null, as on any copy error.
            if (inputStream == null) return null;
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, read);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Opens the gallery to pick one or more videos; the result comes back with requestCode.
     */
    public static void getMultipleVideosFromGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        // Multiple selection is a request; a picker may still return one item.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Limits the picker to content that openInputStream can open, which copyToCache needs.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Paths of the videos picked in the gallery; an empty list when nothing was picked.
     */
    public List<String> getSelectedVideos(Intent data, Activity activity) {
        List<String> paths = new ArrayList<>();
        if (data == null) return paths;

        ClipData clipData = data.getClipData();
        // Several picks arrive as ClipData. A single pick may come only through getData.
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                String path = getPathFromURI(clipData.getItemAt(i).getUri(), activity);
                // Items that cannot be resolved are skipped, so the list may hold fewer paths than
                // picks.
                if (path != null) paths.add(path);
            }
        } else if (data.getData() != null) {
            String path = getPathFromURI(data.getData(), activity);
            if (path != null) paths.add(path);
        }
        return paths;
    }

    /**
     * True when the videos last 31 seconds or less in all.
     */
    public static boolean isVideosDurationSumValid(List<File> videoFiles, Context context) {
        long totalDuration = 0;
        for (File file : videoFiles) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, Uri.fromFile(file));
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A file whose duration cannot be read adds 0 and does not fail the check. An
                // empty list sums to 0 and is valid.
                if (duration != null)
                    totalDuration += Long.parseLong(duration);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        // The limit is inclusive: 20000 ms plus 11000 ms is 31000 ms, which passes, while 31001 ms
        // fails.
        return totalDuration <= MAX_VIDEOS_DURATION_MS;
    }

    /**
     * Deletes the given (compressed, temporary) video files.
     */
    public static void deleteFromExternalStorage(List<File> files) {
        // A null list does nothing. Null or missing files are skipped, and a failed delete is
        // ignored.
        if (files == null) return;
        for (File file : files) {
            if (file != null && file.exists())
                file.delete();
        }
    }
}
