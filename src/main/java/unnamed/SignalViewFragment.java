/*
 * A signal trace screen that turns on automatic checking for new signals. It inflates its own
 * layout into the views its parent class works with, and it registers itself with the session
 * activity when attached.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.talrorex.mobile.activities.A1SessionActivity;
import com.talrorex.mobile.us.R;
import com.talrorex.mobile.views.TraceContainer;

public class SignalViewFragment extends SignalTraceFragment {
    public SignalViewFragment() {
        super();
        super.autoCheckNewSignals = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's returned view is discarded; this layout replaces it, and the inherited view
        // fields are filled from it.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_signalview, container, false);

        // set the views
        traceView = (TraceContainer) view.findViewById(R.id.signalview_view);
        timeSpinner = (Spinner) view.findViewById(R.id.signalview_timespinner);
        signalSpinner = (Spinner) view.findViewById(R.id.signalview_signalspinner);
        btnAutofit = (ImageButton) view.findViewById(R.id.signalview_autofit);
        btnDefaultfit = (ImageButton) view.findViewById(R.id.signalview_defaultfit);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers under slot 4 only when the host is the session activity; any other host skips
        // registration.
        if (context instanceof A1SessionActivity) {
            A1SessionActivity a1Activity = (A1SessionActivity) context;
            a1Activity.registerFragment(4, this);
        }
    }
}
