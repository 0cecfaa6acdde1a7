package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;

public class ConnectDeviceFragment extends BaseFragment {

    public DeviceServiceClient bleScanner;

    public AsyncTask<Void, Void, byte[][]> commandTask;

    public DeviceServiceClient.DeviceCallback createScanListener() {
        return new DeviceServiceClient.DeviceCallback() {
        };
    }

    /**
     * The scanner is created and bound here and unbound in G0.
     */
    @Override
    public void B0(Bundle savedInstanceState) {
        super.B0(savedInstanceState);

        this.bleScanner = new DeviceServiceClient(this.t().getApplicationContext(), this.createScanListener());

        this.bleScanner.bindToService();
    }

    @Override
    public void G0() {
        super.G0();

        this.bleScanner.stopSessionAndUnbind();
        // Only a running task is cancelled; true lets cancel interrupt the thread running it.
        if (this.commandTask != null && this.commandTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.commandTask.cancel(true);
        }
    }
}
