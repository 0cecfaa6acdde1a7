package unnamed;

import android.os.AsyncTask;
import android.text.TextUtils;

/**
 * Waits up to 30 seconds for the requested files to finish transferring, then reads them
 * from the file cache.
 */
public class FetchFileTask extends AsyncTask<Void, Void, byte[][]> {
    public final FetchFileListener listener;
    public final String[] paths;
    public final FileCache fileManager;

    public interface FetchFileListener {
        void onFetchStarted(String[] paths);

        void onFetchFinished(String[] paths, byte[][] contents);
    }

    /**
     * @param listener The listener notified before and after the fetch
     * @param fileManager does the actual downloading and storing of files
     */
    public FetchFileTask(String[] filePaths, final FetchFileListener listener, FileCache fileManager) {
        this.listener = listener;
        this.paths = filePaths;
        this.fileManager = fileManager;
    }

    // Polls the file states every 100ms until all are done or failed, the task is cancelled or the timeout is reached
    @Override
    public byte[][] doInBackground(Void... voids) {
        // Wait for 30 seconds before giving up
        final long timeout = (long) 30 * 1000;
        // Milliseconds from System.nanoTime, which ignores wall-clock changes; the deadline is
        // this value plus 30000.
        final long currentTime = System.nanoTime() / 1000 / 1000;
        boolean done = false;

        // Iterate until timeout is reached
        while (currentTime + timeout > (System.nanoTime() / 1000 / 1000) && !isCancelled()) {
            // Reset on each pass; any file neither Done nor Failed clears it, so Failed counts as
            // finished. With no paths it stays true after the first pass.
            done = true;

            // Refresh whether file requests are done on each iteration
            for (String path : this.paths) {
                FileCache.FileState state = fileManager.getFileState(path);

                Logger.debug("filename: " + path + " " + state.state.name());

                if (state.state != FileCache.FileState.TransferState.Done && state.state != FileCache.FileState.TransferState.Failed) {
                    done = false;
                }
            }

            if (done) {
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Quit waiting if interrupted
                Logger.error("Exiting WaitForFetchFileAsyncTask doInBackground due to an interrupt");
                break;
            }
        }

        // Files are read even after a timeout, cancellation or interrupt; contents[i] belongs to
        // paths[i].
        byte[][] contents = new byte[this.paths.length][];

        for (int i = 0; i < contents.length; i++) {
            contents[i] = fileManager.readFile(this.paths[i]);
        }

        // Also false when the task was cancelled before the first pass.
        if (!done) {
            Logger.error("Exiting FetchFileAsyncTask without downloading one or more files requested: (%s)", TextUtils.join(",", this.paths));
        }

        return contents;
    }

    @Override
    public void onPostExecute(byte[][] contents) {
        // AsyncTask runs this on the main thread and skips it when the task was cancelled.
        listener.onFetchFinished(this.paths, contents);
    }

    @Override
    public void onPreExecute() {
        listener.onFetchStarted(this.paths);
    }
}
