/*
 * Background task that waits for outgoing file transfers in a FileCache. It polls each file's
 * transfer state every 100 ms until all are Done, 40 seconds pass, the task is cancelled or the
 * thread is interrupted. It then reads the states once more and hands them to the listener on the
 * UI thread. The listener is also told before the wait starts.
 */
package unnamed;

import android.os.AsyncTask;

import unnamed.FileCache.FileState.TransferState;

public class WaitForPutFileTask extends AsyncTask<Void, Void, FileCache.FileState.TransferState[]> {
    public final String[] filenames;
    public final PutFileListener listener;
    public final boolean reportDetails;
    public final FileCache manager;
    public final boolean finished = false;

    public WaitForPutFileTask(String[] filenames, PutFileListener listener, boolean reportDetails, FileCache manager) {
        this.filenames = filenames;
        this.listener = listener;
        this.reportDetails = reportDetails;
        this.manager = manager;
    }

    @Override
    public FileCache.FileState.TransferState[] doInBackground(Void... params) {
        // Milliseconds from nanoTime, so changes to the wall clock do not shorten or stretch the
        // wait.
        long startTime = System.nanoTime() / 1000L / 1000L;

        boolean finished;
        int i;
        TransferState[] states;
        // Poll the transfer states for up to 40 seconds.
        while(startTime + 40000L > System.nanoTime() / 1000L / 1000L && !this.isCancelled()) {
            i = this.filenames.length;
            states = new TransferState[i];
            finished = true;

            for(int i1 = 0; i1 < states.length; ++i1) {
                // The returned state object is dereferenced without a check, so each filename must
                // have an entry in the manager.
                states[i1] = this.manager.getOutgoingState(this.filenames[i1]).state;
                Logger.info("put filename: " + this.filenames[i1] + " info: " + states[i1].name());
            }

            for(TransferState state : states) {
                if(state != TransferState.Done) {
                    finished = false;
                }

                if(state == TransferState.Failed) {
                    // This break leaves only the inner loop; a Failed state has already cleared
                    // finished, so polling goes on until Done, timeout, cancel or interrupt.
                    break;
                }
            }

            if(finished) {
                break;
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, but the states are still read and returned
                // below.
                Logger.warn("Exiting WaitForPutFileAsyncTask doInBackground due to an interrupt");
                break;
            }
        }

        // States are read again after the loop so the listener gets the latest values even after a
        // timeout; an empty filename array finishes at once and returns an empty array.
        TransferState[] results = new TransferState[this.filenames.length];

        for(i = 0; i < results.length; ++i) {
            results[i] = this.manager.getOutgoingState(this.filenames[i]).state;
        }

        return results;
    }

    @Override
    public void onPostExecute(FileCache.FileState.TransferState[] results) {
        if(this.listener != null) {
            this.listener.onResult(this.filenames, results, this.reportDetails);
        }

    }

    @Override
    public void onPreExecute() {
        if(this.listener != null) {
            this.listener.onPreStart(this.filenames);
        }

        for(String s : this.filenames) {
            Logger.info("onPre filename: %s", s);
        }

    }

    public static interface PutFileListener {
        void onPreStart(String[] filenames);

        void onResult(String[] filenames, FileCache.FileState.TransferState[] states, boolean reportDetails);
    }
}
