package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *     A basic adapter that works with RadioItem and a list view.
 *     Each item layout must contain a title TextView, a subtitle TextView and a RadioButton with unique ids.
 *     Every item tag must be unique.
 */
public class RadioItemAdapter extends BaseAdapter {

    public final int layoutResId; // resource id of the layout of a single item
    public final int checkViewId; // resource id of the radio button, each item contains one
    /**
     * -1 means no row is selected; getView checks only the button whose row equals this position.
     */
    public int selectedPosition;
    public final int titleViewId;
    public final int subTitleViewId;
    public ArrayList<RadioItem> items;
    public Map<String, RadioItem> itemMap;
    public LayoutInflater inflater;
    /**
     * Guards items in addItems and getPosition; itemMap, getCount and getItem are read without it.
     */
    public final Object lock = new Object() {
    };

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int position);
    }

    public final OnSelectionChangedListener listener;

    public static class RadioItem {

        public RadioItem(String text, String subText, String tag) {
            this.text = text;
            this.subText = subText;
            this.tag = tag;
            // The fields are already assigned when this throws. Only text and subText are checked,
            // so tag may be null.
            if (text == null || subText == null) {
                throw new NullPointerException("Neither text, subText nor tag can be null, use empty strings instead");
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String text;
        public String subText; // can be left empty if not used
        public String tag; // identifies the item whose radio button raised an event
        public boolean enabled = true;
    }

    public RadioItemAdapter(Context context, int layoutResId, int titleViewId, int subTitleViewId, int checkViewId,
                            OnSelectionChangedListener listener) {
        this.selectedPosition = -1;
        this.listener = listener;
        this.layoutResId = layoutResId;
        this.titleViewId = titleViewId;
        this.subTitleViewId = subTitleViewId;
        this.checkViewId = checkViewId;
        this.itemMap = new HashMap();
        this.items = new ArrayList();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItems(ArrayList<RadioItem> itemsToAdd) {
        synchronized (lock) {
            // Items enter the list before their tags are checked. On a duplicate tag, including
            // one repeated inside itemsToAdd, the exception leaves all new items in the list, the
            // map holding only those before the duplicate, and no change notification.
            this.items.addAll(itemsToAdd);
        }
        for (int i = 0; i < itemsToAdd.size(); i++) {
            String tag = itemsToAdd.get(i).tag;
            if (itemMap.containsKey(tag)) {
                throw new RuntimeException(String.format("Found duplicate tag %s where every tag should be unique", tag));
            }
            itemMap.put(tag, itemsToAdd.get(i));
        }
        notifyDataSetChanged();
    }

    public RadioItem findItem(String tag) {
        return itemMap.get(tag);

    }

    public int getPosition(String tag) {
        RadioItem item = findItem(tag);
        synchronized (lock) {
            for (int i = 0; i < items.size(); i++) {
                // Identity comparison. An unknown tag gives a null item that matches nothing, so
                // -1 is returned.
                if (items.get(i) == item) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {


            // The tag set in getView maps the button back to its item, because recycled row views
            // move between positions.
            String tag = (String) compoundButton.getTag();
            int position = getPosition(tag);
            setSelectedPosition(position);

            if (listener != null) {
                listener.onSelectionChanged(position);
            }
        }
    };
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            Logger.debug("listItemClickListener");
            // Row clicks use the list position directly, without the tag lookup.
            setSelectedPosition(pos);
            if (listener != null) {
                listener.onSelectionChanged(pos);
            }
        }
    };

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getViewTypeCount() {
        // One layout serves all rows, so any recycled view can be rebound to any position.
        return 1;
    }

    @Override
    public int getItemViewType(int pos) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {

        RadioItem item = (RadioItem) getItem(position);

        if (view == null) {
            view = inflater.inflate(layoutResId, parent, false);
        }

        TextView titleView = (TextView) view.findViewById(titleViewId);
        TextView subTitleView = (TextView) view.findViewById(subTitleViewId);
        RadioButton checkView = (RadioButton) view.findViewById(checkViewId);

        titleView.setText(item.text);

        subTitleView.setText(item.subText);
        // INVISIBLE rather than GONE keeps the row height the same whether or not a subtitle is
        // shown.
        subTitleView.setVisibility(TextUtils.isEmpty(item.subText) ? View.INVISIBLE : View.VISIBLE);

        // the listener would also fire when we set the checked state while drawing,
        // so we set the listener to null, set the checked state, then re-add it
        checkView.setOnCheckedChangeListener(null);
        checkView.setChecked(position == selectedPosition ? true : false);
        checkView.setOnCheckedChangeListener(checkedListener);
        checkView.setTag(item.tag);

        return view;
    }


    @Override
    public boolean isEnabled(int position) {
        // ListView does not treat disabled rows as clickable, so itemClickListener is not called
        // for them.
        return ((RadioItem) getItem(position)).isEnabled();
    }
}
