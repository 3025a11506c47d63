/*
 * Derives per-design file paths in either the app cache directory or the app's private files
 * directory, then reads, copies, checks and deletes those files. The three path builders share a
 * naming scheme of a fixed prefix, then the design id, then an extension, so the same id and cache
 * flag always map to the same file. cleanDesignFiles removes the preview and source files that a
 * Design records. Failures are logged or swallowed, not thrown: callers see a null array, a false
 * result or a file that is still present.
 */
package com.ixnera.android.app.util;

import android.content.Context;
import android.util.Log;

import com.ixnera.android.app.domain.Design;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Locale;

/**
 * frequency used file operation
 */
public class FileUtils {

    /**
     * Only the last path segment is returned, so "/a/b/pre1x.jpg" gives "pre1x.jpg" and a path
     * ending in a separator gives the name of the directory before it.
     */
    public static String getFileName(String fileAbsPath) {
        File f = new File(fileAbsPath);
        return f.getName();
    }

    /**
     * get full path of local preview file one using current designid
     */
    public static String getFilePathForPreviewOne(Context context, String designid, boolean isInCache) {
        // With isInCache true the file goes under getCacheDir(); otherwise getFileStreamPath puts
        // it in the private files directory. Design id "42" gives ".../pre142.jpg".
        if (isInCache) {
            return context.getCacheDir().getAbsolutePath() + File.separator + "pre1" + designid + ".jpg";
        }
        return context.getFileStreamPath("pre1" + designid + ".jpg").getAbsolutePath();
    }

    /**
     * get full path of local preview file two using current designid
     */
    public static String getFilePathForPreviewTwo(Context context, String designid, boolean isInCache) {
        // Same layout as preview one but with prefix "pre2", so both previews for one id can exist
        // side by side.
        if (isInCache) {
            return context.getCacheDir().getAbsolutePath() + File.separator + "pre2" + designid + ".jpg";
        }
        return context.getFileStreamPath("pre2" + designid + ".jpg").getAbsolutePath();
    }

    /**
     * get full path of local source file using current designid and the
     * original file path
     */
    public static String getFilePathForSource(Context context, String designid, String originalPath, boolean isInCache) {
        // ".png" is the default, so any unmatched ending such as ".jpeg" or ".tiff" still yields a
        // ".png" name.
        String extString = ".png";
        if (originalPath.toLowerCase(Locale.US).endsWith(extString)) {
            extString = ".png";
        } else if (originalPath.toLowerCase(Locale.US).endsWith("gif")) {
            extString = ".gif";
        } else if (originalPath.toLowerCase(Locale.US).endsWith("jpg")) {
            extString = ".jpg";
        } else if (originalPath.toLowerCase(Locale.US).endsWith("bmp")) {
            extString = ".bmp";
        } else if (originalPath.toLowerCase(Locale.US).endsWith("tif")) {
            extString = ".tif";
        }

        if (isInCache) {
            return context.getCacheDir().getAbsolutePath() + File.separator + "sour" + designid + extString;
        }
        return context.getFileStreamPath("sour" + designid + extString).getAbsolutePath();
    }

    /**
     * get all file data in byte[] from file in absolute path
     */
    public static byte[] getFileData(Context context, String filepath) {
        // Stays null when the file cannot be opened or read, so callers must check for null before
        // using the result.
        byte[] outimagedata = null;
        RandomAccessFile infile = null;
        try {
            infile = new RandomAccessFile(new File(filepath), "r");
            // The buffer is sized from the current file length and filled by one read call.
            outimagedata = new byte[(int) infile.length()];
            infile.read(outimagedata);
        } catch (FileNotFoundException e) {
            Log.e("cases", "FileUtils getFileData from " + filepath, e);
        } catch (IOException e) {
            Log.e("cases", "FileUtils getFileData from " + filepath, e);
        } finally {
            // Closing happens in finally so the file handle is released on both the success and
            // the error paths.
            if (infile != null) {
                try {
                    infile.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return outimagedata;
    }

    /**
     * The first thumbnail is deleted unless keepThumbOne is set. The second thumbnail is deleted
     * only when its path differs from the first, so a shared path survives when keepThumbOne is
     * true. The source file is always deleted. Missing paths and non-files are skipped, and a
     * failed delete is only logged.
     */
    public static void cleanDesignFiles(Context context, Design design, boolean keepThumbOne) {
        Log.i("case", "FileUtils.cleanDesignFiles for " + design.getmDesignIdLocal() + ";keepThumbOne=" + keepThumbOne);
        String thumbOneFile = design.getmThumbFileOneLocal();
        String thumbfile = thumbOneFile;
        if (!StringUtils.isEmptyString(thumbfile) && !keepThumbOne) {
            File f = new File(thumbfile);
            if (f != null && f.exists() && f.isFile()) {
                Log.i("case", "to remove file " + f.getAbsolutePath());
                if (f.delete()) {
                    Log.i("case", "FileUtils remove success " + thumbfile);
                } else {
                    Log.i("case", "FileUtils remove fail " + thumbfile);
                }
            }
        }
        thumbfile = design.getmThumbFileTwoLocal();
        // Comparing against thumbOneFile stops the second pass from deleting the file the
        // keepThumbOne flag was meant to keep.
        if (!StringUtils.isEmptyString(thumbfile) && !thumbfile.equals(thumbOneFile)) {
            File f = new File(thumbfile);
            if (f != null && f.exists() && f.isFile()) {
                Log.i("case", "to remove file " + f.getAbsolutePath());
                if (f.delete()) {
                    Log.i("case", "FileUtils remove success " + thumbfile);
                } else {
                    Log.i("case", "FileUtils remove fail " + thumbfile);
                }
            }
        }
        thumbfile = design.getmSourceFileLocal();
        if (!StringUtils.isEmptyString(thumbfile)) {
            File f = new File(thumbfile);
            if (f != null && f.exists() && f.isFile()) {
                Log.i("case", "to remove file " + f.getAbsolutePath());
                if (f.delete()) {
                    Log.i("case", "FileUtils remove success " + thumbfile);
                } else {
                    Log.i("case", "FileUtils remove fail " + thumbfile);
                }
            }
        }
    }

    public static void removeFile(String filepath) {
        Log.i("case", "FileUtils to removeFile from " + filepath);
        // Empty paths, missing files and directories are skipped without error.
        if (!StringUtils.isEmptyString(filepath)) {
            File f = new File(filepath);
            if (f != null && f.exists() && f.isFile()) {
                if (f.delete()) {
                    Log.i("case", "FileUtils remove success " + filepath);
                } else {
                    Log.i("case", "FileUtils remove fail " + filepath);
                }
            }
        }
    }

    public static boolean copyFile(String src, String dest) {

        FileInputStream srcStream = null;
        FileOutputStream destStream = null;
        FileChannel srcChannel = null;
        FileChannel destChannel = null;

        // Stays -1 if opening or transfer throws, which makes the method return false.
        long tranferedSize = -1;
        try {

            srcStream = new FileInputStream(new File(src));
            // FileOutputStream creates the destination or truncates an existing one before any
            // bytes are copied.
            destStream = new FileOutputStream(new File(dest));

            srcChannel = srcStream.getChannel();
            destChannel = destStream.getChannel();

            // The whole source is copied from position 0 in a single transferTo call.
            tranferedSize = srcChannel.transferTo(0, srcChannel.size(), destChannel);
        } catch (IOException e) {
            Log.e("cases", "copy error", e);
        } finally {
            // Both channels and both streams are closed independently, each in its own try, so one
            // failing close does not skip the rest.
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (IOException e) {
                }
            }

            if (destChannel != null) {
                try {
                    destChannel.close();
                } catch (IOException e) {
                }
            }

            if (srcStream != null) {
                try {
                    srcStream.close();
                } catch (IOException e) {
                }
            }

            if (destStream != null) {
                try {
                    destStream.close();
                } catch (IOException e) {
                }
            }

        }

        // True only if at least one byte was reported transferred, so copying an empty source file
        // returns false.
        return tranferedSize > 0;

    }

    /**
     * Any exception, including the NullPointerException that new File(null) throws, is swallowed
     * and reported as false.
     */
    public static boolean isFileExist(String filename) {
        boolean result = false;
        try {
            File f = new File(filename);
            result = f.exists();
        } catch (Exception e) {
        }

        return result;
    }
}
