/*
 * Keeps downloaded DFU files in an "FWU" folder under the given directory. fetchDFU returns the
 * cached file when one exists under the requested name. Otherwise it creates the folder if needed
 * and hands the callback a TemporaryFile. Its save writes a URL to a ".tmp" sibling, then complete
 * renames it to the final name or abort deletes it. fetchDFU and flush lock the repository, so
 * they never overlap, but TemporaryFile methods take no lock of their own.
 */
package com.britetix.assist.fwu;

import com.britetix.assist.util.Func1;
import com.britetix.assist.util.IO;
import com.britetix.assist.util.Maybe;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class LocalFirmwareRepository {
    private static final String dfuCacheDir = "FWU";
    private static final String dfuTempSuffix = ".tmp";

    private final File directory;
    private final FileNamer fileNamer;

    public LocalFirmwareRepository(final File filesDir) {
        this.directory = new File(filesDir, dfuCacheDir);
        this.fileNamer = new FileNamer(directory);
    }

    /**
     * The callback runs while the lock is held, so a download done inside it blocks other fetches
     * and flushes. Its result is returned as is.
     */
    public synchronized Maybe<File> fetchDFU(final String dfuFileName, final Func1<Maybe<File>, TemporaryFile> callbackIfDoesntExist) {
        final File localDfuPath = fileNamer.dfuPath(dfuFileName);

        // the dfu is in the repo
        if (localDfuPath.exists()) {
            return new Maybe<File>(localDfuPath);
        }

        final Maybe<TemporaryFile> tempFileWrapper = createTemporaryFile(dfuFileName);

        // the dfu is not in the repo and we have a temp file for it
        if (tempFileWrapper.hasValue()) {
            return callbackIfDoesntExist.invoke(tempFileWrapper.value());
        }

        // the dfu is not in the repo and we don't have a temp file
        return new Maybe<File>();

    }

    /**
     * Deletes each entry directly inside the folder and returns how many deletions succeeded. The
     * folder itself stays.
     */
    public synchronized int flush() {
        int filesDeleted = 0;

        final File[] cachedFiles = directory.listFiles();
        // listFiles gives null when the folder is missing or unreadable, so the count is 0.
        if (cachedFiles == null) {
            return filesDeleted;
        }

        for (final File cachedFile : cachedFiles) {
            filesDeleted += cachedFile.delete() ? 1 : 0;
        }

        return filesDeleted;
    }

    private Maybe<TemporaryFile> createTemporaryFile(final String dfuFileName) {
        final Maybe<TemporaryFile> result;

        // here we also verify we have IO access
        if (tryCreateLocalRepoIfNotExists()) {
            // Only paths are built here, and no file exists until save runs. For "fw.dfu" the temp
            // path is "FWU/fw.dfu.tmp".
            final File tempDfuPath = fileNamer.dfuTempPath(dfuFileName);
            final File localDfuPath = fileNamer.dfuPath(dfuFileName);

            result = new Maybe<LocalFirmwareRepository.TemporaryFile>(new TemporaryFile(tempDfuPath, localDfuPath));
        } else {
            result = new Maybe<LocalFirmwareRepository.TemporaryFile>();
        }

        return result;
    }

    private boolean tryCreateLocalRepoIfNotExists() {
        if (!directory.exists()) {
            // A false result means the folder could not be created. fetchDFU then returns an empty
            // Maybe without calling the callback.
            return directory.mkdirs();
        }

        return true; // dir already exists
    }

    public static class FileNamer {
        private final File directory;

        public FileNamer(final File directory) {
            this.directory = directory;
        }

        public File dfuPath(final String dfuFileName) {
            return new File(directory, dfuFileName);
        }

        public File dfuTempPath(final String dfuFileName) {
            return new File(directory, dfuFileName + dfuTempSuffix);
        }
    }

    public static class TemporaryFile {
        private final File tempFile;
        private final File targetFile;

        public TemporaryFile(final File tempFile, final File targetFile) {
            this.tempFile = tempFile;
            this.targetFile = targetFile;
        }

        public boolean save(final URL url) {
            try {
                IO.saveUrlToFile(url, tempFile, true);
                return true;
            } catch (final IOException e) {
                // Removes the partial download. Exceptions other than IOException propagate
                // without this cleanup.
                tempFile.delete();
                return false;
            }
        }

        public void abort() {
            tempFile.delete();
        }

        public Maybe<File> complete() {
            // When the rename fails, null is passed into the Maybe instead of the target.
            return new Maybe<File>(tempFile.renameTo(targetFile) ? targetFile : null);
        }
    }
}
