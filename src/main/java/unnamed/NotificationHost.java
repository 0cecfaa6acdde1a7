package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the style entry type of a NotificationPayload.
 */
public final class NotificationHost {
    /**
     * A style entry of a NotificationPayload; it carries no fields of its own in the parcel.
     */
    public static final class NotificationStyle implements Parcelable {
        public static final Parcelable.Creator<NotificationStyle> CREATOR = new Parcelable.Creator<NotificationStyle>() {
            @Override
            public NotificationStyle createFromParcel(Parcel parcel) {
                return new NotificationStyle();
            }

            @Override
            public NotificationStyle[] newArray(int size) {
                return new NotificationStyle[size];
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
}
