/*
 * Stores a ViewModelStoreOwner on a view as a tag under a fixed identifier.
 */
package unnamed;

import android.view.View;

import androidx.lifecycle.ViewModelStoreOwner;

public class ViewTreeViewModelUtil {
    public static void setViewModelStoreOwner(View view, ViewModelStoreOwner owner) {
        view.setTag(ViewIds2.view_tree_view_model_store_owner, owner);
    }
}
