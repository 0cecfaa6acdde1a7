/*
 * Dialog for editing the axis high and low values, the trace height and the magnitude prefix of
 * one signal, found by index. Values are read from and written to the ScalingProviders defaults.
 * populateFields runs on each onStart and after the defaults button; it shows high and low scaled
 * by a prefix chosen from high. The OK button parses the fields and writes back whatever parses.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.talrorex.mobile.us.R;

import java.util.ArrayList;
import java.util.Locale;

public class TraceConfigDialog extends AlertDialog implements DialogInterface.OnClickListener {
    /**
     * Reacts only to defaultsButton; it reapplies the stored defaults to the signal, then
     * repopulates so the fields show the new values.
     */
    public final View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            if(clickedView == defaultsButton) {
                ScalingDefaults defaults = ScalingProviders.getInstance();
                Sensor signal = SignalRepositoryHolder.getInstance().findSignal(signalIndex);

                if(signal != null)
                    defaults.applyCurrentDefaults(new Sensor[]{signal});

                populateFields();
            }
        }
    };
    public final int signalIndex;
    public final Context context;
    public EditText highEdit;
    public EditText lowEdit;
    public EditText heightEdit;
    public Spinner magnitudeSpinner;
    public Button defaultsButton;
    public SpinnerAdapter adapter;

    @SuppressLint("InflateParams")
    public TraceConfigDialog(Context context, int theme, int signalIndex) {
        super(context, theme);
        this.signalIndex = signalIndex;
        this.context = context;
        setIcon(0);  // Remove the icon.
        Sensor signal = SignalRepositoryHolder.getInstance().findSignal(signalIndex);

        // With no signal for the index, the views and buttons are never set up; highEdit stays
        // null, so populateFields dismisses the dialog when it starts.
        if(signal == null)
            return;

        setTitle(context.getString(R.string.trace_configuration_title, signal.getLabel()));
        Context context2 = getContext();
        setButton(DialogInterface.BUTTON_POSITIVE, context2.getText(R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context2.getText(R.string.cancel), this);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent because setView hands it to the AlertDialog.
        View layout = inflater.inflate(R.layout.dialog_trace_config, null);
        highEdit = (EditText)(layout.findViewById(R.id.traceconfig_dialog_axis_high_edittext));
        lowEdit = (EditText)(layout.findViewById(R.id.traceconfig_dialog_axis_low_edittext));
        heightEdit = (EditText)(layout.findViewById(R.id.traceconfig_dialog_axis_height_edittext));
        magnitudeSpinner = (Spinner)(layout.findViewById(R.id.traceconfig_dialog_axis_magnitude_spinner));
        defaultsButton = (Button)(layout.findViewById(R.id.traceconfig_dialog_defaults_button));
        defaultsButton.setOnClickListener(resetListener);
        setView(layout);
    }

    public TraceConfigDialog(Context context, int signalIndex) {
        this(context, 0, signalIndex);
    }

    public final void populateFields() {
        ScalingDefaults defaults = ScalingProviders.getInstance();

        // A channel without a signal or scaling info cannot be edited, so the dialog closes itself.
        if(highEdit == null || !defaults.hasChannelInfo(signalIndex)) {
            dismiss();
        } else {
            double high = defaults.getMaxValue(signalIndex);
            double low = defaults.getMinValue(signalIndex);
            double height = defaults.getScaling(signalIndex);
            // High and low are both scaled by the prefix picked from high, so the two fields share
            // the unit shown in the spinner.
            MetricPrefix prefix = MetricPrefix.fromValue(high);
            high = prefix.scaleDown(high);
            low = prefix.scaleDown(low);
            // Locale.US forces a dot as the decimal separator, so Double.valueOf in onClick can
            // read the text back.
            highEdit.setText(String.format(Locale.US, "%.1f", high));
            lowEdit.setText(String.format(Locale.US, "%.1f", low));
            heightEdit.setText(String.format(Locale.US, "%.1f", height));
            MetricPrefix[] magnitudes = MetricPrefix.getAll();
            ArrayList<String> magnitudeNames = new ArrayList();

            for(MetricPrefix magnitude : magnitudes) {
                magnitudeNames.add(magnitude.getDisplayName(context));
            }

            adapter = new ArrayAdapter(context, R.layout.cell_simplelistitem, magnitudeNames);
            magnitudeSpinner.setAdapter(adapter);
            int index = ByteUtils.indexOf(magnitudes, prefix);

            // When the prefix is not found, the spinner keeps its current selection.
            if(index > -1) {
                magnitudeSpinner.setSelection(index);
            }

        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            ScalingDefaults defaults = ScalingProviders.getInstance();
            int magPos = magnitudeSpinner.getSelectedItemPosition();
            // The spinner position indexes MetricPrefix.getAll(), which is listed in the same
            // order as the names added in populateFields.
            MetricPrefix magnitude = MetricPrefix.getAll()[magPos];
            double high;

            try {
                high = Double.valueOf(highEdit.getText().toString()).doubleValue();
                double low = Double.valueOf(lowEdit.getText().toString()).doubleValue();
                // The range is saved only when both values parse and low is strictly below high,
                // e.g. low 5 and high 5 are ignored; both are converted back with scaleUp.
                if(low < high) {
                    defaults.setChannelRange(signalIndex, magnitude.scaleUp(low), magnitude.scaleUp(high));
                }
            } catch (NumberFormatException ignored) {
            }

            try {
                // Height is parsed on its own, so an invalid range does not stop a valid height
                // from being saved; the variable high is reused to hold it.
                high = Double.valueOf(heightEdit.getText().toString()).doubleValue();
                defaults.setScaling(signalIndex, high);
            } catch (NumberFormatException ignored) {
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The fields are refilled each time the dialog starts, so they always show the current
        // defaults.
        populateFields();
    }
}
