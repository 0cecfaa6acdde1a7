/*
 * Fragment that owns a DeviceServiceClient for its lifetime. onCreate creates it with the callback
 * from createScanListener and binds it. onDestroy stops and unbinds it and cancels commandTask if
 * that task is running.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class ConnectDeviceFragment extends Fragment {

    public DeviceServiceClient bleScanner;

    public AsyncTask<Void, Void, byte[][]> commandTask;

    /**
     * The default callback overrides nothing; subclasses can return their own.
     */
    public DeviceServiceClient.DeviceCallback createScanListener() {
        return new DeviceServiceClient.DeviceCallback() {
        };
    }

    /**
     * The scanner is created and bound here and unbound in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.bleScanner = new DeviceServiceClient(this.getActivity().getApplicationContext(), this.createScanListener());

        this.bleScanner.bindToService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.bleScanner.stopSessionAndUnbind();
        // Only a RUNNING task is cancelled, with interruption; a pending or finished one is left
        // as is.
        if (this.commandTask != null && this.commandTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.commandTask.cancel(true);
        }
    }
}
