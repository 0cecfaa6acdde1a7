/*
 * Shows live signal traces with a time-span spinner and a checkable signal picker. Two Handler
 * tasks run while the fragment is resumed. SignalSyncTask polls the shared CommandHandler every
 * 500 ms and rebuilds the picker when the signal list changes. FrameRefreshTask pushes the checked
 * signals, the chosen span and any pending fit request to the TraceContainer every 75 ms. Checked
 * states are keyed by each sensor's getCount() value; they survive recreation through the
 * "checked_items" bundle entry and are applied on the first list change after restore.
 */
package unnamed;

import android.content.Context;
import androidx.core.content.ContextCompat;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.talrorex.mobile.activities.A1SessionActivity;
import com.talrorex.mobile.us.R;
import com.talrorex.mobile.views.SingleTraceView;
import com.talrorex.mobile.views.TraceContainer;
import com.talrorex.mobile.views.ZoomableCellListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SignalTraceFragment extends ConnectDeviceFragment implements A1SessionActivity.KeepAliveListener
{
    public SignalTraceFragment()
    {
        this.timeSpinner = null;
        this.signalSpinner = null;
        this.traceView = null;

        this.btnAutofit = null;
        this.btnDefaultfit = null;

        this.autoCheckNewSignals = false;
        // Starting with empty arrays means the first non-empty signal list always counts as a
        // change in SignalSyncTask.
        this.visibleSignals = new Sensor[0];
        this.allSignals = new Sensor[0];

        this.appContext = null;
        this.handler = null;
        this.signalAdapter = null;
        this.timeAdapter = null;
        this.autofitRequested = false;
        this.defaultfitRequested = false;

        this.showAllSignals = false;

        this.pendingCheckedItems = null;

        this.lastTimeIndex = -1;

        // Despite its name, timeIndex holds a value taken from zoomOptionsSeconds, not a position.
        // It starts at the entry for position 1, which matches setSelection(1) in onViewCreated.
        this.timeIndex = TraceContainer.zoomOptionsSeconds[1];

        this.cellTapListener = new ZoomableCellListView.OnCellDoubleTapListener()
        {
            @Override
            public void onCellDoubleTap( View v )
            {
                if ( v instanceof SingleTraceView )
                {
                    SingleTraceView traceView = (SingleTraceView) v;

                    // The view's signal id is matched against the shared handler's signals; a
                    // double tap on a signal it cannot find does nothing.
                    Sensor channel = SignalRepositoryHolder.getInstance().findSignal( traceView.getSignalId() );

                    if ( channel != null )
                    {
                        SignalDialogFragment dlg =
                            SignalDialogFragment.newInstance( channel.getCount() );
                        dlg.show( getActivity().getSupportFragmentManager(), "dialog_adjust_signal_settings" );
                    }
                }
            }
        };

        this.adapterListener = new CheckableGroupAdapter.OnChangeListener()
        {
            @Override public void onItemsChanged()
            {
                refreshVisibleSignals();
            }
        };

        this.timeSelectedListener = new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
            {
                // Stores the seconds value for the chosen spinner position; FrameRefreshTask reads
                // it on its next run.
                timeIndex = TraceContainer.zoomOptionsSeconds[position];
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent )
            {
            }
        };

        this.clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Each button only sets a one-shot flag; FrameRefreshTask passes the flag to the
                // trace view once and then clears it.
                if ( v == btnAutofit )
                {
                    autofitRequested = true;
                    Toast.makeText( appContext, R.string.trace_action_autofit, Toast.LENGTH_SHORT )
                        .show();
                }
                else if ( v == btnDefaultfit )
                {
                    defaultfitRequested = true;
                    Toast.makeText( appContext, R.string.trace_action_defaultfit,
                                    Toast.LENGTH_SHORT ).show();
                }
            }
        };
    }

    public Spinner timeSpinner;
    public Spinner signalSpinner;

    public TraceContainer traceView;

    public ImageButton btnAutofit;
    public ImageButton btnDefaultfit;

    public boolean showAllSignals;

    public boolean autoCheckNewSignals;

    /**
     * Holds the subset of allSignals whose picker items are checked. It is replaced, not modified,
     * by filterVisibleSignals.
     */
    public Sensor[] visibleSignals;
    public Sensor[] allSignals;

    public Context appContext;
    public Handler handler;

    public CheckableGroupAdapter signalAdapter;
    public MultiFieldArrayAdapter<String> timeAdapter;

    public boolean autofitRequested;
    public boolean defaultfitRequested;

    public final ZoomableCellListView.OnCellDoubleTapListener cellTapListener;
    public final CheckableGroupAdapter.OnChangeListener adapterListener;

    public final AdapterView.OnItemSelectedListener timeSelectedListener;

    public final View.OnClickListener clickListener;

    /**
     * Non-null only between a restore in onCreate and the first signal-list change that applies
     * it.
     */
    public SparseBooleanArray pendingCheckedItems;

    /**
     * Starts at -1 so the first refresh always formats the duration labels.
     */
    public int lastTimeIndex;

    public int timeIndex;

    /**
     * Passing true requests the unfiltered list; the choice comes from the
     * "debug_display_all_signals" preference.
     */
    public static Sensor[] loadSignals( CommandHandler sigManager, boolean allSignals )
    {
        return sigManager.getSignalsFiltered( allSignals );
    }

    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate( Bundle outState )
    {
        super.onCreate( outState );

        // The Handler is bound to the looper of the thread running onCreate; both periodic tasks
        // run there.
        handler = new Handler();

        ScalingProviders.getInstance().loadSettingsDefaults( appContext );

        timeAdapter = TraceContainer.createZoomAdapter( appContext );
        signalAdapter = new CheckableGroupAdapter( appContext,
                                                   R.layout.signalpicker_imageheading,
                                                   R.id.signalpicker_imageheading_imagelabel,
                                                   ContextCompat.getDrawable( appContext,
                                                            R.drawable.spinnericon_visiblesignals ),
                                                   R.layout.signalpicker_groupheading,
                                                   R.id.signalpicker_groupheading_check,
                                                   R.layout.signalpicker_item,
                                                   R.id.signalpicker_item_check, adapterListener );

        // Rebuilds the checked keys saved by onSaveInstanceState. They cannot go straight to the
        // adapter because it has no items until the first sync.
        if ( outState != null && outState.getIntArray( "checked_items" ) != null )
        {
            pendingCheckedItems = new SparseBooleanArray();

            int[] items = outState.getIntArray( "checked_items" );

            if ( items != null )
            {
                for ( int item : items )
                {
                    pendingCheckedItems.put( item, true );
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // just keep a sync going
        handler.post( new SignalSyncTask() );

        // keep things moving
        handler.postDelayed( new FrameRefreshTask(), 75 );

        SharedPreferences sharedPref = appContext.getSharedPreferences( "settings", Context.MODE_PRIVATE );

        showAllSignals = sharedPref.getBoolean( "debug_display_all_signals", false );

        // The fragment turns keep-screen-on on when it resumes.
        onKeepAliveChanged( true );
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // Saves only the keys whose value is true, as a plain int array; for example, {3: true, 5:
        // false, 7: true} is stored as [3, 7].
        if ( signalAdapter != null )
        {
            SparseBooleanArray boolArray = signalAdapter.copyCheckedStates();
            List<Integer> checkedItems = new ArrayList<>();

            for ( int j = 0 ; j < boolArray.size() ; ++j )
            {
                if ( boolArray.valueAt( j ) )
                    checkedItems.add( boolArray.keyAt( j ) );
            }

            int[] items = new int[ checkedItems.size() ];
            for ( int j = 0 ; j < items.length ; j++ )
            {
                items[ j ] = checkedItems.get( j );
            }

            outState.putIntArray( "checked_items", items );
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The double-tap listener is attached only between onStart and onStop, so taps while
        // stopped open no dialog.
        traceView.setOnCellDoubleTapListener( cellTapListener );
    }

    @Override
    public void onStop()
    {
        super.onStop();

        traceView.setOnCellDoubleTapListener( null );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        // A subclass must assign all five view fields, for example from its inflated layout,
        // before this runs; otherwise the fragment fails here.
        if ( timeSpinner == null || signalSpinner == null || traceView == null ||
             btnAutofit == null || btnDefaultfit == null )
        {
            throw new RuntimeException(
                "timeSpinner, signalSpinner, signalView, btnDefaultfit and btnAutofit "
                + "should be assigned" );
        }

        timeSpinner.setBackgroundColor( ContextCompat.getColor( appContext,
                                                                 R.color.transparent ) );
        timeSpinner.setAdapter( timeAdapter );
        timeSpinner.setSelection( 1 );

        timeSpinner.setOnItemSelectedListener( timeSelectedListener );

        signalSpinner.setAdapter( signalAdapter );
        signalSpinner.setBackgroundColor( ContextCompat.getColor( appContext,
                                                                    R.color.transparent ) );

        btnAutofit.setOnClickListener( clickListener );
        btnDefaultfit.setOnClickListener( clickListener );
    }

    @Override
    public void onKeepAliveChanged( boolean enable )
    {
        if ( traceView != null )
        {
            // The screen stays on only when keep-alive is requested and the fragment is visible.
            traceView.setKeepScreenOn( enable && isVisible() );
        }
    }

    /**
     * Replaces all adapter check states with the given keys, each set to true.
     */
    public void restoreCheckedItems( int[] items )
    {
        SparseBooleanArray itemChecked = new SparseBooleanArray();
        for ( int item : items )
        {
            itemChecked.put( item, true );
        }

        signalAdapter.setCheckedStates( itemChecked );
    }

    public class SignalSyncTask implements Runnable
    {
        @Override
        public void run()
        {
            // grab a new list of available signals
            if ( isResumed() )
            {
                // Reading showAllSignals on every poll means a changed preference takes effect at
                // the next resume.
                Sensor[] signals = loadSignals( SignalRepositoryHolder.getInstance(), showAllSignals );

                // Arrays.equals compares element by element, so both a reordered list and a
                // changed sensor count as a change.
                if ( !Arrays.equals( signals, allSignals ) )
                {
                    // Default scaling is applied only when the list changes, before the picker is
                    // rebuilt.
                    ScalingProviders.getInstance().applyMissingDefaults( signals );

                    // apply the new signal list

                    SparseBooleanArray checked = signalAdapter.copyCheckedStates();

                    // Restored states take precedence over auto-checking, and they are used
                    // exactly once.
                    if ( pendingCheckedItems != null )
                    {
                        // use the checked states restored from the saved instance state, once
                        checked = pendingCheckedItems;

                        pendingCheckedItems = null;
                    }
                    else if ( autoCheckNewSignals )
                    {
                        // Sensors absent from the previous list are checked in addition to the
                        // current check states; removed sensors keep their keys.
                        Set<Sensor> old = new HashSet<>( Arrays.asList( allSignals ) );
                        Set<Sensor> current = new HashSet<>( Arrays.asList( signals ) );

                        for ( Sensor channel : current )
                        {
                            if ( !old.contains( channel ) )
                            {
                                checked.put( channel.getCount(), true );
                            }
                        }

                        Logger.debug( "Adding new signals, %d checked", checked.size() );
                    }

                    allSignals = signals;

                    buildSignalList( signals, checked );
                    filterVisibleSignals( signals );
                }

                // Rescheduling happens only inside the isResumed() branch, so a poll that runs
                // after pause ends the cycle.
                handler.postDelayed( this, 500 );
            }
        }
    }

    public class FrameRefreshTask implements Runnable
    {
        @Override
        public void run()
        {
            // Copied into a local so one run uses a single array even if filterVisibleSignals
            // replaces the field meanwhile.
            Sensor[] signals = visibleSignals;

            if ( signals != null )
            {
                traceView.applySignals( signals, timeIndex,
                                        autofitRequested,
                                        defaultfitRequested );

                // The fit flags are cleared right after being passed on, so one button tap affects
                // one refresh.
                autofitRequested = false;
                defaultfitRequested = false;

                // The duration labels are reformatted only when the chosen span changes.
                if ( lastTimeIndex != timeIndex )
                {
                    timeAdapter.setTextValues( TraceContainer.formatDurationParts( appContext, timeIndex ) );
                    lastTimeIndex = timeIndex;
                }
            }

            // Views redraw only while the fragment is visible, but the task keeps rescheduling for
            // as long as it is resumed.
            if ( isResumed() )
            {
                if ( isVisible() )
                {
                    traceView.refreshViews();
                }

                // just keep things moving for a while longer
                handler.postDelayed( this, 75 );
            }
        }
    }

    private void refreshVisibleSignals()
    {
        filterVisibleSignals( allSignals );
    }

    /**
     * Keeps, in input order, each sensor whose getCount() key is checked; unchecked and unknown
     * keys are left out.
     */
    public final void filterVisibleSignals( Sensor[] signals )
    {
        SparseBooleanArray checked = signalAdapter.copyCheckedStates();

        ArrayList<Sensor> visible = new ArrayList<>();

        for ( Sensor channel : signals )
        {
            if ( checked.get( channel.getCount() ) )
            {
                visible.add( channel );
            }
        }

        visibleSignals = visible.toArray( new Sensor[ 0 ] );
    }

    /**
     * Builds a two-level picker list: one parent item per main signal type, created the first time
     * that type appears, followed by a child item for each sensor. Parent tags end in "**parent"
     * and child tags in "**child", so the two kinds never collide.
     */
    public final void buildSignalList( Sensor[] signals, SparseBooleanArray checkedItems )
    {
        Set<String> added = new HashSet<>();
        ArrayList<CheckableGroupAdapter.Item> orderedList = new ArrayList<>();
        Map<String, CheckableGroupAdapter.Item> items = new HashMap<>();

        for ( Sensor source : signals )
        {
            SignalType type = source.getRange();

            // The child tag depends only on the signal type, so a second sensor of the same
            // SignalType gets the same tag and is logged and left out below.
            String typeGroup = String.format( "%s**parent", type.getMainType() );
            String typeText = String.format( "%s**child", type.toString() );

            CheckableGroupAdapter.Item typeItem = items.get( typeGroup );

            if ( typeItem == null )
            {
                String typeDescription = SignalType.getDisplayName( appContext,
                                                                    type.getMainType() );
                typeItem = new CheckableGroupAdapter.Item( typeDescription, typeGroup, null, true, - 1 );

                if ( !added.contains( typeItem.tag ) )
                {
                    items.put( typeGroup, typeItem );

                    orderedList.add( typeItem );

                    added.add( typeItem.tag );
                }
                else
                {
                    Logger.warn( "Tried to add duplicate signal type %s to dropdown list, ignoring",
                                          typeItem.tag );
                }
            }

            CheckableGroupAdapter.Item channelItem = new CheckableGroupAdapter.Item( source.getLabel(), typeText,
                                                                                     typeItem,
                                                                                     true, source.getCount() );

            if ( !added.contains( channelItem.tag ) )
            {
                orderedList.add( channelItem );

                added.add( channelItem.tag );
            }
            else
            {
                Logger.warn( "Tried to add duplicate signal type %s to dropdown list, ignoring",
                                      channelItem.tag );
            }
        }

        // Items are replaced before the check states are applied, so the states refer to the new
        // items.
        signalAdapter.replaceItems( orderedList );

        signalAdapter.setCheckedStates( checkedItems );
    }
}
