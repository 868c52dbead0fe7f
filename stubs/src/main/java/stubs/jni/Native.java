package stubs.jni;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared part of the stand-in native library (src/main/c/stubs.h hands every native on to a static
 * method of a class in this package): writes fields of the calling object the way the makers'
 * libraries do, and keeps the objects that natives hand out as numeric handles (certificates,
 * keys, stores, sessions).
 */
public final class Native {

    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(0x1000);

    private Native() {
    }

    /** Sets the caller's ErrorCode field (0 on success) and returns the code. */
    public static int error(Object self, int code) {
        set(self, "ErrorCode", code);
        return code;
    }

    /** Sets a field of the calling object (any access, declared in its class or a superclass). */
    public static void set(Object self, String name, Object value) {
        for (Class<?> c = self.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(self, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name + " in " + self.getClass());
    }

    /** Reads a field of the calling object. */
    public static Object get(Object self, String name) {
        for (Class<?> c = self.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(self);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name + " in " + self.getClass());
    }

    /** A new handle for the object. */
    public static long handle(Object o) {
        long h = NEXT.incrementAndGet();
        HANDLES.put(h, o);
        return h;
    }

    /** The object of a handle, or null when the handle is unknown or holds another type. */
    public static <T> T object(long h, Class<T> type) {
        Object o = HANDLES.get(h);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    public static void free(long h) {
        HANDLES.remove(h);
    }
}
