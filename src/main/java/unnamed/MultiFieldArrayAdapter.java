/*
 * Adapts a list of items to views. Drop-down rows show each item's text, while every main row
 * shows the same shared textValues and image rather than anything from its item. Items are added
 * and cleared under a lock. add, clear and setTextValues call notifyDataSetChanged while
 * notifyOnChange is set, and notifyDataSetChanged itself sets that flag back to true.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MultiFieldArrayAdapter<T> extends BaseAdapter {

    /**
     * Guards only structural changes to objects; getCount and getItem read the list without it.
     */
    public final Object lock = new Object();

    /** The context in which this adapter lives */
    public final Context context;

    /** Inflater used to materialize views */
    public final LayoutInflater inflater;

    /** The backing store for this adapter */
    public List<T> objects;

    /** The drop-down view resource ID */
    public final int dropDownResource;

    /** The resource ID for the text-view field used to populate drop-down views */
    public final int dropDownFieldId;

    /** The layout resource ID for the views created by getView */
    public final int resource;
    /**
     * TextView ids that getView fills by index, so fieldIds[i] receives textValues[i].
     */
    public final int[] fieldIds;

    public final int imageFieldId;

    /** Flag for whether add, clear and setTextValues notify observers automatically */
    public boolean notifyOnChange = true;

    /**
     * Shared by all main rows. The empty default leaves every field's existing text untouched.
     */
    public String[] textValues = {};

    public Drawable image = null;

    public MultiFieldArrayAdapter(Context ctx, int dropDownResId, int ddLabelTxtFieldResId,
                                  int itemResId, int[] txtFieldResIds, int imageFieldResId) {
        context = ctx;
        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        dropDownResource = dropDownResId;
        dropDownFieldId = ddLabelTxtFieldResId;
        resource = itemResId;
        fieldIds = txtFieldResIds;
        imageFieldId = imageFieldResId;
        objects = new ArrayList<T>();
    }

    public void add( T item ) {
        synchronized (lock) {
            objects.add( item );
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void clear() {

        synchronized (lock) {
            objects.clear();
        }

        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void setTextValues( String[] values ) {
        textValues = values;

        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    @Override public int getCount() { return objects.size(); }

    @Override public long getItemId( int position ) { return position; }

    @Override public View getDropDownView( int position, View item, ViewGroup parent ) {
        // Reuses a recycled row when one is given and inflates only when none exists.
        if (item == null) {
            item = inflater.inflate( dropDownResource, parent, false );
        }

        TextView ddTv = (TextView) item.findViewById( dropDownFieldId );
        T itm = getItem( position );
        // CharSequence items are set as they are, keeping any spans; other items go through
        // toString, so a null item throws here.
        if (itm instanceof CharSequence) {
            ddTv.setText( (CharSequence) itm );
        } else {
            ddTv.setText( itm.toString() );
        }

        return item;
    }

    @Override public T getItem( int position ) { return objects.get( position ); }

    @Override
    public View getView( int position, View item, ViewGroup parent ) {

        if (item == null) {
            item = inflater.inflate( resource, parent, false );
        }

        ImageView imageView = item.findViewById( imageFieldId );

        // A field is skipped when its view is missing or textValues is too short. For example,
        // three field ids with two values leave the third TextView as it was, including any text
        // left in a recycled view.
        for (int i=0; i<fieldIds.length; ++i){
            TextView tv = item.findViewById( fieldIds[ i ] );

            if (tv != null &&
                textValues.length > i &&
                textValues[ i ] != null)
            {
                tv.setText( textValues[ i ] );
            }
        }

        if(imageView != null && image != null)
            imageView.setImageDrawable(image);

        return item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // Resets the flag after every notification, so a caller that turned it off to batch
        // changes has it switched back on once any notification is sent.
        notifyOnChange = true;
    }
}
