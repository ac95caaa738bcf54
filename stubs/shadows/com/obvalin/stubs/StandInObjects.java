/*
 * Part of the Play services and Firebase stand-ins: makes objects of a host library's classes
 * without running their constructors, which would look for the absent host, and attaches their
 * Robolectric shadow.
 */
package com.obvalin.stubs;

import org.robolectric.internal.bytecode.ShadowConstants;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

final class StandInObjects {

    static <T> T allocate(Class<T> type, Object shadow) {
        try {
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            T object = type.cast(((Unsafe) unsafeField.get(null)).allocateInstance(type));
            if (shadow != null) {
                Field shadowField = type.getDeclaredField(ShadowConstants.CLASS_HANDLER_DATA_FIELD_NAME);
                shadowField.setAccessible(true);
                shadowField.set(object, shadow);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
