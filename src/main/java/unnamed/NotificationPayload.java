/*
 * A Parcelable bundle of notification data: actions, tags, remote inputs, flags, group key,
 * people, extras bundles and styles. writeToParcel and the Parcel constructor handle the fields in
 * the same order, and that order must stay in step for reading to work. CREATOR sends unparcelling
 * through that constructor.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

@SuppressLint("BanParcelableUsage")
public final class NotificationPayload implements Parcelable {
    public static final Parcelable.Creator<NotificationPayload> CREATOR = new Parcelable.Creator<NotificationPayload>() {
        @Override
        public NotificationPayload createFromParcel(Parcel parcel) {
            return new NotificationPayload(parcel);
        }

        @Override
        public NotificationPayload[] newArray(int i) {
            return new NotificationPayload[i];
        }
    };
    public ArrayList<NotificationAction> actions;
    public ArrayList<Bundle> extras;
    public int flags;
    public String groupKey = null;
    public ArrayList<String> people;
    public RemoteInputItem[] remoteInputs;
    public ArrayList<NotificationHost.NotificationStyle> styles;
    public ArrayList<String> tags;

    /**
     * Only people and extras start as empty lists; actions, tags, remoteInputs and styles stay
     * null until set.
     */
    public NotificationPayload() {
        this.people = new ArrayList<>();
        this.extras = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null list or array is written as a -1 marker, so the reading side gets null back
        // rather than an empty collection.
        parcel.writeTypedList(this.actions);
        parcel.writeStringList(this.tags);
        // The flags argument is handed on to each remote input; the typed lists are written with
        // flags 0.
        parcel.writeTypedArray(this.remoteInputs, i);
        parcel.writeInt(this.flags);
        parcel.writeString(this.groupKey);
        parcel.writeStringList(this.people);
        parcel.writeTypedList(this.extras);
        parcel.writeTypedList(this.styles);
    }

    public NotificationPayload(Parcel parcel) {
        this.actions = parcel.createTypedArrayList(NotificationAction.CREATOR);
        this.tags = parcel.createStringArrayList();
        this.remoteInputs = parcel.createTypedArray(RemoteInputItem.CREATOR);
        this.flags = parcel.readInt();
        this.groupKey = parcel.readString();
        this.people = parcel.createStringArrayList();
        this.extras = parcel.createTypedArrayList(Bundle.CREATOR);
        this.styles = parcel.createTypedArrayList(NotificationHost.NotificationStyle.CREATOR);
    }
}
