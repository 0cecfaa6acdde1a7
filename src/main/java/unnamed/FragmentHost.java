/*
 * Abstract base for objects that look up views by id and report whether they are valid;
 * instantiate hands a class name and argument bundle to Fragment.instantiate.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class FragmentHost {
    @Deprecated
    public Fragment instantiate(Context context, String className, Bundle bundle) {
        return Fragment.instantiate(context, className, bundle);
    }

    public abstract View findViewById(int id);

    public abstract boolean isValid();
}
