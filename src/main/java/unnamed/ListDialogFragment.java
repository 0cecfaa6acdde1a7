/*
 * Shows a single-choice list dialog whose rows each have a text, a subtext and a radio button.
 * newInstance stores the title, items, subitems, initial selection, tab number and click tag as
 * fragment arguments. onCreateDialog reads them back and builds a RadioItemAdapter inside an
 * AlertDialog with OK and Cancel buttons. Row clicks go to the adapter's itemClickListener, and
 * adapterListener mirrors adapter selection changes into the ListView's checked item.
 * onSaveInstanceState stores that checked position so that a recreated dialog restores it.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;

import com.talrorex.mobile.us.R;

import java.util.ArrayList;
import java.util.Locale;

public class ListDialogFragment extends SingleChoiceDialogFragment {
    public AlertDialog listDialog = null;

    public static ListDialogFragment newInstance(String title, int selectedItem, String[] items, String[] subitems, int tabNumber, String tag) {
        // Texts and subtexts are paired by index in onCreateDialog, so unequal lengths are
        // rejected here.
        if (items.length != subitems.length) {
            throw new RuntimeException("Texts should have equal length as subtexts");
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("selected_item", selectedItem);
        bundle.putStringArray("texts", items);
        bundle.putStringArray("subtexts", subitems);
        bundle.putInt("fragment_tabno", tabNumber);
        bundle.putString("click_tag", tag);

        ListDialogFragment fragment = new ListDialogFragment();

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (listDialog != null) {
            // The checked position is saved under its own key, so the original argument stays
            // unchanged.
            outState.putInt("selected_item_saved", listDialog.getListView().getCheckedItemPosition());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        // A saved position wins over the argument: if the argument was 0 and row 2 was checked
        // before recreation, row 2 is restored.
        int selectedItem = (savedInstanceState != null && savedInstanceState.containsKey("selected_item_saved")) ? savedInstanceState.getInt("selected_item_saved") : args.getInt("selected_item");
        String[] texts = args.getStringArray("texts");
        String[] subtexts = args.getStringArray("subtexts");

        RadioItemAdapter adapter = new RadioItemAdapter(getActivity(),
                R.layout.cell_listitem_radio_with_subtext,
                R.id.cell_listitem_radio_with_subtext_text,
                R.id.cell_listitem_radio_with_subtext_subtext,
                R.id.cell_listitem_radio_with_subtext_radiobutton,
                adapterListener
        );
        ArrayList<RadioItemAdapter.RadioItem> items = new ArrayList<RadioItemAdapter.RadioItem>();
        for(int i=0; i<texts.length; i++) {
            // Each item gets an identifier built from its index, such as choice0 and choice1.
            items.add(new RadioItemAdapter.RadioItem(texts[i], subtexts[i], String.format(Locale.US, "choice%d", i)));
        }
        adapter.addItems(items);

        adapter.setSelectedPosition(selectedItem);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setAdapter(adapter, noOpClickListener);
        builder.setPositiveButton(getString(R.string.ok), positiveClickListener);
        builder.setNegativeButton(getString(R.string.cancel), null);

        listDialog = builder.create();
        // The ListView exists only after create has built the dialog, so the click listener and
        // choice mode are set afterwards.
        listDialog.getListView().setOnItemClickListener(adapter.itemClickListener);
        listDialog.getListView().setClickable(true);
        listDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        final ListView listView = listDialog.getListView();
        final int selected = selectedItem;
        // The check is posted to run later on the list view; selected is a final copy so the
        // Runnable can capture it.
        listView.post(new Runnable(){
            @Override
            public void run() {
                listView.setItemChecked(selected, true);
            }
        });

        return listDialog;
    }

    /**
     * Listens for selection changes from the adapter and checks the same item in the dialog's
     * list view.
     */
    public final RadioItemAdapter.OnSelectionChangedListener adapterListener = new RadioItemAdapter.OnSelectionChangedListener() {
        @Override
        public void onSelectionChanged(int position) {
            // listDialog is null until onCreateDialog runs, so selection changes before then are
            // ignored.
            if (listDialog != null) {
                listDialog.getListView().setItemChecked(position, true);
            }
        }
    };
}
