/*
 * Holds a single int view identifier constant named view_tree_lifecycle_owner.
 */
package unnamed;

public final class ViewIds {
  public static final int view_tree_lifecycle_owner = 2131296568;
}
