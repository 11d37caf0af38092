/*
 * Reflection helpers that let the Java core create library objects, call their methods and read
 * their fields purely by name, as native code does through JNI. newObject and call both choose a
 * member by testing the runtime arguments against parameter types through fits, so overloads are
 * told apart only by arity and instance checks. Exceptions thrown inside the invoked code are
 * unwrapped through rethrow, so callers see the original runtime exception rather than
 * InvocationTargetException. The class holds no state.
 */
package stubs.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Stands in for the JNI calls the native core makes into Java: FindClass, NewObject, Call*Method, Get*Field.
 * The core builds the library's objects (through their handle constructors), calls its listeners and reads its
 * fields by name, as native code does, so the stand-in needs none of the library's classes at compile time.
 */
final class Jni {
    private Jni() {}

    static Class<?> findClass(String name) {
        try {
            // The class is initialized on lookup and loaded through the same loader as Jni.
            return Class.forName(name, true, Jni.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No class " + name, e);
        }
    }

    /** NewObject: the constructor of the class whose parameters take these arguments. */
    static Object newObject(String className, Object... args) {
        // The first declared constructor that fits wins; reflection does not specify the order of
        // declared constructors, so if two constructors both accept the arguments, either may be
        // chosen.
        for (Constructor<?> c : findClass(className).getDeclaredConstructors()) {
            if (fits(c.getParameterTypes(), args)) {
                try {
                    // setAccessible lets non-public handle constructors be used.
                    c.setAccessible(true);
                    return c.newInstance(args);
                } catch (InvocationTargetException e) {
                    throw rethrow(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No constructor of " + className + " for " + args.length + " arguments");
    }

    /** Call*Method: the method of that name (declared here or inherited, any visibility) taking these arguments. */
    static Object call(Object target, String name, Object... args) {
        // Walking from the runtime class upward finds a subclass override before the version it
        // overrides, and reaches private methods declared on superclasses.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            Method m = find(c.getDeclaredMethods(), name, args);
            if (m == null) continue;
            return invoke(m, target, args);
        }
        // getMethods also lists public interface methods, such as default methods that no class in
        // the chain declares.
        Method m = find(target.getClass().getMethods(), name, args);
        if (m == null) throw new IllegalStateException("No method " + name + " on " + target.getClass().getName());
        return invoke(m, target, args);
    }

    /** Get*Field: a field of that name, declared on the object's class or a superclass. */
    static Object field(Object target, String name) {
        // The first class in the chain that declares the name wins, so a subclass field hides a
        // superclass field of the same name.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("No field " + name + " on " + target.getClass().getName());
    }

    /** The enum constant with that name; null if there is none. */
    static Object enumConstant(String className, String name) {
        // className must name an enum class; the match is on the constant's declared name, with
        // exact case.
        Object[] constants = findClass(className).getEnumConstants();
        for (Object c : constants) if (((Enum<?>) c).name().equals(name)) return c;
        return null;
    }

    /**
     * A method that is not a bridge first; else a bridge, as Kotlin writes for an interface's default method that a
     * class does not override.
     */
    private static Method find(Method[] methods, String name, Object[] args) {
        Method bridge = null;
        for (Method m : methods) {
            // A name match alone is not enough; the arguments must also fit the parameter types.
            if (!m.getName().equals(name) || !fits(m.getParameterTypes(), args)) continue;
            if (!m.isBridge()) return m;
            bridge = m;
        }
        return bridge;
    }

    private static Object invoke(Method m, Object target, Object[] args) {
        try {
            m.setAccessible(true);
            // Static methods are invoked with a null receiver, so target is ignored for them.
            return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        // A null argument fits any reference parameter but no primitive one. For example, the
        // arguments (3, null) fit (int, String) but not (int, int).
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            // Matching goes through the boxed type with isInstance, so there is no widening: an
            // Integer argument fits an int or Integer parameter but not a long one.
            if (args[i] != null && !box(types[i]).isInstance(args[i])) return false;
            if (args[i] == null && types[i].isPrimitive()) return false;
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == boolean.class) return Boolean.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        // Only char is left here, since void is never a parameter type.
        return Character.class;
    }

    private static RuntimeException rethrow(Throwable t) {
        // Errors are thrown as they are and checked causes are wrapped. Returning the exception
        // lets callers write throw rethrow(...), so the compiler sees that path end.
        if (t instanceof RuntimeException) return (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        return new IllegalStateException(t);
    }
}
