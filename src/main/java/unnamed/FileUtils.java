/*
 * Helpers for a user-file directory on external storage, a map of storage volumes, recursive
 * deletion and listing, copying assets and files, and a root-shell check for a file.
 * getDirectoryPath builds the directory from dirName on first use, caches it and creates it when
 * it is missing. deletePath is the core of deletion, with clearDirectory and deleteFile as entry
 * points. It removes entries depth first, renaming each before deleting it, and can then walk
 * upward removing parents left empty, up to an optional boundary directory. The recursive walks
 * check the thread's interrupt flag between entries and throw InterruptedException.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mivonia.utils.shell.ShellProcess;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FileUtils {

    private static final AsyncLogger logger = LoggerConfig.getLogger(FileUtils.class);

    /**
     * Cached directory, built from dirName on the first getDirectoryPath call and reused after
     * that, so later changes to dirName have no effect.
     */
    private static File dir;

    // name of the directory, under external storage, where user files are stored
    public static String dirName;

    public static synchronized String getDirectoryPath() {

        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory(), dirName);
        }

        // Creation is retried on each call while the path is not a directory. A failure is silent
        // and the path is returned anyway.
        if (!dir.isDirectory()) {
            if (dir.mkdirs()) {
                logger.debug("Successfully created directory for user files.");
            }
        }

        return dir.getAbsolutePath();
    }

    public static HashMap<String, String> getStorageVolumes() {

        HashMap<String, String> volumes = new HashMap<>(10);

        volumes.put("external", getDirectoryPath());

        // Colon-separated list. For example, "/a:/b" adds externalSdCard=/a and
        // externalSdCard_1=/b, since the first entry gets no suffix.
        String externalPaths = System.getenv("SECONDARY_STORAGE");

        if (!TextUtils.isEmpty(externalPaths)) {

            String[] paths = externalPaths.split(":");
            for (int i = 0; i < paths.length; i++) {
                String id = "externalSdCard"
                        + String.format(i == 0 ? "" : "_%d", i);
                volumes.put(id, paths[i]);
            }
        }

        return volumes;
    }

    public static void clearDirectory(final File dir) throws InterruptedException {

        if (dir == null) {
            return;
        }

        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }

        String[] children = dir.list();
        // Deletes each child but keeps dir itself, with no parent cleanup. The interrupt check
        // lets a caller stop a long clear between entries.
        for (String child : children) {

            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            deletePath(new File(dir, child), false, null);
        }

    }

    public static void deleteFile(final File filePath) throws InterruptedException {
        deletePath(filePath, false, null);
    }

    public static void deletePath(final File filePath, boolean deleteEmptyParents, @Nullable File deleteEmptyParentsUntil) throws InterruptedException {

        if (filePath == null) {
            return;
        }

        // A missing path is ignored, with no parent cleanup.
        if (!filePath.exists()) {
            // nothing to do here
        }
        else if (filePath.isDirectory()) {

            String[] children = filePath.list();
            if (children != null && children.length != 0) {
                // Children are removed first because a directory can only be deleted once it is
                // empty. The same parent-cleanup settings are passed down to each child.
                for (String child : children) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    deletePath(new File(filePath, child), deleteEmptyParents, deleteEmptyParentsUntil);
                }
            }

            // The entry is renamed to its path plus the current millisecond time, for example /x/d
            // to /x/d123, and deleted under that name. If the rename fails, it is deleted in
            // place.
            File filePathTmp = new File(filePath.getAbsolutePath() + System.currentTimeMillis());
            if (filePath.renameTo(filePathTmp)) {

                if (filePathTmp.delete()) {
                    logger.debug(String.format("Directory %s deleted successfully.", filePath.getAbsolutePath()));
                }
                else {
                    logger.warn(String.format("Error while deleting %s directory!", filePath.getAbsolutePath()));
                }

            }
            else {

                if (filePath.delete()) {
                    logger.debug(String.format("Directory %s deleted successfully.", filePath.getAbsolutePath()));
                } else {
                    logger.warn(String.format("Error while deleting %s directory!", filePath.getAbsolutePath()));
                }

            }

            // this will try to delete empty parents starting from the pathToDelete
            if (deleteEmptyParents) {
                deleteEmptyParents(filePath.getParentFile(), deleteEmptyParentsUntil);
            }

        }
        else {

            File filePathTmp = new File(filePath.getAbsolutePath() + System.currentTimeMillis());
            if (filePath.renameTo(filePathTmp)) {

                if (filePathTmp.delete()) {
                    logger.debug(String.format("File %s deleted successfully.", filePath.getAbsolutePath()));
                    // For a file, parents are cleaned up only after a successful delete.
                    if (deleteEmptyParents) {
                        deleteEmptyParents(filePath.getParentFile(), deleteEmptyParentsUntil);
                    }
                } else {
                    logger.warn(String.format("Error while deleting %s file!", filePath.getAbsolutePath()));
                }

            }
            else {

                if (filePath.delete()) {
                    logger.debug(String.format("File %s deleted successfully.", filePath.getAbsolutePath()));
                    if (deleteEmptyParents) {
                        deleteEmptyParents(filePath.getParentFile(), deleteEmptyParentsUntil);
                    }
                } else {
                    logger.warn(String.format("Error while deleting %s file!", filePath.getAbsolutePath()));
                }
            }

        }

    }

    /**
     * Walks upward from dir, deleting each empty directory. It stops at the boundary, which is
     * kept, at the first non-empty directory, or past the root. For example, after /s/a/b/f.txt is
     * deleted with boundary /s, b and a are removed and /s stays.
     */
    private static void deleteEmptyParents(final File dir, final File deleteUntilPath) throws InterruptedException {

        if (dir == null) {
            return;
        }

        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }

        File currentDir = dir;
        do {

            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            // stop at the boundary directory, which is kept
            if (deleteUntilPath != null && currentDir.getAbsolutePath().equals(deleteUntilPath.getAbsolutePath())) {
                return;
            }

            if (currentDir.listFiles().length > 0) {
                return;
            }

            // currentDir is a directory so we should rename it before delete it
            File tmpPathToDelete = new File(currentDir.getAbsolutePath() + System.currentTimeMillis());
            // If the rename fails the directory stays, so its parent is non-empty and the next
            // pass ends the walk.
            if (currentDir.renameTo(tmpPathToDelete)) {

                if (tmpPathToDelete.delete()) {
                    logger.debug(String.format("Directory %s deleted successfully.", currentDir.getAbsolutePath()));
                } else {
                    logger.warn(String.format("Error while deleting %s directory!", currentDir.getAbsolutePath()));
                }
            }

            currentDir = currentDir.getParentFile();

        } while (currentDir != null);

    }

    public static Collection<File> listFilesRecursive(final File dir, @Nullable FileFilter filter) throws InterruptedException {
        Set<File> fileTree = new HashSet<>();

        if (dir == null) {
            return fileTree;
        }

        // The filter is applied at every level, directories included, so a filter that rejects
        // directories stops the descent. A null dir, or one that can't be listed, gives an empty
        // set.
        File[] files = dir.listFiles(filter);
        if (files == null) {
            return fileTree;
        }

        for (File entry: files) {

            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            // Only regular files are collected. Anything else is listed recursively, and an entry
            // that is not a directory adds nothing.
            if (entry.isFile()) {
                fileTree.add(entry);
            }
            else {
                fileTree.addAll(listFilesRecursive(entry, filter));
            }
        }

        return fileTree;
    }

    /**
     * Copies a file from the app's assets to the internal files directory.
     *
     * @param mContext Reference to context.
     * @param assetName Filename of the asset.
     * @throws IOException throws I/O exceptions, for further analysis.
     */
    public static void copyAsset(Context mContext, String assetName) throws IOException {
        // MODE_PRIVATE replaces any existing file of the same name in the app's internal files
        // directory. Data is copied in 1024-byte chunks.
        try (InputStream is = mContext.getAssets().open(assetName);
             OutputStream os = mContext.openFileOutput(assetName, Context.MODE_PRIVATE)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            os.flush();
        }
    }

    public static boolean copyAssetQuietly(Context mContext, String assetName) {
        try {
            copyAsset(mContext, assetName);
            return true;
        } catch (IOException e) {
            // Logs the failure and returns false instead of throwing.
            logger.warn(String.format(
                    "Error while copying file %s from assets%s",
                    assetName, null != e.getMessage() ? e.getMessage() : "."
            ));
        }
        return false;
    }

    /**
     * Checks if a file exists, using shell commands.
     *
     * @param filePath Path of the file.
     * @return true if the file exists, false otherwise.
     */
    public static boolean fileExists(final @NonNull String filePath) {
        // the path is single-quoted so that the shell takes it literally
        ShellCommand command = new ShellCommand("[ -f '" + filePath.replace("'", "'\\''") + "' ]");
        // The replace turns each embedded quote into '\'' (close the quote, add an escaped quote,
        // reopen), so it's becomes 'it'\''s'. The check runs as root and returns true only when
        // execute returns 0. The -f test is false for directories.
        ShellProcess process = new ShellProcess(command)
                .setUseRoot(true)
                .setSearchOutput(true);
        return process.execute() == 0;
    }

    /**
     * Copies a file from the source file to the destination, using streams.
     *
     * @param source Source file.
     * @param dest Destination file.
     * @throws IOException throws I/O exceptions, for further analysis.
     */
    public static void copyFile(File source, File dest) throws IOException {
        // FileOutputStream truncates an existing dest. Copying ends when read returns 0 or -1.
        try (
                InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(dest)
        ) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

}
