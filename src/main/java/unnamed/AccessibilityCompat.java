/*
 * Forwards maximum scroll offsets to an accessibility record only on API level 15 or later, and
 * does nothing on older platforms.
 */
package unnamed;

import android.os.Build;
import android.view.accessibility.AccessibilityRecord;

public class AccessibilityCompat
{
	public static void setMaxScrollX(AccessibilityRecord ar, int maxScrollX)
	{
		if (Build.VERSION.SDK_INT >= 15)
		{
			ar.setMaxScrollX(maxScrollX);
		}
	}
	
	public static void setMaxScrollY(AccessibilityRecord ar, int maxScrollY)
	{
		if (Build.VERSION.SDK_INT >= 15)
		{
			ar.setMaxScrollY(maxScrollY);
		}
	}
}
