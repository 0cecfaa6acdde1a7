/*
 * Keeps a private directory of cached files and tracks the transfer state of each file in two
 * maps, one for incoming and one for outgoing transfers. Incoming chunks are appended to a "tmp_"
 * file named after the target, and an empty chunk makes finishFile rename it into place and mark
 * the incoming state Done. requestFile asks the client for a file unless its incoming state is
 * already Done or Failed. uploadFile splits data into PutFileCommand chunks on a bounded queue,
 * ends them with an empty chunk and also stores the data locally. setPutFileResult then moves the
 * outgoing state as results arrive.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class FileCache {
    public static final String CACHE_DIR_NAME = "cached_files";

    /**
     * Every file this class writes or renames is first checked to lie strictly inside this
     * directory.
     */
    public final File cacheDir;
    /**
     * Incoming state by file name; a Done or Failed entry counts as a cache hit in requestFile.
     */
    public final Map<String, FileState> fileStates;
    /**
     * Outgoing state by destination name, written by uploadFile and setPutFileResult.
     */
    public final Map<String, FileState> outgoingStates;
    /**
     * Chunks waiting to be sent, exposed to consumers through getChunkQueue.
     */
    public final BlockingQueue<PutFileCommand> chunkQueue;

    public FileCache(File cacheDirectory) {
        cacheDir = cacheDirectory;
        // The capacity of 65535 bounds pending chunks; offer returns false instead of blocking
        // once the queue is full.
        chunkQueue = new LinkedBlockingQueue<>(65535);
        // The wrapper makes single calls atomic, and the read-modify-write steps below also hold
        // the map's own lock.
        fileStates = Collections.synchronizedMap(new HashMap<String, FileState>());
        outgoingStates = Collections.synchronizedMap(new HashMap<String, FileState>());
    }

    public static File getCacheDir(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; getDir creates the directory if it does not exist.
        return context.getDir(CACHE_DIR_NAME, 0);
    }

    public void writeChunk(Packet packet) {
        DeviceIdMessage command = (DeviceIdMessage) packet;
        File temporaryFile = new File(cacheDir, String.format("tmp_%s", command.deviceName));
        FileOutputStream outputStream = null;

        // Both the temp path and the final path are made canonical, so a name containing ".." or
        // separators that leaves cacheDir is dropped before anything is written.
        if (!isInsideCacheDir(temporaryFile)
                || !isInsideCacheDir(new File(cacheDir, command.deviceName))) {
            Logger.warn("Discarding chunk for file outside the cache directory (%s).",
                    command.deviceName);
            return;
        }

        try {
            // Chunk 0 truncates or creates the temp file and later chunks append; for example
            // chunks 0, 1 and 2 followed by an empty chunk 3 build the file and then finish it.
            outputStream = new FileOutputStream(temporaryFile, command.counter != 0);
            outputStream.write(command.payload);
            outputStream.close();
            Logger.debug("Wrote chunk %d to '%s'", command.counter, temporaryFile.getAbsoluteFile());
            // An empty chunk marks the end of the file
            if (command.payload.length == 0) {
                // finishFile renames the temp file to the real name and sets the incoming state to
                // Done.
                finishFile(temporaryFile, command.deviceName);
                Logger.debug("Moved tmp file to %s", temporaryFile.getAbsoluteFile());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // An open or write failure records Failed with code -1, which requestFile treats as a
            // hit, so the file is not requested again until it is flushed.
            setFileTransferFailed(command.deviceName, -1);
        } catch (IOException e) {
            e.printStackTrace();
            setFileTransferFailed(command.deviceName, -1);
        } finally {
            // The stream is already closed on the success path; closing a FileOutputStream a
            // second time does nothing.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void flushAll() {
        // Removes the directory's entries and then clears both state maps and the pending chunk
        // queue, so any queued upload is dropped as well.
        for (File f : cacheDir.listFiles()) {
            f.delete();
        }
        Logger.debug("[FILESTATE][flushAll] Clearing file states");
        synchronized (fileStates) {
            fileStates.clear();
        }
        synchronized (outgoingStates) {
            outgoingStates.clear();
        }
        chunkQueue.clear();
    }

    /**
     * Clears only the incoming state and the file whose name matches exactly; the outgoing state
     * and any "tmp_" file stay.
     */
    public void flushFile(String filename) {
        File[] listFiles = cacheDir.listFiles();
        synchronized (fileStates) {
            Logger.debug("[FILESTATE][flushFile] Removing %s from file states", filename);
            fileStates.remove(filename);
        }
        for (File f : listFiles) {
            if (f.getName().equals(filename)) {
                f.delete();
            }
        }
    }

    /**
     * Synchronized on the instance, it sizes the array from the file's length when called, and
     * returns null on any IOException, including a missing file.
     */
    public synchronized byte[] readFile(String fileId) {
        FileInputStream inputStream = null;
        File cacheFile = new File(cacheDir, fileId);
        int length = (int) cacheFile.length();
        byte[] result = new byte[length];

        try {
            inputStream = new FileInputStream(cacheFile);
            int offset = 0;
            // read can return fewer bytes than requested, so the loop keeps reading until the
            // array is full.
            while (offset < length)
                offset += inputStream.read(result, offset, length - offset);
            return result;
        } catch (IOException e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public BlockingQueue<PutFileCommand> getChunkQueue() {
        return chunkQueue;
    }

    public FileState getFileState(String filename) {
        // A name with no record reports NotStarted without adding an entry to the map.
        FileState state = fileStates.get(filename);
        if (state == null) {
            state = new FileState(FileState.TransferState.NotStarted);
        }
        return state;
    }

    private boolean isInsideCacheDir(File file) {
        try {
            String base = cacheDir.getCanonicalPath();
            // The added separator stops a sibling such as "cached_files2" from matching the prefix
            // and excludes the directory itself; a path that cannot be resolved counts as outside.
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final void finishFile(File temporaryFile, String filename) {
        File dstFile = new File(cacheDir, filename);
        // When the target is outside cacheDir the temp file is deleted, so nothing is left behind.
        if (!isInsideCacheDir(dstFile)) {
            Logger.warn("Not moving file outside the cache directory (%s).", filename);
            temporaryFile.delete();
            return;
        }
        temporaryFile.renameTo(dstFile);

        synchronized (fileStates) {
            FileState state = fileStates.get(filename);
            // An existing record is reused, so its errorCode is kept while its state becomes Done.
            if (state == null) {
                state = new FileState(FileState.TransferState.Done);
            }

            state.state = FileState.TransferState.Done;
            Logger.debug("[FILESTATE][run] Putting %s incoming state to %s", filename,
                    state.state.toString());
            fileStates.put(filename, state);
        }
    }

    public FileState getOutgoingState(String filename) {
        FileState state = outgoingStates.get(filename);
        if (state == null) {
            state = new FileState(FileState.TransferState.NotStarted);
        }
        return state;
    }

    public void requestFile(DeviceServiceClient client, String filename) {
        FileState state = fileStates.get(filename);
        // Only Done and Failed count as hits; a Requested entry is flushed and requested again on
        // every call.
        if (state != null &&
                (state.state == FileState.TransferState.Done
                || state.state == FileState.TransferState.Failed)) {
            Logger.debug("[FILESTATE][requestFile] Got file cache hit (%s, status: %s)",
                    filename, state.state);
        } else {
            flushFile(filename);
            client.getFile(filename);
            // Requested is recorded after client.getFile, following the flushFile that removed the
            // old entry.
            synchronized (fileStates) {
                Logger.debug("[FILESTATE][requestFile] Putting %s state to %s",
                        filename, FileState.TransferState.Requested.toString());
                fileStates.put(filename, new FileState(FileState.TransferState.Requested));
            }
        }
    }

    public void setFileTransferFailed(String filename, int errorCode) {
        synchronized (fileStates) {
            FileState state = fileStates.get(filename);

            // With no record, a new one is made; both paths end with state Failed and the given
            // code.
            if (state == null) {
                Logger.debug("[FILESTATE][setFileTransferFailed] Can't find record for %s", filename);
                state = new FileState(FileState.TransferState.Failed);
            }

            state.state = FileState.TransferState.Failed;
            state.errorCode = errorCode;

            Logger.debug("[FILESTATE][setFileTransferFailed] Putting %s state to %s", filename,
                    state.state.toString());
            fileStates.put(filename, state);
        }
    }

    /**
     * Maps a send result onto the outgoing state: code 0 without the final chunk gives Requested,
     * code 0 with it gives Done, and any other code gives Failed.
     */
    public void setPutFileResult(String filename, int errorCode, boolean finalChunkSent) {
        synchronized (outgoingStates) {
            FileState state = outgoingStates.get(filename);
            // Failed is final; later results for that file are ignored until uploadFile records a
            // new Requested state.
            if (state != null && state.state == FileState.TransferState.Failed) {
                return;
            }
            if (state == null) {
                state = new FileState(FileState.TransferState.Failed);
            }
            FileState.TransferState transferState;

            if (errorCode == 0) {
                if (finalChunkSent) {
                    transferState = FileState.TransferState.Done;
                } else {
                    transferState = FileState.TransferState.Requested;
                }
            } else {
                transferState = FileState.TransferState.Failed;
            }

            state.state = transferState;
            state.errorCode = errorCode;
            Logger.debug("[FILESTATE][setPutFileResult] Putting %s outgoing state to %s", filename,
                    transferState.toString());
            outgoingStates.put(filename, state);
        }
    }

    public void uploadFile(byte[] data, String destFilename) {
        Logger.info("FILE UPLOAD: %s with chunk length: %d", destFilename, PutFileCommand.HEADER_MARK);

        // Resetting the state before queueing lets a new upload replace an earlier Failed record.
        outgoingStates.put(destFilename, new FileState(FileState.TransferState.Requested));

        int chunksSent = 0;
        // With a chunk size of 1000, 2500 bytes give chunks 0, 1 and 2 of 1000, 1000 and 500
        // bytes, followed by an empty chunk 3.
        for (int i = 0; i < data.length; ) {
            int currentChunkSize = Math.min(PutFileCommand.HEADER_MARK, data.length - i);
            byte[] currentChunk = new byte[currentChunkSize];
            Logger.info("curChunk size: %d", currentChunkSize);
            System.arraycopy(data, i, currentChunk, 0, currentChunkSize);
            // If the queue fills up, the method returns; chunks already queued stay there and the
            // file is not stored locally.
            if (!chunkQueue.offer(new PutFileCommand(chunksSent++, destFilename, currentChunk))) {
                Logger.warn("No space left in outgoing file queue, discarding file (%s).",
                        destFilename);
                return;
            }
            i += currentChunkSize;
        }

        // An empty chunk terminates the transfer
        if (!chunkQueue.offer(new PutFileCommand(chunksSent, destFilename, new byte[]{}))) {
            Logger.warn("No space left in outgoing file queue, discarding file (%s).",
                    destFilename);
            return;
        }

        try {
            Random randomGenerator = new Random();
            // Locale.US keeps the digits of the random temp name in ASCII.
            final File tmpFile = new File(cacheDir, String.format(Locale.US, "tmp_%d",
                    randomGenerator.nextInt()));
            FileOutputStream outputStream = new FileOutputStream(tmpFile, false);
            try {
                outputStream.write(data);
            } finally {
                outputStream.close();
            }
            Logger.debug("[FILESTATE][uploadFile] Saving outgoing file %s to cache", destFilename);
            // The stored copy marks the incoming state Done as well, so a later requestFile for
            // this name is a cache hit.
            finishFile(tmpFile, destFilename);
        } catch (IOException e) {
            // On a write error any cached copy and incoming state for the name are removed.
            flushFile(destFilename);
        }
    }

    /**
     * A mutable record that the maps share by reference; errorCode starts at -1 until a result
     * sets it.
     */
    public static class FileState {
        public TransferState state;
        public int errorCode;

        public FileState(TransferState state) {
            this.state = state;
            errorCode = -1;
        }

        public enum TransferState {
            Requested,
            Done,
            Failed,
            NotStarted,
        }
    }
}
