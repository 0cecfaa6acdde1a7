/*
 * Maps an array of RemoteInputCompat to a RemoteInput array of the same length through
 * toRemoteInput, one element at a time.
 */
package unnamed;

import android.app.RemoteInput;

public final class RemoteInputCompat {
    public static RemoteInput toRemoteInput(RemoteInputCompat remoteInputCompat) {
        throw null;
    }

    public static RemoteInput[] toRemoteInputs(RemoteInputCompat[] remoteInputCompats) {
        // A null array gives null, and an empty array gives an empty array.
        if (remoteInputCompats == null) {
            return null;
        }
        RemoteInput[] remoteInputs = new RemoteInput[remoteInputCompats.length];
        for (int i = 0; i < remoteInputCompats.length; i++) {
            remoteInputs[i] = toRemoteInput(remoteInputCompats[i]);
        }
        return remoteInputs;
    }
}
