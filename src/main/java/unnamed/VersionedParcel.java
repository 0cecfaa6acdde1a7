package unnamed;

import android.os.Parcelable;

import java.lang.reflect.Method;

/**
 * Field-framed reader/writer; a subclass supplies the storage. The reflection caches are shared
 * with every sub-parcel it creates.
 */
public abstract class VersionedParcel {
    public final ReflectionCache<String, Method> readMethods;
    public final ReflectionCache<String, Method> writeMethods;
    public final ReflectionCache<String, Class> classes;

    public VersionedParcel(ReflectionCache<String, Method> readMethods, ReflectionCache<String, Method> writeMethods, ReflectionCache<String, Class> classes) {
        this.readMethods = readMethods;
        this.writeMethods = writeMethods;
        this.classes = classes;
    }

    public abstract VersionedParcel createSubWriter();

    public abstract void openField(int fieldId);

    public abstract void closeField();

    public abstract boolean readField(int fieldId);

    public abstract boolean readBoolean();

    public abstract byte[] readByteArray();

    public abstract CharSequence readCharSequence();

    public abstract int readInt();

    public abstract <T extends Parcelable> T readParcelable();

    public abstract String readString();

    public abstract void writeBoolean(boolean value);

    public abstract void writeByteArray(byte[] bytes);

    public abstract void writeCharSequence(CharSequence charSequence);

    public abstract void writeInt(int value);

    public abstract void writeParcelable(Parcelable parcelable);

    public abstract void writeString(String str);
}
