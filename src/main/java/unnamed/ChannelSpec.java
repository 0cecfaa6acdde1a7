/*
 * Describes one channel by name, signal type, sampling rate, label and extra strings, and converts
 * to and from a semicolon-separated spec string. Parsing fills the fields by position and leaves
 * missing ones null, or -1 for the rate. toString rebuilds the string but stops at the first
 * missing part. matches compares everything except the name.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ChannelSpec {
    public final SignalType channelType;
    public final String[] extras;
    public final String label;
    public final String name;
    public final int sampleRate;

    public static final class SpecFormatException extends Exception {
        private static final long serialVersionUID = -4855500500214479222L;

        public SpecFormatException(String message) {
            super(message);
        }
    }

    public ChannelSpec(String name, SignalType type, int sampleRate, String label) {
        this(name, type, sampleRate, label, null);
    }

    public ChannelSpec(String name, SignalType type, int sampleRate, String label, String[] extras) {
        this.name = name;
        this.channelType = type;
        this.sampleRate = sampleRate;
        this.label = label;
        this.extras = extras;
    }

    public ChannelSpec(String specString) throws SpecFormatException {
        String parsedName;
        int rate;
        String parsedLabel;
        String[] parsedExtras;
        // TextUtils.split keeps empty segments, so "a;;5" gives three parts with an empty type
        // string, and an empty spec gives no parts at all.
        String[] split = TextUtils.split(specString, ";");
        SignalType signalType = null;
        if (split.length > 0) {
            parsedName = split[0];
        } else {
            parsedName = null;
        }
        this.name = parsedName;
        if (split.length > 1) {
            signalType = SignalType.parse(split[1]);
        }
        this.channelType = signalType;
        if (split.length > 2) {
            try {
                rate = Integer.parseInt(split[2]);
            } catch (NumberFormatException e) {
                // Only a non-numeric rate throws; e.g. "eeg;X;abc" fails here with "abc" in the
                // message.
                throw new SpecFormatException(String.format("Invalid sampling frequency: %s", split[2]));
            }
        } else {
            // -1 marks an absent rate; toString treats any rate below 0 as absent.
            rate = -1;
        }
        this.sampleRate = rate;
        if (split.length > 3) {
            parsedLabel = split[3];
        } else {
            parsedLabel = null;
        }
        this.label = parsedLabel;
        if (split.length > 4) {
            // Every segment after the fourth becomes an extra, e.g. "a;T;250;lbl;x;y" gives extras
            // {x, y}.
            parsedExtras = Arrays.copyOfRange(split, 4, split.length);
        } else {
            parsedExtras = null;
        }
        this.extras = parsedExtras;
    }

    /**
     * Name is ignored. Sample rate, channel type (null equals only null), label and the contents
     * of the extras array must all agree.
     */
    public boolean matches(Object other) {
        if (!(other instanceof ChannelSpec)) {
            return false;
        }
        ChannelSpec channelSpec = (ChannelSpec) other;
        if (this.sampleRate != channelSpec.sampleRate) {
            return false;
        }
        SignalType signalType = this.channelType;
        if (signalType == null) {
            if (channelSpec.channelType != null) {
                return false;
            }
        } else if (!signalType.equals(channelSpec.channelType)) {
            return false;
        }
        if (!TextUtils.equals(this.label, channelSpec.label) || !Arrays.equals(this.extras, channelSpec.extras)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Each part is only written while all parts before it were present
        ArrayList arrayList = new ArrayList();
        String nameValue = this.name;
        boolean labelAdded = true;
        // prefixComplete records whether every earlier part was written. Once it is false, nothing
        // later is added, so no part shifts into a wrong position when the string is parsed back.
        boolean prefixComplete = nameValue != null;
        if (prefixComplete) {
            arrayList.add(nameValue);
        }
        SignalType signalType = this.channelType;
        if (prefixComplete && signalType != null) {
            arrayList.add(signalType.toString());
        } else {
            prefixComplete = false;
        }
        int rate = this.sampleRate;
        if (prefixComplete && rate > -1) {
            arrayList.add(String.valueOf(rate));
        } else {
            prefixComplete = false;
        }
        String labelValue = this.label;
        if (!prefixComplete || labelValue == null) {
            labelAdded = false;
        } else {
            arrayList.add(labelValue);
        }
        String[] extrasValue = this.extras;
        // Extras also need the label. For example, name "a", type T, rate -1 and label "x" print
        // only the name and type joined by ";", dropping the label.
        if (labelAdded && extrasValue != null && extrasValue.length > 0) {
            Collections.addAll(arrayList, extrasValue);
        }
        return TextUtils.join(";", arrayList);
    }
}
