package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A remote input entry of a NotificationPayload; it carries no fields of its own in the parcel.
 */
public final class RemoteInputItem implements Parcelable {
    public static final Parcelable.Creator<RemoteInputItem> CREATOR = new Parcelable.Creator<RemoteInputItem>() {
        @Override
        public RemoteInputItem createFromParcel(Parcel parcel) {
            return new RemoteInputItem();
        }

        @Override
        public RemoteInputItem[] newArray(int size) {
            return new RemoteInputItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
