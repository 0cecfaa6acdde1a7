/*
 * Holds notification data and turns it into an Android Notification. NotificationBuilder's setters
 * store values in its fields or in platformNotification, and clip text to 5120 characters. build
 * copies only the small icon, ticker, the ongoing and auto-cancel flag bits, title, text, content
 * intent and group into a NotificationCompat.Builder. NotificationAction is a holder whose getters
 * return its fields and create the icon lazily. getExtras picks a strategy by API level.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;

public class NotificationHelper {
    static public abstract class Style {
    }

    public static class NotificationAction {

        public IconCompat icon;
        public CharSequence title;

        public PendingIntent actionIntent;

        public PendingIntent getActionIntent() {
            return actionIntent;
        }

        public boolean getAllowGeneratedReplies() {
            return this.allowGeneratedReplies;
        }

        public RemoteInput[] getDataOnlyRemoteInputs() {
            return this.dataOnlyRemoteInputs;
        }

        public Bundle getExtras() {
            return this.extras;
        }

        @Deprecated
        public int getIconResId() {
            return this.iconResId;
        }

        public IconCompat getIcon() {
            // Created from iconResId on the first call and cached in icon. A zero iconResId leaves
            // the result null.
            if (this.icon == null && this.iconResId != 0) {
                this.icon = IconCompat.createWithResource(null, "", this.iconResId);
            }
            return this.icon;
        }

        public RemoteInput[] getRemoteInputs() {
            return this.remoteInputs;
        }

        public int getSemanticAction() {
            return this.semanticAction;
        }

        public boolean getShowsUserInterface() {
            return this.showsUserInterface;
        }

        public CharSequence getTitle() {
            return this.title;
        }

        public boolean isContextual() {
            return isContextual;
        }

        public boolean allowGeneratedReplies;

        public RemoteInput[] dataOnlyRemoteInputs;

        // Used to create the icon lazily when no icon is set
        @Deprecated
        public int iconResId;

        public RemoteInput[] remoteInputs;

        public int semanticAction;

        public boolean isContextual;

        public boolean showsUserInterface;

        public Bundle extras;

    }

    public static Bundle getExtras(Notification notification) {
        // API 19 and up read the extras field directly, 16 to 18 go through NotificationCompat,
        // and older levels get null.
        if (Build.VERSION.SDK_INT >= 19) {
            return notification.extras;
        } else if (Build.VERSION.SDK_INT >= 16) {
            return NotificationCompat.getExtras(notification);
        } else {
            return null;
        }
    }

    public static class NotificationBuilder {
        public Context context;
        public Notification platformNotification;
        public CharSequence contentTitle;
        public CharSequence contentText;
        public CharSequence contentInfo;
        public PendingIntent contentIntent;
        public PendingIntent deleteIntent;
        public Bitmap largeIcon;
        public int number;
        public Style style;
        public int color;
        public boolean showWhen = true;
        public boolean localOnly;
        public String shortcutId;
        public String category;
        public String groupKey;
        public boolean groupSummary;
        public String sortKey;

        public ArrayList<NotificationAction> actions = new ArrayList<>();
        public ArrayList<NotificationAction> wearActions = new ArrayList<>();
        public boolean isPreLollipopHeadsUpCandidate;
        public Bundle extras;
        public boolean colorized;
        public int defaults;

        public CharSequence[] remoteInputHistory;
        public boolean ongoing = false;
        public int priority;
        public String channelId;
        public long timeoutAfter;
        public boolean onlyAlertOnce;
        public int progress;
        public boolean progressIndeterminate;
        public int groupAlert;
        @Deprecated
        public ArrayList<String> people;
        public RemoteViews contentView;
        public RemoteViews bigContentView;
        public RemoteViews headsUpContentView;
        public RemoteViews customContentView;
        public BubbleMetadataHelper bubbleMetadata;
        public int visibility;
        public Notification notification;
        public int progressMax;
        public CharSequence subText;

        @Deprecated
        public NotificationBuilder(Context context) {
            this(context, null);
        }

        public static CharSequence limitLength(CharSequence charSequence) {
            // Text over 5120 characters is cut. For example, a 6000-character title keeps its
            // first 5120 characters, while null and shorter text pass through.
            return charSequence != null && charSequence.length() > 5120 ? charSequence.subSequence(0, 5120) : charSequence;
        }

        public NotificationBuilder(Context context, String str) {
            this.platformNotification = new Notification();
            this.context = context;
            this.channelId = str;
            // The timestamp is the moment of construction, not of build.
            this.platformNotification.when = System.currentTimeMillis();
            this.platformNotification.audioStreamType = -1;
            this.defaults = 0;
            this.people = new ArrayList<>();
            // Starts true, while other booleans keep Java's false default; build does not read it.
            this.colorized = true;
        }

        public Notification build() {
            // Bit 2 is read back as ongoing and bit 16 as auto-cancel, the same bits that
            // setOngoing and setAutoCancel write.
            return new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(platformNotification.icon)
                    .setTicker(platformNotification.tickerText)
                    .setOngoing((platformNotification.flags & 2) != 0)
                    .setAutoCancel((platformNotification.flags & 16) != 0)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(contentIntent)
                    .setGroup(groupKey)
                    .build();
        }

        public Bundle getExtras() {
            // Created on first access, so callers always get a bundle they can add to.
            if (this.extras == null) {
                this.extras = new Bundle();
            }
            return this.extras;
        }

        public NotificationBuilder setAutoCancel(boolean z) {
            setFlag(16, z);
            return this;
        }

        public NotificationBuilder setGroup(String str) {
            this.groupKey = str;
            return this;
        }

        public NotificationBuilder setContentIntent(PendingIntent pendingIntent) {
            this.contentIntent = pendingIntent;
            return this;
        }

        public NotificationBuilder setContentText(CharSequence charSequence) {
            this.contentText = limitLength(charSequence);
            return this;
        }

        public NotificationBuilder setContentTitle(CharSequence charSequence) {
            this.contentTitle = limitLength(charSequence);
            return this;
        }

        /**
         * Sets or clears one bit. For example, flags 18 with bit 16 cleared becomes 2, and with
         * bit 2 set stays 18.
         */
        public final void setFlag(int i, boolean z) {
            if (z) {
                this.platformNotification.flags |= i;
                return;
            }
            this.platformNotification.flags &= ~i;
        }

        public NotificationBuilder setOngoing(boolean z) {
            setFlag(2, z);
            return this;
        }

        public NotificationBuilder setSmallIcon(int i) {
            this.platformNotification.icon = i;
            return this;
        }

        public NotificationBuilder setTicker(CharSequence charSequence) {
            this.platformNotification.tickerText = limitLength(charSequence);
            return this;
        }

    }

    public static final class BubbleMetadataHelper {

        public static Notification.BubbleMetadata toPlatformBubbleMetadata(BubbleMetadataHelper bubbleMetadataCompat) {
            if (bubbleMetadataCompat != null) {
                new Notification.BubbleMetadata.Builder();
                // a non-null instance always ends in a NullPointerException
                throw null;
            }
            // A null argument is passed through as null.
            return null;
        }

    }

}
