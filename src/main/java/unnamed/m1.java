/*
 * Applies a text appearance style to a TextView, using the API 23 overload there and later, and
 * the older Context overload before.
 */
package unnamed;

import android.os.Build;
import android.widget.TextView;

public final class m1 {

    @SuppressWarnings("deprecation")
    public static void a(TextView text, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            text.setTextAppearance(resId);
        } else {
            text.setTextAppearance(text.getContext(), resId);
        }
    }
}
