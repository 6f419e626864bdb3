package parcel;

/**
 * Field blocks inside a Parcel: a header starts each field, a field can be sought by id, and a
 * block can hold nested fields.
 */
public abstract class FieldParcel {

    public abstract boolean seekField(int field);

    public abstract void writeFieldHeader(int field);

    public abstract FieldParcel beginNested();
}
