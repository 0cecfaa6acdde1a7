/*
 * Holds one fixed integer view identifier, referenced by name.
 */
package unnamed;

public final class ViewIds2 {
    public static final int view_tree_view_model_store_owner = 2131296570;
}
