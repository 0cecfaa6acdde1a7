/*
 * Single-method factory that creates a RecyclerView view holder for a parent ViewGroup.
 */
package unnamed;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView.ViewHolder;

public interface ViewHolderFactory {
    public abstract ViewHolder createViewHolder(ViewGroup parent);
}
