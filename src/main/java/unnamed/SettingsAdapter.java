package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 *     Adapter for the settings style lists: header rows and item rows with a title, a subtitle,
 *     an optional image and an optional checkbox. Items are looked up by their key.
 *     Disabled items are drawn greyed and their clicks are ignored.
 */
public class SettingsAdapter extends BaseAdapter {

    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_HEADER = 1;

    /**
     * Receives the clicks of the list. onItemClicked returns true when it handled the click; otherwise
     * a checkbox item that toggles on row clicks is flipped. onItemCheckedChanged returns false to
     * refuse the change, which puts the checkbox back.
     */
    public interface ItemEventListener {
        boolean onItemClicked(SettingsItem item);

        boolean onItemCheckedChanged(SettingsItem item, boolean isChecked);
    }

    public static class SettingsItem {
        public String title;
        public String subtitle;
        public String key;
        public boolean checked;
        public boolean hasCheckbox;
        public boolean toggleOnClick;
        public int imageResId;
        public boolean isHeader;
        public boolean enabled = true;

        /**
         * A header row.
         */
        public SettingsItem(String title, String key) {
            this.title = title;
            this.subtitle = "";
            this.key = key;
            this.isHeader = true;
        }

        public SettingsItem(String title, String subtitle, String key) {
            this.title = title;
            this.subtitle = subtitle;
            this.key = key;
        }

        /**
         * A checkbox row that also toggles when the row is clicked.
         */
        public SettingsItem(String title, String subtitle, boolean checked, String key) {
            this(title, subtitle, checked, key, true);
        }

        public SettingsItem(String title, String subtitle, boolean checked, String key, boolean toggleOnClick) {
            this(title, subtitle, key);
            this.checked = checked;
            this.hasCheckbox = true;
            this.toggleOnClick = toggleOnClick;
        }

        public SettingsItem(String title, String subtitle, int imageResId, String key) {
            this(title, subtitle, key);
            this.imageResId = imageResId;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public final int itemLayoutId;
    public final int textViewId;
    public final int subtextViewId;
    public final int imageViewId;
    public final int checkboxViewId;
    public final int headerLayoutId;
    public final int headerTextViewId;
    public final ItemEventListener listener;
    public final LayoutInflater inflater;
    public List<SettingsItem> items = new ArrayList<>();

    public SettingsAdapter(Context context, int itemLayoutId, int textViewId, int subtextViewId, int imageViewId,
                           int checkboxViewId, int headerLayoutId, int headerTextViewId, ItemEventListener listener) {
        this.itemLayoutId = itemLayoutId;
        this.textViewId = textViewId;
        this.subtextViewId = subtextViewId;
        this.imageViewId = imageViewId;
        this.checkboxViewId = checkboxViewId;
        this.headerLayoutId = headerLayoutId;
        this.headerTextViewId = headerTextViewId;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<SettingsItem> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * @return the item with this key, or null when the list holds none
     */
    public SettingsItem findItem(String key) {
        for (SettingsItem item : items) {
            if (item.key != null && item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Sets the new checked state and tells the listener; a refused change is put back.
     */
    public void changeChecked(SettingsItem item, boolean isChecked) {
        boolean wasChecked = item.checked;
        item.checked = isChecked;
        if (listener != null && !listener.onItemCheckedChanged(item, isChecked)) {
            item.checked = wasChecked;
        }
        notifyDataSetChanged();
    }

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            SettingsItem item = (SettingsItem) getItem(pos);
            if (item.isHeader || !item.isEnabled()) {
                return;
            }
            if (listener != null && listener.onItemClicked(item)) {
                return;
            }
            if (item.hasCheckbox && item.toggleOnClick) {
                changeChecked(item, !item.checked);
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
        return 2;
    }

    @Override
    public int getItemViewType(int pos) {
        return items.get(pos).isHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int pos) {
        SettingsItem item = items.get(pos);
        return !item.isHeader && item.isEnabled();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final SettingsItem item = items.get(position);

        if (item.isHeader) {
            if (view == null) {
                view = inflater.inflate(headerLayoutId, parent, false);
            }
            ((TextView) view.findViewById(headerTextViewId)).setText(item.title);
            return view;
        }

        if (view == null) {
            view = inflater.inflate(itemLayoutId, parent, false);
        }

        TextView textView = (TextView) view.findViewById(textViewId);
        TextView subtextView = (TextView) view.findViewById(subtextViewId);
        ImageView imageView = (ImageView) view.findViewById(imageViewId);
        final CheckBox checkBox = (CheckBox) view.findViewById(checkboxViewId);

        textView.setText(item.title);
        textView.setVisibility(TextUtils.isEmpty(item.title) ? View.GONE : View.VISIBLE);
        subtextView.setText(item.subtitle);
        subtextView.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);

        if (item.imageResId != 0) {
            imageView.setImageResource(item.imageResId);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        checkBox.setVisibility(item.hasCheckbox ? View.VISIBLE : View.GONE);
        checkBox.setChecked(item.checked);
        checkBox.setEnabled(item.isEnabled());
        // A click on the box itself has already flipped it when this runs.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeChecked(item, checkBox.isChecked());
            }
        });

        // Disabled items are greyed out
        view.setAlpha(item.isEnabled() ? 1.0f : 0.4f);

        return view;
    }
}
