/*
 * Stores versioned fields in an Android Parcel, each preceded by a header holding the field's
 * total byte size and its id. On write, openField closes the previous field, records where the new
 * one starts, and writes a placeholder size plus the id; closeField later patches in the real
 * size. On read, readField walks the headers from readPosition up to endPosition, jumping by each
 * size, until it finds the wanted id or one that sorts after it. Plain value reads and writes go
 * straight to the parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

public class ParcelVersionedParcel extends VersionedParcel {
    /**
     * Grows by two spaces for each nested sub-writer.
     */
    public final String indent;
    /**
     * The upper bound for readField's scan; the one-argument constructor uses the parcel's
     * dataSize.
     */
    public final int endPosition;
    /**
     * The id from the most recently read header, or -1 before any header has been read.
     */
    public int nextFieldId = -1;
    public final Parcel parcel;
    /**
     * The offset of the next field header to read.
     */
    public int readPosition = 0;
    public final int startPosition;
    /**
     * The header start of each opened field, used by closeField to patch its size.
     */
    public final SparseIntArray fieldOffsets = new SparseIntArray();
    public int currentFieldId = -1;

    public ParcelVersionedParcel(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ReflectionCache<String, Method>(), new ReflectionCache<String, Method>(), new ReflectionCache<String, Class>());
    }

    @Override
    public VersionedParcel createSubWriter() {
        Parcel parcel = this.parcel;
        // The child starts at the current data position and shares the caches. Its end is this
        // reader's endPosition if no header has been read yet; otherwise it is readPosition, the
        // end of the current field.
        return new ParcelVersionedParcel(parcel, parcel.dataPosition(), this.readPosition == this.startPosition ? this.endPosition : this.readPosition, this.indent + "  ", this.readMethods, this.writeMethods, this.classes);
    }

    @Override
    public boolean readBoolean() {
        return this.parcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        int length = this.parcel.readInt();
        // A length of -1 stands for null, matching writeByteArray.
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        this.parcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
    }

    @Override
    public boolean readField(int fieldId) {
        // Skips forward through the field headers until the requested id is reached or passed
        while (this.readPosition < this.endPosition) {
            int nextId = this.nextFieldId;
            if (nextId == fieldId) {
                return true;
            }
            // Ids compare as decimal strings, not numbers. A search for 10 stops at a header with
            // id 3, since "3" sorts after "10", while a search for 9 passes over a header with id
            // 10.
            if (String.valueOf(nextId).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            // Jump to the next header, read its size and id, then advance by the size, which
            // includes the 8 header bytes.
            this.parcel.setDataPosition(this.readPosition);
            int fieldSize = this.parcel.readInt();
            this.nextFieldId = this.parcel.readInt();
            this.readPosition += fieldSize;
        }
        // Reached once the scan hits endPosition, where the last header read may still be the
        // wanted one.
        return this.nextFieldId == fieldId;
    }

    @Override
    public int readInt() {
        return this.parcel.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        // Uses this class's loader to resolve the stored Parcelable class.
        return this.parcel.readParcelable(ParcelVersionedParcel.class.getClassLoader());
    }

    @Override
    public String readString() {
        return this.parcel.readString();
    }

    @Override
    public void writeBoolean(boolean value) {
        this.parcel.writeInt(value ? 1 : 0);
    }

    @Override
    public void writeByteArray(byte[] bytes) {
        if (bytes != null) {
            this.parcel.writeInt(bytes.length);
            this.parcel.writeByteArray(bytes);
            return;
        }
        // -1 marks null, which readByteArray turns back into null.
        this.parcel.writeInt(-1);
    }

    @Override
    public void writeCharSequence(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, this.parcel, 0);
    }

    @Override
    public void writeInt(int value) {
        this.parcel.writeInt(value);
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        this.parcel.writeParcelable(parcelable, 0);
    }

    @Override
    public void writeString(String str) {
        this.parcel.writeString(str);
    }

    public ParcelVersionedParcel(Parcel parcel, int offset, int size, String prefix, ReflectionCache<String, Method> readCache, ReflectionCache<String, Method> writeCache, ReflectionCache<String, Class> classCache) {
        super(readCache, writeCache, classCache);
        this.parcel = parcel;
        this.startPosition = offset;
        this.endPosition = size;
        this.readPosition = offset;
        this.indent = prefix;
    }

    @Override
    public void closeField() {
        int fieldId = this.currentFieldId;
        // Negative means no field has been opened yet, so the first openField patches nothing.
        if (fieldId >= 0) {
            // Seek back to the field's placeholder, overwrite it with the bytes written since,
            // then restore the write position. For example, a field opened at 100 and closed at
            // 120 stores 20.
            int fieldStart = this.fieldOffsets.get(fieldId);
            int dataPosition = this.parcel.dataPosition();
            this.parcel.setDataPosition(fieldStart);
            this.parcel.writeInt(dataPosition - fieldStart);
            this.parcel.setDataPosition(dataPosition);
        }
    }

    @Override
    public void openField(int fieldId) {
        // Closing first means each field's size is patched before the next field starts.
        closeField();
        this.currentFieldId = fieldId;
        this.fieldOffsets.put(fieldId, this.parcel.dataPosition());
        // A placeholder size that closeField replaces.
        writeInt(0);
        writeInt(fieldId);
    }
}
