package ch.draveren.helper;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import ch.draveren.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Disk cache under the app cache directory, with optional subfolders. It also loads images into
 * ImageViews on a thread pool and posts results through the handler.
 */
public class FileCache {
    private File cacheDir;
    private final int IO_BUFFER_SIZE = 4 * 1024;
    /**
     * Holds the URL each view was last asked to show. A newer request for the same view overwrites
     * it, so older loads see a mismatch and drop out. Weak keys let discarded views go.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Bound to the thread that builds this object, so results come back there. Construct it on the
     * UI thread.
     */
    Handler handler = new Handler();
    final int stubId = R.drawable.default_img;
    ExecutorService executorService;

    public enum AdjustType {NONE, HEIGHT, ALL}

    public FileCache(Activity context, String... subFolders) {
        // One worker per available processor.
        executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        // prefer the external cache when external storage is mounted
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            cacheDir = context.getExternalCacheDir();
        else
            cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        if (subFolders.length > 0) { //create only if the string array is not empty
            for (int i = 0; i < subFolders.length; i++) {
                File subFolder = new File(cacheDir, subFolders[i]);
                if (!subFolder.exists()) {
                    // mkdir makes only one level, so each name must be a direct child of the cache
                    // directory.
                    subFolder.mkdir();
                }
            }
        }
    }

    //returns the file for the url, either in the root or in the given subfolder
    public synchronized File getFile(String url, String... subFolder) {
        File folder = cacheDir;
        if (subFolder.length > 0) {
            // Only the first subfolder is used; others are ignored.
            folder = new File(cacheDir, subFolder[0]);
        }
        return new File(folder, getFileName(url));
    }

    //assign filename from the url
    private String getFileName(String url) {
        String filename = url;
        if (url.lastIndexOf("/") != -1)
            filename = url.substring(url.lastIndexOf("/") + 1);
        return filename;
    }

    //cache the image in the local storage
    private synchronized void cacheImage(String url, String... subFolder) {
        try {

            // Only spaces are encoded. The cache file name still comes from the unencoded url.
            URL imageUrl = new URL(url.replaceAll(" ", "%20"));
            InputStream is = (InputStream) imageUrl.getContent();

            saveStreamToFile(is, url, subFolder);
        } catch (Exception ex) {
            // Failures are only printed. getDrawable then decodes whatever is on disk, or gets
            // null.
            ex.printStackTrace();
        }
    }

    public synchronized void saveStreamToFile(InputStream is, String filename, String... subFolder) {
        File f = null;
        OutputStream os = null;
        try {
            // filename goes through getFileName, so a full URL works. An existing file is
            // overwritten.
            f = getFile(filename, subFolder);

            os = new FileOutputStream(f);
            byte[] b = new byte[IO_BUFFER_SIZE];
            int read;
            while ((read = is.read(b)) != -1) {
                os.write(b, 0, read);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // A broken copy would pass isFileValid, so no part of it is kept.
            if (f != null)
                f.delete();
        } finally {
            try {
                if (os != null)
                    os.close();
                if (is != null)
                    is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    //load a cached image of the given subfolder as drawable
    private synchronized Drawable getImage(String url, String subFolder) {
        File folder = new File(cacheDir, subFolder);
        // Requires a subfolder; files in the root cannot be loaded through here.
        String path = folder + File.separator + getFileName(url);
        return Drawable.createFromPath(path);
    }

    //determines if a file is either in the root or in a subfolder
    public synchronized boolean fileExists(String url, String... subFolder) {
        File f = getFile(url, subFolder);
        return f.exists();
    }


    //should only be used if we are sure the subfolder exist
    private synchronized boolean isFileValid(String url, String subFolder) {
        File f = getFile(url, subFolder);
        // Files of 1024 bytes or fewer count as missing and are downloaded again.
        return f.exists() && f.length() > 1024;
    }

    //remove any type of file
    public synchronized void clear(String... subFolder) {
        File folder = cacheDir;
        if (subFolder.length > 0) {
            folder = new File(cacheDir, subFolder[0]);//only the first element will be used, others get ignored
        }
        File[] files = folder.listFiles();
        // listFiles gives null when the folder does not exist.
        if (files == null)
            return;
        for (File f : files) {
            // Deletes direct children only; a subfolder goes only if it is empty.
            f.delete();
        }
    }

    //remove an image from a specified subfolder
    public synchronized void removeImage(String subFolder, String imageFile) {
        File folder = new File(cacheDir, subFolder);
        File file = new File(folder, getFileName(imageFile));
        if (file.exists())
            file.delete();
    }

    //displays an image from an url
    public void displayImage(String url, String folder, ImageView imageView) {

          displayImage(url, folder, imageView, AdjustType.NONE);

    }

    public void displayImage(String url, String folder, ImageView imageView, AdjustType adjustType) {

            // Registered before queuing so the worker sees the current URL. The stub shows until
            // the load finishes.
            imageViews.put(imageView, url);
            queuePhoto(url, folder, imageView, adjustType);
            imageView.setImageResource(stubId);
    }

    //queues loading of the image in the background
    private void queuePhoto(String url, String folder, ImageView imageView, AdjustType adjustType) {
        ImageToLoad p = new ImageToLoad(url, folder, imageView, adjustType);
        executorService.submit(new ImageLoaderTask(p));
    }

    //get image into a drawable
    private Drawable getDrawable(String imageUrl, String subFolder) {
        // All cache methods lock this object, so downloads from different workers run one at a
        // time.
        if (!isFileValid(imageUrl, subFolder)) {
            cacheImage(imageUrl, subFolder);
        }
        return getImage(imageUrl, subFolder);
    }

    // used to send to display
    class DisplayBitmapTask implements Runnable {
        Drawable bitmap;
        ImageToLoad imageToLoad;

        public DisplayBitmapTask(Drawable b, ImageToLoad p) {
            bitmap = b;
            imageToLoad = p;
        }

        @Override
        public void run() {
            // Checked again on the handler thread, since the view may have been rebound during the
            // load.
            if (imageViewReused(imageToLoad))
                return;
            if (bitmap != null) {
                // The casts assume a BitmapDrawable. Sizes are raw bitmap pixels.
                if (imageToLoad.adjustType.equals(AdjustType.ALL)) {
                    imageToLoad.imageView.getLayoutParams().height = ((BitmapDrawable) bitmap).getBitmap().getHeight();
                    imageToLoad.imageView.getLayoutParams().width = ((BitmapDrawable) bitmap).getBitmap().getWidth();
                } else if (imageToLoad.adjustType.equals(AdjustType.HEIGHT))
                    imageToLoad.imageView.getLayoutParams().height = ((BitmapDrawable) bitmap).getBitmap().getHeight();

                imageToLoad.imageView.setImageDrawable(bitmap);
            } else
                imageToLoad.imageView.setImageResource(stubId);
        }
    }
	/*
     *  A worker task that loads images, downloading them into the cache if needed.
	 */

    class ImageLoaderTask implements Runnable {
        ImageToLoad imageToLoad;

        ImageLoaderTask(ImageToLoad imageToLoad) {
            this.imageToLoad = imageToLoad;

        }

        @Override
        public void run() {
            try {
                // Saves the download when the view already wants another URL.
                if (imageViewReused(imageToLoad))
                    return;
                Drawable d = getDrawable(imageToLoad.url, imageToLoad.folder);
                DisplayBitmapTask bd = new DisplayBitmapTask(d, imageToLoad);

                handler.post(bd);

            } catch (Throwable th) {
                // Any Throwable is only printed; the view keeps the stub.
                th.printStackTrace();
            }
        }
    }

    // Keep the url, imageview, and folder queried together
    private class ImageToLoad {
        public String url, folder;
        public ImageView imageView;
        public AdjustType adjustType;

        public ImageToLoad(String u, String f, ImageView i, AdjustType at) {
            url = u;
            imageView = i;
            folder = f;
            adjustType = at;
        }
    }

    boolean imageViewReused(ImageToLoad imageToLoad) {
        String tag = imageViews.get(imageToLoad.imageView);
        // Null when the view was never registered.
        if (tag == null || !tag.equals(imageToLoad.url))
            return true;
        return false;
    }
}
