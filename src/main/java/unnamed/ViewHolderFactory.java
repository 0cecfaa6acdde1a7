package unnamed;

import android.view.ViewGroup;

/**
 * Builds a ViewHolder for the given parent on behalf of a caller.
 */
public interface ViewHolderFactory {
    public abstract ViewHolder createViewHolder(ViewGroup parent);
}
