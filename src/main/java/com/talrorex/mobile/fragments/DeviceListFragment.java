/*
 * Shows the devices found so far as a list and lets the user connect to one of them. onCreateView
 * builds the list and subscribes to three LiveData values on an activity-scoped DeviceViewModel.
 * Demo mode drives the scanning section and the empty message. The change count triggers a fresh
 * copy of the visible device list into the adapter. Online mode sets the mode label. onResume asks
 * the view model to refresh online mode. Row and button taps hand the chosen device to
 * connectToDevice, and C1 rows first set a console state.
 */
package com.talrorex.mobile.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrorex.mobile.us.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.ByteUtils;
import unnamed.DeviceItemBinding;
import unnamed.DeviceListBinding;
import unnamed.DeviceViewModel;
import unnamed.NoxDevice;

public class DeviceListFragment extends Fragment {
    public DeviceListBinding binding;
    public DeviceViewModel viewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment returns the root and the container attaches
        // it itself.
        this.binding = DeviceListBinding.inflate(inflater, container, false);

        RecyclerView rv = binding.deviceRecyclerview;

        // An orientation of 1 is DividerItemDecoration.VERTICAL, which matches the vertical
        // LinearLayoutManager below.
        DividerItemDecoration itemDecor = new DividerItemDecoration(rv.getContext(), 1);
        rv.addItemDecoration(itemDecor);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created once here. updateDevices casts getAdapter() back to
        // DeviceAdapter, so any other adapter type set here would fail that cast.
        rv.setAdapter(new DeviceAdapter());

        // Scoped to the activity, so this fragment shares the instance with anything else in the
        // same activity, and the instance outlives this fragment's view.
        this.viewModel = new ViewModelProvider(requireActivity()).get(DeviceViewModel.class);
        // Observers are bound to the view lifecycle, so they stop before the binding's views are
        // gone.
        this.viewModel.getDemoMode().observe(getViewLifecycleOwner(), this::updateLoading);
        // The count's value is ignored; each change only signals that the visible device list must
        // be reloaded.
        this.viewModel.getChangeCount().observe(getViewLifecycleOwner(), (cnt) -> updateDevices(cnt));
        this.viewModel.getOnlineMode().observe(getViewLifecycleOwner(), this::updateMode);

        return this.binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so a mode change made elsewhere is picked up
        // on return.
        this.viewModel.refreshOnlineMode(requireActivity());
    }

    /**
     * The empty message is hidden in demo mode or while any device is visible. For example, isDemo
     * false with 0 devices shows it. updateMode also sets the scanning section's visibility, so
     * whichever callback runs last decides it.
     */
    private void updateLoading(Boolean isDemo) {
        this.binding.connectdeviceScannningsection.setVisibility(isDemo ? View.VISIBLE : View.INVISIBLE);
        this.binding.connectdeviceNoDevicesFound.setVisibility(isDemo || this.viewModel.getVisibleDevices().size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void updateDevices(@Nullable Integer v) {
        List<NoxDevice> list = this.viewModel.getVisibleDevices();

        DeviceAdapter adapter = (DeviceAdapter) this.binding.deviceRecyclerview.getAdapter();
        adapter.setDevices(list);

        // The null check below keeps the empty message untouched until demo mode has a value,
        // which also makes the unboxing of isDemo safe.
        Boolean isDemo = this.viewModel.getDemoMode().getValue();
        if (this.viewModel.getDemoMode().getValue() != null) {
            this.binding.connectdeviceNoDevicesFound.setVisibility(!isDemo && this.viewModel.getVisibleDevices().size() <= 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The scanning section is shown when either online mode or demo mode is on.
     */
    private void updateMode(Boolean useOnline) {
        this.binding.connectdeviceMode.setText(getString(useOnline ? R.string.mode_online : R.string.mode_ambulatory));
        this.binding.connectdeviceScannningsection.setVisibility(useOnline || this.viewModel.getDemoMode().getValue() ? View.VISIBLE : View.GONE);
    }

    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        /**
         * Holds its own copy of the elements, so later changes to the view model's list do not
         * appear until setDevices runs again.
         */
        public final List<NoxDevice> devices;

        DeviceAdapter() {
            this.devices = new ArrayList<>();
        }

        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            public final DeviceItemBinding binding;

            public DeviceViewHolder(DeviceItemBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
            }

            /**
             * Holders are recycled, so every view property that onBindViewHolder may change is
             * restored here first. Without this, the greyed, disabled state of an unreadable C1
             * row would carry over to the next device bound into the holder.
             */
            public void resetViews() {
                this.binding.serialText.setVisibility(View.VISIBLE);
                this.binding.serialText.setVisibility(View.VISIBLE);
                this.binding.recorderSerialText.setVisibility(View.GONE);
                this.binding.statusText.setVisibility(View.GONE);
                this.binding.actionButton.setVisibility(View.INVISIBLE);
                this.binding.nameText.setEnabled(true);
                this.binding.serialText.setEnabled(true);
                this.binding.statusText.setEnabled(true);
                this.binding.logoImage.setAlpha(1F);
                this.binding.actionButton.setAlpha(1F);
                this.binding.getRoot().setEnabled(true);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder vh, int position) {
            vh.resetViews();

            NoxDevice device = this.devices.get(position);

            // TextUtils.isEmpty covers both null and "", and either case shows the "unknown"
            // label.
            String deviceName = TextUtils.isEmpty(device.nick) ? DeviceListFragment.this.getString(R.string.unknown) : device.nick;
            vh.binding.nameText.setText(deviceName);

            // C1 rows show a status, two serial lines and an action button. Other types show only
            // a logo, a name and a serial.
            if (device.deviceType == NoxDevice.DeviceType.C1) {
                NoxDevice.DeviceStatus deviceStatus = NoxDevice.parseStatus(device.statusMask);

                vh.binding.logoImage.setImageResource(R.drawable.logo_c1);

                String deviceSerial = ByteUtils.formatSerial(device.deviceSerial);
                // A serial of 0 shows empty text instead of a formatted zero.
                String deviceSerialText = device.deviceSerial == 0 ? "" : DeviceListFragment.this.getString(R.string.x_serial_no_x, "C1", deviceSerial);
                vh.binding.serialText.setText(deviceSerialText);

                // Zero-padded to nine digits, so 12345 becomes "000012345". The line stays visible
                // with an empty number when the status is NotPrepared or the serial is 0 or less.
                String recorderSerial = deviceStatus == NoxDevice.DeviceStatus.NotPrepared || device.recorderSerial <= 0 ? "" : String.format(Locale.US, "%09d", device.recorderSerial);
                vh.binding.recorderSerialText.setVisibility(View.VISIBLE);
                vh.binding.recorderSerialText.setText(DeviceListFragment.this.getString(R.string.x_serial_no_x, "A1", recorderSerial));

                vh.binding.statusText.setVisibility(View.VISIBLE);

                boolean successfulRead = true;

                // Invalid hides the status and marks the row unreadable. Each other listed status
                // only picks its text.
                switch (deviceStatus) {
                    case Invalid:
                        vh.binding.statusText.setVisibility(View.GONE);
                        successfulRead = false;
                        break;
                    case NotPrepared:
                        vh.binding.statusText.setText(R.string.not_prepared);
                        break;
                    case Standby:
                        vh.binding.statusText.setText(R.string.standby);
                        break;
                    case Streaming:
                        vh.binding.statusText.setText(R.string.viewing);
                        break;
                    case Recording:
                        vh.binding.statusText.setText(R.string.recording);
                        break;
                }

                vh.binding.actionButton.setVisibility(View.VISIBLE);

                // Listeners are cleared explicitly because a recycled holder keeps the listeners
                // from its previous binding.
                if (!successfulRead) {
                    vh.binding.nameText.setEnabled(false);
                    vh.binding.serialText.setEnabled(false);
                    vh.binding.statusText.setEnabled(false);
                    vh.binding.logoImage.setAlpha(0.5F);
                    vh.binding.actionButton.setAlpha(0.5F);
                    vh.binding.getRoot().setEnabled(false);
                    vh.binding.actionButton.setOnClickListener(null);
                    vh.binding.getRoot().setOnClickListener(null);
                } else {
                    // The action button connects with the console state Off. A row tap instead
                    // requests a console connection.
                    vh.binding.actionButton.setOnClickListener(view -> {
                        DeviceListFragment.this.viewModel.setConsoleState(DeviceViewModel.ConsoleState.Off);
                        DeviceListFragment.this.viewModel.connectToDevice(DeviceListFragment.this.requireActivity().getApplicationContext(), device);
                    });

                    vh.binding.getRoot().setOnClickListener(view -> {
                        // A NotPrepared device is not connected on a row tap; a dialog explains
                        // why instead.
                        if (deviceStatus == NoxDevice.DeviceStatus.NotPrepared) {
                            DeviceListFragment.this.showDialog(R.string.recording_not_prepared_title, R.string.recording_not_prepared_text);
                        } else {
                            DeviceListFragment.this.viewModel.setConsoleState(DeviceViewModel.ConsoleState.StartedConsoleConnection);
                            DeviceListFragment.this.viewModel.connectToDevice(DeviceListFragment.this.requireActivity().getApplicationContext(), device);
                        }
                    });
                }
            } else {
                // T3 gets its own logo; every other non-C1 type uses the A1 logo.
                vh.binding.logoImage.setImageResource(device.deviceType == NoxDevice.DeviceType.T3 ? R.drawable.logo_t3 : R.drawable.logo_a1);

                // The serial is shown as its raw decimal value, without the ByteUtils formatting
                // used for C1.
                String deviceSerialValue = DeviceListFragment.this.getString(R.string.serial_no_x, "" + device.deviceSerial);
                vh.binding.serialText.setText(deviceSerialValue);
                // No console state is set for these types before connecting.
                vh.binding.getRoot().setOnClickListener(view -> {
                    DeviceListFragment.this.viewModel.connectToDevice(DeviceListFragment.this.requireActivity().getApplicationContext(), device);
                });
            }
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            return new DeviceViewHolder(DeviceItemBinding.inflate(inflater, parent, false));
        }

        /**
         * Replaces all contents, and notifyDataSetChanged then rebinds every row without item
         * animations.
         */
        public void setDevices(List<NoxDevice> devices) {
            this.devices.clear();
            this.devices.addAll(devices);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.devices.size();
        }
    }

    /**
     * Shows a dialog from string resources. Its only button, OK, has an empty handler, so it just
     * closes the dialog.
     */
    public final void showDialog(int title, int subtitle) {
        new AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(subtitle)
            .setNeutralButton(R.string.ok, (dialog, which) -> {
            })
            .create().show();
    }
}
