package com.zalrebex.zangi.core.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import com.zalrebex.zangi.core.services.impl.StickerPaths;
import com.zalrebex.zangi.utils.DisplayUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Image, file and sticker-folder helpers.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /** Size of a sticker tab icon, in dp. */
    private static final int ICON_SIZE_DP = 32;

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /** The bitmap turned clockwise by degrees; the same bitmap when there is nothing to turn. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * How far the image file at path must be turned clockwise to stand upright, from its EXIF
     * orientation: 0, 90, 180 or 270. 0 when the file has no such tag or cannot be read.
     */
    public static int getExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static int getOrientation(String path) {
        return getExifRotation(path);
    }

    /** True when path names a file that is not empty. */
    public static boolean isFileValid(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }

    /** True when the sticker folder exists, or can be made, and can be written. */
    public static boolean isStorageAvailable() {
        File root = new File(StickerPaths.rootPath);
        return (root.isDirectory() || root.mkdirs()) && root.canWrite();
    }

    /**
     * Unpacks the zip file into outDir (made when missing), keeping its folders. False when the
     * zip cannot be read or a file cannot be written.
     */
    public static boolean unzip(String zipPath, String outDir) {
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (OutputStream stream = new FileOutputStream(out)) {
                        int count;
                        while ((count = zip.read(buffer)) != -1) {
                            stream.write(buffer, 0, count);
                        }
                    }
                }
                zip.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "unzip " + zipPath + ": " + e.getMessage());
            return false;
        }
    }

    /** The files and folders directly in the folder at path; null when it is not a folder. */
    public static List<File> listFiles(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return null;
        }
        return new ArrayList<>(Arrays.asList(files));
    }

    /** The text of the file at path (UTF-8); null when it cannot be read. */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.e(TAG, "readFile " + path + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The density bucket of the screen ("mdpi", "hdpi", "xhdpi", "xxhdpi" or "xxxhdpi"): sticker
     * images are kept on the server and on disk per bucket.
     */
    public static String getScreenDensity(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    /**
     * The folder of a sticker pack's images for this screen, appended to the pack code: "/xhdpi",
     * so pack 1001 keeps them in "1001/xhdpi".
     */
    public static String getDensityFolder(Context context) {
        return "/" + getScreenDensity(context);
    }

    public static String getScreenFolderSuffix(Context context) {
        return getDensityFolder(context);
    }

    /**
     * Decodes the image at path at the largest power-of-two reduction that keeps it at least
     * maxWidth wide (or whole when it is narrower).
     */
    public static Bitmap decodeSampled(String path, int maxWidth) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("cannot decode " + path);
        }
        int sampleSize = 1;
        while (maxWidth > 0 && options.outWidth / (sampleSize * 2) >= maxWidth) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        return bitmap;
    }

    /** The bitmap scaled to fit a sticker tab icon, keeping its proportions; null stays null. */
    public static Bitmap prepareIcon(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = DisplayUtils.dpToPx(ICON_SIZE_DP);
        float scale = Math.min((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
