/*
 * Holds one integer identifier constant used as a view-tree tag key.
 */
package unnamed;

public final class ViewTreeSavedStateIds {
    public static final int view_tree_saved_state_registry_owner = 2131296569;
}
