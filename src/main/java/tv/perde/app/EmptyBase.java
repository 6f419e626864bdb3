/*
 * Declares an empty final class that has no fields or methods.
 */
package tv.perde.app;

public final class EmptyBase {
}
