/*
 * Backs a spinner-style list of checkable items grouped under headers. The closed view shows fixed
 * content, and each drop-down row is either a header (an Item with no parent) or a child row.
 * Every change path (clicks, addItems, setCheckedStates, replaceItems) first writes checkedStates,
 * keyed by Item.id. syncCheckedState then copies those flags into each Item.checked and derives
 * header flags from their children, after which the list is redrawn and the OnChangeListener is
 * told. Row views find their Item again through itemsByTag, so tags must be unique.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrorex.mobile.us.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CheckableGroupAdapter extends BaseAdapter {
    public final int itemLayoutId;
    public final int itemTextViewId;
    public final Object itemContent;
    public final int headerLayoutId;
    public final int headerTextViewId;
    public final int itemRowLayoutId;
    public final int itemRowTextViewId;
    public final LayoutInflater inflater;

    /**
     * Display order of headers and children together; positions given to getItem and
     * getDropDownView index into this list.
     */
    public final CopyOnWriteArrayList<Item> items = new CopyOnWriteArrayList<>();
    public final ConcurrentHashMap<String, Item> itemsByTag = new ConcurrentHashMap<>();
    public final OnChangeListener changeListener;

    /**
     * An id missing from this array reads as unchecked, and items that share an id share one flag.
     */
    public SparseBooleanArray checkedStates = new SparseBooleanArray();

    public CheckableGroupAdapter(Context context,
                                 int itemLayoutId,
                                 int itemTextViewId,
                                 Object itemContent,
                                 int headerLayoutId,
                                 int headerTextViewId,
                                 int itemRowLayoutId,
                                 int itemRowTextViewId,
                                 OnChangeListener onChangeListener) {
        this.itemLayoutId = itemLayoutId;
        this.itemTextViewId = itemTextViewId;
        this.itemContent = itemContent;
        this.headerLayoutId = headerLayoutId;
        this.headerTextViewId = headerTextViewId;
        this.itemRowLayoutId = itemRowLayoutId;
        this.itemRowTextViewId = itemRowTextViewId;
        this.changeListener = onChangeListener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Sets every direct child to the header's toggled flag, so a partly checked group (shown
     * unchecked) becomes fully checked on one click. syncCheckedState then recomputes the header
     * from the children it just set, and it has to run before notifyDataSetChanged so the redrawn
     * rows show the new flags.
     */
    private void onHeaderClicked(View view) {
        CheckedTextView checkedTextView = (CheckedTextView) view;
        String tagText = (String) view.getTag(R.id.spinner_type_tag);
        Item item = findItemByTag(tagText);
        item.checked = !item.checked;

        for (Item child: childrenOf(item)) {
            this.checkedStates.put(child.id, item.checked);
        }

        syncCheckedState();
        notifyDataSetChanged();
        notifyChangeListener();
    }

    /**
     * Stores the child's toggled flag under its id, then re-derives its header through
     * syncCheckedState.
     */
    private void onItemClicked(View view) {
        CheckedTextView checkedTextView = (CheckedTextView) view;
        String tagText = (String) view.getTag(R.id.spinner_type_tag);
        Item item = findItemByTag(tagText);
        item.checked = !item.checked;

        this.checkedStates.put(item.id, item.checked);
        syncCheckedState();
        notifyDataSetChanged();
        notifyChangeListener();
    }

    /**
     * A tag already present, whether from an earlier call or earlier in the same list, throws. The
     * checked value each Item was built with is overwritten by syncCheckedState from
     * checkedStates.
     */
    public final void addItems(ArrayList<Item> items) {
        this.items.addAll(items);
        for (Item item : items) {
            String tag = item.tag;
            if (this.itemsByTag.containsKey(tag)) {
                throw new RuntimeException(String.format("Found duplicate tag %s where every tag should be unique", tag));
            }
            this.itemsByTag.put(tag, item);
        }
        syncCheckedState();
        notifyDataSetChanged();
        notifyChangeListener();
    }

    /**
     * Compares parent by reference while scanning the whole list, so it returns only direct
     * children of that exact Item object, in list order.
     */
    public final Item[] childrenOf(Item item) {
        ArrayList<Item> children = new ArrayList<>();
        for (Item nextItem: this.items) {
            if (nextItem.parent == item) {
                children.add(nextItem);
            }
        }
        return children.toArray(new Item[0]);
    }

    /**
     * The clone gives callers a snapshot that later clicks do not alter.
     */
    public SparseBooleanArray copyCheckedStates() {
        return this.checkedStates.clone();
    }

    public int viewTypeOf(int position) {
        return items.get(position).parent == null ? 0 : 1;
    }

    public Item findItemByTag(String tag) {
        return this.itemsByTag.get(tag);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * getViewTypeCount reports a single type, so a recycled view may have either layout. Each
     * returned view is tagged with its type string, and a view whose tag differs is discarded and
     * inflated again instead of being reused.
     */
    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        Item item = (Item) getItem(i);
        int type = viewTypeOf(i);

        if (view != null) {
            // If tag isn't set then this likely isn't a view generated from this adapter
            // and can't be recycled
            if (!String.valueOf(type).equals(view.getTag())) {
                view = null;
            }
        }

        if (view == null) {
            int id = type == 0 ? headerLayoutId : itemRowLayoutId;
            view = inflater.inflate(id, viewGroup, false);
        }

        // Both branches put the label, the check mark and the item tag on the inner
        // CheckedTextView. The tag stored under spinner_type_tag is what the click handlers use to
        // look the Item up.
        if (type == 0) {
            CheckedTextView v = view.findViewById(headerTextViewId);
            v.setText(item.label);
            v.setTag(R.id.spinner_type_tag, item.tag);
            v.setChecked(item.checked);
            v.setOnClickListener(this::onHeaderClicked);
        }
        else if (type == 1) {
            CheckedTextView v = view.findViewById(itemRowTextViewId);
            v.setText(item.label);
            v.setChecked(item.checked);
            v.setTag(R.id.spinner_type_tag, item.tag);
            v.setOnClickListener(this::onItemClicked);
        }

        // Records "0" or "1" for the recycling check above; getView tags its views "-1", so those
        // never match.
        view.setTag(String.valueOf(type));
        return view;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * The closed-state view is inflated once and never rebound. It shows itemContent as text when
     * the target is a TextView or as a drawable when it is an ImageView, whatever the position or
     * checked flags.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(itemLayoutId, viewGroup, false);
            view.setTag("-1");
            View v = view.findViewById(itemTextViewId);
            if (v instanceof TextView) {
                ((TextView) v).setText((String) itemContent);
            }
            else if (v instanceof  ImageView) {
                ( (ImageView) v ).setImageDrawable((Drawable) itemContent);
            }
        }
        return view;
    }

    public final void notifyChangeListener() {
        if (this.changeListener != null) {
            this.changeListener.onItemsChanged();
        }
    }

    /**
     * Keeps the given array itself, so later clicks and replaceItems write into the caller's
     * object; copyCheckedStates hands out a snapshot.
     */
    public void setCheckedStates(SparseBooleanArray checkedStates) {
        this.checkedStates = checkedStates;
        syncCheckedState();
        notifyDataSetChanged();
        notifyChangeListener();
    }

    /**
     * Clearing checkedStates before addItems means every new item starts unchecked.
     */
    public void replaceItems(ArrayList<Item> items) {
        this.items.clear();
        this.itemsByTag.clear();
        this.checkedStates.clear();

        this.addItems(items);
    }

    /**
     * Children take their flag straight from checkedStates. A header with no children always ends
     * up checked, and a header with one checked and one unchecked child ends up unchecked.
     * childrenOf scans the whole list for each header, so the cost grows with headers times items.
     */
    public final void syncCheckedState() {
        // A parent is checked only when all of its children are checked
        for (Item item : this.items) {
            if (item.parent == null) {
                boolean checkState = true;
                for(Item child: childrenOf(item)) {
                    if (! checkedStates.get(child.id, false)) {
                        checkState = false;
                        break;
                    }
                }
                item.checked = checkState;
            }
            else {
                item.checked = this.checkedStates.get(item.id, false);
            }
        }
    }

    /**
     * parent null makes the item a header, tag is the unique lookup key, and id keys its flag in
     * checkedStates.
     */
    public static class Item {
        public final String label;
        public final String tag;
        public final Item parent;
        public boolean checked;
        public final int id;

        public Item(String label, String tag, Item parent, boolean checked, int id) {
            this.label = label;
            this.tag = tag;
            this.parent = parent;
            this.checked = checked;
            this.id = id;
        }
    }

    /**
     * Fired after every change made through this adapter, once the list has been notified.
     */
    public interface OnChangeListener {
        void onItemsChanged();
    }
}
