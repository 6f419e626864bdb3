package tv.perde.app;

/**
 * ValueHolder wraps a single value.
 */
public final class ValueHolder {
    /**
     * The reference is fixed after construction; null is stored as given.
     */
    public final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
