/*
 * Checks ParcelBlockWriter on a real Parcel: fields are written with headers, some holding nested
 * blocks, and seekField later finds them from the start. After a successful seek, the parcel
 * position sits at the field's value.
 */
package parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelBlockWriterTest {

    @Test
    public void writesFieldsSeeksOneAndReadsANestedBlock() {
        Parcel parcel = Parcel.obtain();
        ParcelBlockWriter writer = new ParcelBlockWriter(parcel);
        // Field 1 holds a nested block whose fields 10 and 11 are headed through the nested
        // writer, while their values go straight into the shared parcel.
        writer.writeFieldHeader(1);
        FieldParcel nested = writer.beginNested();
        nested.writeFieldHeader(10);
        parcel.writeString("inner");
        nested.writeFieldHeader(11);
        parcel.writeInt(7);
        writer.writeFieldHeader(2);
        parcel.writeInt(42);
        writer.writeFieldHeader(3);

        // A seek moves the shared parcel position, so each read rewinds to 0 and uses a new
        // reader.
        parcel.setDataPosition(0);
        ParcelBlockWriter reader = new ParcelBlockWriter(parcel);
        assertTrue(reader.seekField(2));
        assertEquals(42, parcel.readInt());

        parcel.setDataPosition(0);
        reader = new ParcelBlockWriter(parcel);
        assertTrue(reader.seekField(1));
        ParcelBlockWriter inner = reader.beginNested();
        // A reader one level deep carries a two-space indent.
        assertEquals("  ", inner.indent);
        assertTrue(inner.seekField(11));
        assertEquals(7, parcel.readInt());
        parcel.recycle();
    }

    @Test
    public void anAbsentFieldIsFalseAndALastNestedBlockReadsBack() {
        Parcel parcel = Parcel.obtain();
        ParcelBlockWriter writer = new ParcelBlockWriter(parcel);
        writer.writeFieldHeader(1);
        parcel.writeInt(5);
        writer.writeFieldHeader(2);
        FieldParcel nested = writer.beginNested();
        nested.writeFieldHeader(20);
        parcel.writeInt(20);
        nested.writeFieldHeader(21);
        parcel.writeString("last");

        parcel.setDataPosition(0);
        assertFalse(new ParcelBlockWriter(parcel).seekField(9));

        parcel.setDataPosition(0);
        ParcelBlockWriter reader = new ParcelBlockWriter(parcel);
        assertTrue(reader.seekField(2));
        // Field 22 is absent from the last nested block, which runs to the end of the parcel data.
        // The seek stops there and reports false.
        assertFalse(reader.beginNested().seekField(22));

        parcel.setDataPosition(0);
        reader = new ParcelBlockWriter(parcel);
        assertTrue(reader.seekField(2));
        assertTrue(reader.beginNested().seekField(21));
        assertEquals("last", parcel.readString());
        parcel.recycle();
    }
}
