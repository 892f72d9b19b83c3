package io.lornelix.util;

public final class SafeCast {

    private SafeCast() {}

    /** The object as an instance of clazz, or null when it is null or of another type. */
    public static <T> T as(Class<T> clazz, Object o) {
        return clazz.isInstance(o) ? clazz.cast(o) : null;
    }
}
