package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

/**
 * Reads and writes field blocks inside [dataStart, dataEnd) of one Parcel. Each block is a size
 * int, then an id int, then the payload.
 */
public final class ParcelBlockWriter extends FieldParcel {
    public final Parcel parcel;
    public final int dataStart;
    public final int dataEnd;
    public int position;
    public final String indent;
    public final SparseIntArray fieldOffsets = new SparseIntArray();
    public int lastField = -1;

    public ParcelBlockWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "");
    }

    public ParcelBlockWriter(Parcel parcel, int dataStart, int dataEnd, String indent) {
        this.parcel = parcel;
        this.dataStart = dataStart;
        this.dataEnd = dataEnd;
        this.position = dataStart;
        this.indent = indent;
    }

    @Override
    public final boolean seekField(int field) {
        int position = -1;
        // Each field block starts with its total size followed by its id.
        while (this.position < dataEnd) {
            parcel.setDataPosition(this.position);
            int size = parcel.readInt();
            int id = parcel.readInt();
            // The stored size counts from the block's own size int, so this lands on the next
            // block's header. A size still 0 (the last block) runs to dataEnd.
            this.position = size == 0 ? dataEnd : this.position + size;
            if (id == field) {
                position = parcel.dataPosition();
                break;
            }
        }
        if (position == -1) {
            return false;
        }
        // Leaves the parcel just past the matched id, at the field's payload. When no block
        // matches, the parcel stays wherever the scan stopped.
        parcel.setDataPosition(position);
        return true;
    }

    @Override
    public final void writeFieldHeader(int field) {
        // Back-patch the size of the previous field before starting the next one.
        if (lastField >= 0) {
            int header = fieldOffsets.get(lastField);
            int position = parcel.dataPosition();
            parcel.setDataPosition(header);
            // The size includes the 8-byte header. For example, a header at 100 and a next header
            // at 120 gives a size of 20.
            parcel.writeInt(position - header);
            parcel.setDataPosition(position);
        }
        lastField = field;
        fieldOffsets.put(field, parcel.dataPosition());
        // This placeholder is patched only when a later header is written; while it stays 0,
        // seekField takes the block to run to dataEnd.
        parcel.writeInt(0);
        parcel.writeInt(field);
    }

    @Override
    public final ParcelBlockWriter beginNested() {
        // Until a field has been sought, the nested range ends at dataEnd. After that, it ends
        // where the current block ends.
        return new ParcelBlockWriter(parcel, parcel.dataPosition(), position == dataStart ? dataEnd : position, indent + "  ");
    }
}
