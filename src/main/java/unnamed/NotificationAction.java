package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An action entry of a NotificationPayload; it carries no fields of its own in the parcel.
 */
public final class NotificationAction implements Parcelable {
    public static final Parcelable.Creator<NotificationAction> CREATOR = new Parcelable.Creator<NotificationAction>() {
        @Override
        public NotificationAction createFromParcel(Parcel parcel) {
            return new NotificationAction();
        }

        @Override
        public NotificationAction[] newArray(int size) {
            return new NotificationAction[size];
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
