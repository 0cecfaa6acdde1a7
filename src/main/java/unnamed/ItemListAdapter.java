/*
 * Backs list and spinner views with ListItem entries, kept both in display order and indexed by
 * tag. addItems and replaceItems change the two collections under lock and then notify observers.
 * getView and getDropDownView fill the row and drop-down layouts given to the constructor with
 * each item's text and optional icon, reusing convertView when one is passed.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ItemListAdapter extends BaseAdapter {

    /**
     * Guards only the writes in addItems and replaceItems; getCount, getItem and getItemByTag read
     * without it.
     */
    public final Object lock = new Object() {
    };
    public ArrayList<ListItem> items;
    /**
     * Holds one entry per tag; a later item with the same tag replaces the earlier one here, while
     * both stay in items.
     */
    public Map<String, ListItem> itemsByTag;
    public LayoutInflater inflater = null;
    public final int dropDownLayoutRes;
    public final int dropDownTextId;
    public final int itemLayoutRes;
    public final int itemTextId;
    public final int dropDownIconId;
    public final int itemIconId;


    /**
     * The three drop-down ids are used by getDropDownView and the three row ids by getView.
     */
    public ItemListAdapter(Context context, int dropDownLayout, int dropDownTextId, int dropDownIcon, int layout, int textId, int imageId) {
        this.dropDownLayoutRes = dropDownLayout;
        this.dropDownTextId = dropDownTextId;
        this.dropDownIconId = dropDownIcon;
        this.itemLayoutRes = layout;
        this.itemTextId = textId;
        this.itemIconId = imageId;

        this.itemsByTag = new HashMap<String, ListItem>();

        this.items = new ArrayList<ListItem>();

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static class ListItem {

        public String text;
        public String tag;
        /**
         * -1, or any negative value, means no icon.
         */
        public int iconRes = -1;

        public ListItem(String text, String tag, int icon) {
            super();
            this.text = text;
            this.tag = tag;
            this.iconRes = icon;

            // Checked after assignment, so a null text or tag throws and no item is returned; the
            // icon is not checked.
            if (this.text == null || this.tag == null) {
                throw new NullPointerException("Neither text, subText nor tag can be null, use empty strings instead");
            }
        }

    }

    public void addItems(ArrayList<ListItem> itemsToAdd) {
        synchronized (this.lock) {
            this.items.addAll(itemsToAdd);

            for (int i = 0; i < itemsToAdd.size(); i++) {
                this.itemsByTag.put(itemsToAdd.get(i).tag, itemsToAdd.get(i));
            }
        }

        // Observers are notified after the lock is released.
        this.notifyDataSetChanged();
    }

    public ListItem getItemByTag(String tag) {
        return itemsByTag.get(tag);
    }

    public void replaceItems(ArrayList<ListItem> newItems) {
        synchronized (this.lock) {
            // Clearing does not notify; the single notification comes from addItems.
            items.clear();
            itemsByTag.clear();
        }

        addItems(newItems);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final ListItem item = (ListItem) getItem(position);

        // A recycled view is reused as is; a new one is inflated only when none is passed.
        if (convertView == null) {
            convertView = inflater.inflate(dropDownLayoutRes, parent, false);
        }

        // A layout without the text or icon view is allowed; that part is then left untouched.
        TextView tv = (TextView) convertView.findViewById(dropDownTextId);

        if (tv != null) {
            tv.setText(item.text);
        }

        ImageView iv = (ImageView) convertView.findViewById(dropDownIconId);

        if (iv != null) {
            if (item.iconRes > -1) {
                iv.setImageResource(item.iconRes);
                iv.setVisibility(ImageView.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, and it also hides a recycled
                // view's old icon.
                iv.setVisibility(ImageView.INVISIBLE);
            }
        }

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are replaced.
        return position;
    }

    /**
     * One view type, matching getViewTypeCount, so any recycled row fits any position.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ListItem item = (ListItem) getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(itemLayoutRes, parent, false);
        }

        final TextView tv = (TextView) convertView.findViewById(itemTextId);

        if (tv != null) {
            tv.setText(item.text);
        }

        final ImageView icon = (ImageView) convertView.findViewById(itemIconId);

        if (icon != null) {
            if (item.iconRes > -1) {
                icon.setImageResource(item.iconRes);
                icon.setVisibility(ImageView.VISIBLE);
            } else {
                icon.setVisibility(ImageView.INVISIBLE);
            }
        }

        return convertView;
    }

    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Are all items in this ListAdapter enabled? If yes it means all items are
     * selectable and clickable.
     */
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Returns true if the item at the specified position is not a separator. (A
     * separator is a non-selectable, non-clickable item).
     */
    public boolean isEnabled(int position) {
        return true;
    }
}
