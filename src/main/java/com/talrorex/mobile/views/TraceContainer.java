/*
 * Shows one list row per sensor signal above a bottom time axis, with an event overlay on top, all
 * built once by initViews from any constructor. applySignals merges the enabled signals' time
 * spans and fits them into a window of the chosen zoom duration. It pushes that window to the
 * rows, the axis and the overlay, and swaps the adapter's signals when a new array arrives.
 * refreshViews repaints afterwards.
 */
package com.talrorex.mobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talrorex.mobile.us.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Random;

import unnamed.ChannelInfo;
import unnamed.DataSourceAdapter;
import unnamed.ManagerHolder;
import unnamed.MultiFieldArrayAdapter;
import unnamed.PacketDispatcher;
import unnamed.ScalingProviders;
import unnamed.Sensor;
import unnamed.SignalType;

public class TraceContainer extends RelativeLayout {

    /**
     * Entries follow zoomOptionsSeconds in order, so a selected position indexes that array; 60
     * becomes the one-minute label and 120 the two-minute one.
     */
    static public MultiFieldArrayAdapter<String> createZoomAdapter(Context context) {
        MultiFieldArrayAdapter<String> zoomAdapter = new MultiFieldArrayAdapter<String>(context,
                R.layout.simplespinner,
                R.id.simplespinner_textview,
                R.layout.spinnerfront_clock,
                new int[]{R.id.spinnerfront_imgtext_text, R.id.spinnerfront_imgtext_text2},
                R.id.spinnerfront_imgtext_image);

        for (int option : zoomOptionsSeconds)
            zoomAdapter.add(formatDuration(context, option));

        return zoomAdapter;
    }

    /**
     * Under 60 the count is seconds, and from 60 up it is whole minutes by integer division, so 90
     * gives "1" with the short minute unit.
     */
    public static String[] formatDurationParts(Context context, int seconds) {
        int number;
        String tag;
        if (seconds==1) {
            number = seconds;
            tag = context.getString(R.string.sec_short);
        } else if (seconds<60) {
            number = seconds;
            tag = context.getString(R.string.sec_short);
        } else if (seconds==60) {
            number = seconds / 60;
            tag = context.getString(R.string.min_short);
        } else {
            number = seconds / 60;
            tag = context.getString(R.string.min_short);
        }
        return new String[] { String.valueOf(number), tag };
    }

    /**
     * Uses the same thresholds as formatDurationParts; only exactly 1 and exactly 60 use the
     * singular strings, and 150 seconds reads as 2 minutes.
     */
    static public String formatDuration(Context context, int seconds) {
        int number;
        int str;
        if (seconds==1) {
            str = R.string.one_second;
            number = seconds;
        } else if (seconds<60) {
            number = seconds;
            str = R.string.x_seconds;
        } else if (seconds==60) {
            number = seconds / 60;
            str = R.string.one_minute;
        } else {
            number = seconds / 60;
            str = R.string.x_minutes;
        }
        return context.getString(str, number);
    }

    /**
     * The optional reset clears the shared scaling state first; resetView then reloads saved
     * defaults and applies them to the new signals. If signals exist but none is enabled, it
     * returns before the adapter, axis or overlay change.
     */
    public void applySignals(Sensor[] signals, int durationSeconds, boolean reset, boolean resetView) {
        // This is an identity check: a new array with the same sensors counts as changed, while
        // editing the stored array in place does not.
        boolean signalsChanged = this.signals != signals;
        long start = 0;
        long end;
        if (reset)
            ScalingProviders.getInstance().reset();
        if (resetView) {
            ScalingProviders.getInstance().loadSettingsDefaults(context);
            ScalingProviders.getInstance().applyCurrentDefaults(signals);
        }
        if (signals.length > 0) {
            // Timestamps are microseconds (they are divided by 1000 for milliseconds below), so 30
            // seconds becomes 30,000,000.
            long rangeNanos = durationSeconds * 1000000L;
            start = Long.MAX_VALUE;
            end = 0;
            boolean hasData = false;
            for (int i = 0; i < signals.length; i++) {
                Sensor chan = signals[i];
                if (chan.isEnabled()) {
                    long signalStart = chan.getStartTime();
                    long signalEnd = chan.getEndTime();
                    if (signalStart < start)
                        start = signalStart;
                    if (signalEnd > end)
                        end = signalEnd;
                    hasData = true;
                }
            }
            if (!hasData) return;

            GregorianCalendar startTime = new GregorianCalendar();
            GregorianCalendar endTime = new GregorianCalendar();
            startTime.setTimeInMillis(start / 1000);
            endTime.setTimeInMillis(end / 1000);

            // scrollMode is a final HalfSwipe, so that branch is the one that runs.
            switch (scrollMode) {
                case FillScreen:
                    start = Math.max(end - rangeNanos, start);
                    end = start + rangeNanos;
                    break;
                case HalfSwipe:
                    // align the visible range to half-range steps
                    long halfRange = rangeNanos / 2;
                    // Take the later of one window before the last sample and half a window before
                    // the first, snap down to a half-window multiple, then step up one half. With
                    // 30 s, start 100,000,000 and end 200,000,000: 170,000,000 minus its remainder
                    // 5,000,000 plus 15,000,000 gives 180,000,000, so the window ends at
                    // 210,000,000 with the newest sample in its second half.
                    long alignedStart = Math.max(end - rangeNanos, start - halfRange);
                    alignedStart = alignedStart - (alignedStart % halfRange) + halfRange;
                    start = alignedStart;
                    end = start + rangeNanos;
                    break;
                default:
                    break;
            }
        } else end = 0;

        // needsRefresh defers the row rebuild for the new array to refreshViews.
        if (signalsChanged) {
            signalAdapter.replaceSignals(signals);
            this.signals = signals;
            needsRefresh = true;
        }

        // updateRange reaches only attached rows, and it stores the range for rows that getView
        // creates later.
        this.signalAdapter.updateRange(this.traceList, start, end);
        this.xAxis.setRange(start, end);
        this.eventOverlay.setData(start, end, this.dataSource.getRecords());
    }

    public enum ScrollMode {
        HalfSwipe,
        FillScreen;
    }

    /**
     * Every constructor calls this; the initialized flag keeps a second call from adding the
     * children twice.
     */
    public final void initViews(Context context) {
        if (initialized)
            return;
        initialized=true;
        this.context = context;
        xAxis = new XAxisView(context);
        xAxis.setId(R.id.traces_xaxis_layout);
        signalAdapter = new SignalAdapter(context);
        traceList = new ZoomableCellListView(context);
        traceList.setId(R.id.traces_trace_layout);
        traceList.setDividerHeight(0);
        traceList.setAdapter(signalAdapter);
        eventOverlay = new EventOverlayView(context);
        dataSource = ManagerHolder.getInstance();
        RelativeLayout.LayoutParams xaxisParams = new LayoutParams(-1, -2);
        RelativeLayout.LayoutParams traceParams = new LayoutParams(-1, -2);
        RelativeLayout.LayoutParams overlayParams = new LayoutParams(-1, -1);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Rule 12 with -1 is ALIGN_PARENT_BOTTOM,
        // which pins the axis, and rule 2 is ABOVE, which stacks the list over the axis by the id
        // set earlier.
        xaxisParams.addRule(12, -1);
        traceParams.addRule(2, this.xAxis.getId());
        addView(traceList, traceParams);
        addView(xAxis, xaxisParams);
        // Added last so it draws over both the list and the axis.
        addView(eventOverlay, overlayParams);
        // Runs only in the layout editor preview: two demo channels with fixed ranges and a
        // 30-second window.
        if (this.isInEditMode()) {
            SignalType type1 = new SignalType("DEM", "Demo1");
            SignalType type2 = new SignalType("DEM", "Demo2");
            ChannelInfo info1 = new ChannelInfo(1, 100, Sensor.Polarity.Unipolar, "mV", "DEM1", "DemoSignal1", type1, -1024.0, 1024.0);
            ChannelInfo info2 = new ChannelInfo(2, 100, Sensor.Polarity.Unipolar, "mV", "DEM2", "DemoSignal2", type2, (double)-2.0, 2.0);
            DataSourceAdapter chan1 = new DataSourceAdapter(info1);
            DataSourceAdapter chan2 = new DataSourceAdapter(info2);
            ScalingProviders.getInstance().setChannelRange(1, -1000.0, 1000.0);
            ScalingProviders.getInstance().setChannelRange(2, 1.1, 1.8);
            this.applySignals(new Sensor[]{chan1, chan2}, 30, false, false);
        }
    }

    public TraceContainer(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initViews(context);
    }

    public TraceContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public TraceContainer(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Rows are rebound only after applySignals has swapped the signals; otherwise the visible
     * rows, the axis and the overlay are just invalidated.
     */
    public void refreshViews() {
        if (needsRefresh) {
            needsRefresh = false;
            signalAdapter.notifyDataSetChanged();
        }

        signalAdapter.invalidateChildren(traceList);
        xAxis.invalidate();
        eventOverlay.invalidate();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Each invalidate of the container also makes the list rebind its rows.
        signalAdapter.notifyDataSetChanged();
    }

    public static class SignalAdapter extends BaseAdapter {
        public long rangeStart = 0L;
        public long rangeEnd = 0L;
        public final Context context;
        public final ArrayList<Sensor> signals = new ArrayList<Sensor>();

        public SignalAdapter(Context context) {
            this.context = context;
        }

        public void invalidateChildren(ListView listView) {
            int count = listView.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = listView.getChildAt(i);
                if (child!=null)
                    child.invalidate();
            }
        }

        public void replaceSignals(Sensor[] signals) {
            this.signals.clear();
            Collections.addAll(this.signals, signals);
        }

        public void updateRange(ListView v, long rangeStart, long rangeEnd) {
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            int childCount = v.getChildCount();
            for (int i = 0; i < childCount; i++) {
                // The cast holds because getView only produces SingleTraceView rows.
                SingleTraceView child = (SingleTraceView) v.getChildAt(i);
                if (child != null)
                    child.setTimeRange(rangeStart, rangeEnd);
            }
        }

        @Override
        public int getCount() {
            return signals.size();
        }

        @Override
        public Object getItem(int location) {
            return signals.get(location);
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the signal's getCount, not from its position.
            Sensor cantView = (Sensor) getItem(position);
            return cantView.getCount();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled row when one is offered; either way the row gets this position's
            // signal and the stored range.
            SingleTraceView cantTraceView = (SingleTraceView) view;
            if (view == null)
                cantTraceView = new SingleTraceView(context);
            Sensor signal = (Sensor) getItem(position);
            cantTraceView.setSignal(signal);
            cantTraceView.setTimeRange(rangeStart, rangeEnd);
            return cantTraceView;
        }
    }

    public SignalAdapter signalAdapter;
    public EventOverlayView eventOverlay;
    public ZoomableCellListView traceList = null;
    public XAxisView xAxis = null;
    public final ScrollMode scrollMode = ScrollMode.HalfSwipe;
    public PacketDispatcher dataSource;
    public boolean initialized = false;
    public Sensor[] signals = null;
    /**
     * Set when applySignals swaps the signal array, and cleared once refreshViews rebuilds the
     * rows.
     */
    public boolean needsRefresh = false;
    public Random random = new Random();
    public static final int[] zoomOptionsSeconds = new int[]{10, 30, 60, 120};
    public Context context = null;

    /**
     * traceList exists once any constructor has run initViews.
     */
    public void setOnCellDoubleTapListener(ZoomableCellListView.OnCellDoubleTapListener listener) {
        traceList.setOnCellDoubleTabListener(listener);
    }


}
