package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A listener interface for classes that need to know when a fragment becomes selected.
 */
public interface FragmentListener {

    /**
     * Called with the fragment that has become selected.
     * @param fragmentHolder  The fragment manager the fragment belongs to.
     * @param fragment The fragment that has become selected.
     */
    void onFragmentSelected(FragmentManager fragmentHolder, Fragment fragment);
}
