/*
 * Fills ImageViews with thumbnails for entries of a remote account listing: scaled-down image
 * previews for plain files, app icons for app entries, and folder icons with an app badge for app
 * directories. load records which entry each view shows and serves a bitmap cached under the
 * entry's path. Otherwise it queues a task on a five-thread pool whose result comes back through a
 * Handler and is applied only if the view still shows an entry with the same path. context and
 * remoteAccount are overwritten by every load call and read later by the queued tasks, and the
 * cache empties only through clearCache.
 */
package com.seldetra.synchronizeultimate.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum ThumbnailLoader {
    INSTANCE;

    /**
     * Account of the latest load call; decides which icon branch loadAppIcon takes.
     */
    DataRemoteaccounts remoteAccount;

    /**
     * Latest entry bound to each view; weak keys let discarded views drop out.
     */
    private Map<ImageView, DataRemoteaccountsFiles> viewFiles
            = Collections.synchronizedMap(new WeakHashMap<>());

    Context context = null;

    /**
     * Keyed by file path and unbounded; failed loads put nothing here, so they are retried on the
     * next load.
     */
    private final ConcurrentMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();
    /**
     * At most five thumbnails are built at once; further tasks wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(5);

    private Bitmap loadFileBitmap(DataRemoteaccountsFiles dataRemoteaccountsFile) {
        File f = new File(dataRemoteaccountsFile.getPath());
        Bitmap b = null;

        InputStream is = null;
        try {
            is = new FileInputStream(f);
            // first pass only reads the image size to pick a sample size for a 72px thumbnail
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // In bounds-only mode decodeStream returns null and only fills outWidth and outHeight.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            b = BitmapFactory.decodeStream(is, null, options);
            // The sample size is the longer side divided by 72. For example, 1000x500 gives 13,
            // which the decoder rounds down to a power of two, 8, for about 125 pixels wide.
            // Square images use the first branch.
            if (options.outWidth >= options.outHeight && options.outWidth > 72)
                options.inSampleSize = options.outWidth / 72;
            else if (options.outWidth < options.outHeight && options.outHeight > 72)
                options.inSampleSize = options.outHeight / 72;
            if (options.inSampleSize < 1)
                options.inSampleSize = 1;
            options.inJustDecodeBounds = false;
            // The first pass consumed the stream, so the file is opened again for the real decode.
            is.close();
            is = new FileInputStream(f);
            b = BitmapFactory.decodeStream(is, null, options);

            // Hidden entries are drawn at alpha 60 of 255, about 24 percent opacity.
            if (dataRemoteaccountsFile.isHidden())
                b = applyAlpha(b, 60);
        } catch (Exception e) {
            // A failure to open the file, for example on a directory, lands here with b still
            // null.
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        if (b != null)
            bitmapCache.put(dataRemoteaccountsFile.getPath(), b);
        return b;
    }

    /**
     * Draws bmpSrc onto a fresh transparent ARGB_8888 bitmap of the same size with the paint's
     * alpha, so each pixel's opacity is scaled by alpha/255; the source bitmap is left unchanged.
     */
    public Bitmap applyAlpha(Bitmap bmpSrc, int alpha){
        Bitmap bmpResult;
        bmpResult = Bitmap.createBitmap(bmpSrc.getWidth(), bmpSrc.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas CanvasResult = new Canvas(bmpResult);
        CanvasResult.drawARGB(0, 0, 0, 0);

        Paint paint = new Paint();
        paint.setAlpha(alpha);
        CanvasResult.drawBitmap(bmpSrc, 0, 0, paint);

        return bmpResult;
    }

    public Bitmap loadAppIcon(DataRemoteaccountsFiles dataRemoteaccountsFile) {
        Bitmap tmpi = null;
        try {
            ApplicationInfo ai = null;
            // An APK file outside the internalapps1 and internalprocesses1 account types is read
            // as an archive; setting both source dirs to the file lets loadIcon pull the icon from
            // it.
            if (dataRemoteaccountsFile.isFile() && dataRemoteaccountsFile.getExtension().toLowerCase().equals("apk") && !remoteAccount.general_remoteaccounttype.equals("internalapps1") && !remoteAccount.general_remoteaccounttype.equals("internalprocesses1")) {
                String PackageFile = dataRemoteaccountsFile.getPath();
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(PackageFile, PackageManager.GET_ACTIVITIES);
                ai = packageInfo.applicationInfo;
                ai.sourceDir = PackageFile;
                ai.publicSourceDir = PackageFile;
            } else {
                String packageName = "";
                if (!dataRemoteaccountsFile.getPackageName().equals(""))
                    packageName = dataRemoteaccountsFile.getPackageName();
                else {
                    packageName = dataRemoteaccountsFile.getPath();
                    // Without a package name the path is used, minus a leading slash:
                    // "/com.example.app" becomes "com.example.app".
                    if (packageName.startsWith("/"))
                        packageName = packageName.substring(1, packageName.length());
                }
                PackageManager pm = context.getPackageManager();
                ai = pm.getApplicationInfo(packageName, 0);
            }

            //apply drawable to icon
            Drawable drw = null;
            // Only non-APK files on other account types get the account's file icon as drw;
            // otherwise drw stays null when passed to overlayDrawable.
            if (dataRemoteaccountsFile.isFile() && !dataRemoteaccountsFile.getExtension().toLowerCase().equals("apk") && !remoteAccount.general_remoteaccounttype.equals("internalapps1") && !remoteAccount.general_remoteaccounttype.equals("internalprocesses1")) {
                drw = AccountIcons.getFileIcon(context, remoteAccount, dataRemoteaccountsFile);
            }
            Drawable d2 = ImageUtils.overlayDrawable(context, "bottomleft", drw, ai.loadIcon(context.getPackageManager()));
            Drawable d3 = d2;

            // The block badge is added only when the app is not installed or not enabled;
            // otherwise d4 is null.
            Drawable d4 = (dataRemoteaccountsFile.isAppInstalled() != true || dataRemoteaccountsFile.isAppEnabled() != true ? context.getResources().getDrawable(R.drawable.icon_color_block) : null);

            Drawable d5 = ImageUtils.overlayDrawable(context, "bottomright", d3, d4);

            // Renders the combined drawable at its intrinsic size into a bitmap that can be
            // cached.
            Bitmap bmp = Bitmap.createBitmap(d5.getIntrinsicWidth(), d5.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            d5.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d5.draw(canvas);

            //apply alpha
            if (dataRemoteaccountsFile.isFile() && (dataRemoteaccountsFile.getExtension().toLowerCase().equals("apk") || remoteAccount.general_remoteaccounttype.equals("internalapps1") || remoteAccount.general_remoteaccounttype.equals("internalprocesses1"))) {
                // Fading for hidden entries happens only for APK files or entries of the two
                // internal account types.
                if (dataRemoteaccountsFile.isHidden())
                    bmp = applyAlpha(bmp, 60);
            }
            bitmapCache.put(dataRemoteaccountsFile.getPath(), bmp);
            tmpi = bmp;
        } catch (Exception e) {
            // Any failure, such as an unknown package name, falls back to the exe drawable, which
            // is not cached.
            tmpi = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.exe)).getBitmap();
        }
        return tmpi;
    }

    public void clearCache() {
        bitmapCache.clear();
    }

    public void load(Context context, DataRemoteaccounts remoteAccount, DataRemoteaccountsFiles dataRemoteaccountsFile, ImageView imageView) {
        this.context = context;
        this.remoteAccount = remoteAccount;

        // Bound before the cache check so a task still running for the view's previous entry is
        // ignored when it finishes.
        viewFiles.put(imageView, dataRemoteaccountsFile);

        Bitmap bmap = getCached(dataRemoteaccountsFile);
        if (bmap != null) {
            String image = "Item loaded from cache: " + dataRemoteaccountsFile.getPath();
            imageView.setImageBitmap(bmap);
        } else {
            loadAsync(dataRemoteaccountsFile, imageView);
        }
    }

    public void loadAsync(DataRemoteaccountsFiles dataRemoteaccountsFile, ImageView imageView) {

        // Created on the calling thread's Looper, so load must run on a thread that has one, and
        // results are applied there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // skip results for views that have since been bound to another file
                DataRemoteaccountsFiles loadedDataRemoteaccountsFile = viewFiles.get(imageView);
                if (loadedDataRemoteaccountsFile == null || !loadedDataRemoteaccountsFile.getPath().equals(dataRemoteaccountsFile.getPath())) {
                    return;
                }

                Bitmap bitmap = (Bitmap) message.obj;
                // A null bitmap leaves the view's current image in place.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    String image = "fail " + dataRemoteaccountsFile.getPath();
                }

            }
        };

        executor.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;

                // App directories get a folder icon, app files get an app icon, and every other
                // entry, directories included, goes through the image decoder.
                if (dataRemoteaccountsFile.isApp() && dataRemoteaccountsFile.isDirectory()) {
                    bitmap = loadFolderIcon(dataRemoteaccountsFile);
                } else if (dataRemoteaccountsFile.isApp() && dataRemoteaccountsFile.isFile()) {
                    bitmap = loadAppIcon(dataRemoteaccountsFile);
                } else {
                    bitmap = loadFileBitmap(dataRemoteaccountsFile);
                }

                // Message.obtain reuses a pooled Message instead of allocating one.
                Message message = Message.obtain();
                message.obj = bitmap;

                String image = "Item downloaded: " + dataRemoteaccountsFile.getPath();

                handler.sendMessage(message);
            }
        });
    }

    public Bitmap loadFolderIcon(DataRemoteaccountsFiles dataRemoteaccountsFile) {
        // The folder drawable is the base; the app icon is combined at bottomleft only when a
        // package name is set and resolves, and a failed lookup just leaves it out.
        Drawable d2 = context.getResources().getDrawable(R.drawable.folder);

        Drawable appds = null;
        try {
            if (dataRemoteaccountsFile.isApp() && !dataRemoteaccountsFile.getPackageName().equals("")) {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(dataRemoteaccountsFile.getPackageName(), 0);
                appds = ai.loadIcon(context.getPackageManager());
            }
        } catch (Exception e) {
        }

        try {
            Drawable d3 = ImageUtils.overlayDrawable(context, "bottomleft", d2, appds);
            Drawable d4 = (dataRemoteaccountsFile.isAppInstalled() != true || dataRemoteaccountsFile.isAppEnabled() != true ? context.getResources().getDrawable(R.drawable.icon_color_block) : null);
            Drawable d5 = ImageUtils.overlayDrawable(context, "bottomright", d3, d4);

            Bitmap bmp = Bitmap.createBitmap(d5.getIntrinsicWidth(), d5.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            d5.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d5.draw(canvas);

            //apply alpha
            if (dataRemoteaccountsFile.isHidden())
                bmp = applyAlpha(bmp, 60);

            bitmapCache.put(dataRemoteaccountsFile.getPath(), bmp);
            return bmp;
        } catch (Exception e) {
            // On any failure the plain folder bitmap is returned uncached.
            return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.folder)).getBitmap();
        }
    }

    public Bitmap getCached(DataRemoteaccountsFiles dataRemoteaccountsFile) {
        // Returns null for a path with no cached bitmap.
        if (bitmapCache.containsKey(dataRemoteaccountsFile.getPath())) {
            return bitmapCache.get(dataRemoteaccountsFile.getPath());
        }
        return null;
    }
}
