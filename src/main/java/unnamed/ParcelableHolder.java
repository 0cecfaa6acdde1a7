/*
 * Exposes a Parcelable through a getter and setter.
 */
package unnamed;

import android.os.Parcelable;

public abstract interface ParcelableHolder
{
	public abstract Parcelable getParcelable();
	
	public abstract void setParcelable(Parcelable p);
}
