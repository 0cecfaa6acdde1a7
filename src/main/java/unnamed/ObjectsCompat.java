/*
 * Null-tolerant equality that uses java.util.Objects on KitKat and later and an equivalent manual
 * comparison on older Android releases.
 */
package unnamed;

import android.os.Build;

import java.util.Objects;

public class ObjectsCompat {
    public static boolean safeEquals(Object a, Object b) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.equals(a, b);
        }
        else {
            return a == b || (a != null && a.equals(b));
        }
    }
}
