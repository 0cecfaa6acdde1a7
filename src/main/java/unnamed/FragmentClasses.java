/*
 * Loads classes by name through a given ClassLoader and caches them in a static two-level
 * ArrayMap, first by loader and then by class name, so each name is resolved once per loader.
 * isFragmentClass and loadFragmentClass build on loadClass, turning lookup failures into false or
 * into Fragment.InstantiationException.
 */
package unnamed;

import androidx.fragment.app.Fragment;

public class FragmentClasses {
    public static final ArrayMap<ClassLoader, ArrayMap<String, Class<?>>> cache = new ArrayMap<>();

    public static boolean isFragmentClass(ClassLoader classLoader, String className) {
        try {
            return Fragment.class.isAssignableFrom(loadClass(classLoader, className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static Class<?> loadClass(ClassLoader classLoader, String className) throws ClassNotFoundException {
        ArrayMap<ClassLoader, ArrayMap<String, Class<?>>> arrayMap = cache;
        ArrayMap<String, Class<?>> classMap = arrayMap.get(classLoader);
        if (classMap == null) {
            classMap = new ArrayMap<>();
            arrayMap.put(classLoader, classMap);
        }
        Class<?> cls = classMap.get(className);
        if (cls == null) {
            // Loads without running static initializers; a failed lookup throws and caches
            // nothing.
            Class<?> cast = Class.forName(className, false, classLoader);
            classMap.put(className, cast);
            return cast;
        }
        return cls;
    }

    public Fragment instantiate(ClassLoader classLoader, String str) {
        throw null;
    }

    public static Class<? extends Fragment> loadFragmentClass(ClassLoader classLoader, String className) {
        try {
            return (Class<? extends Fragment>) loadClass(classLoader, className);
        } catch (ClassNotFoundException e) {
            // Wraps the failure with the class name, so the error says which fragment could not be
            // resolved.
            throw new Fragment.InstantiationException("Unable to instantiate fragment " + className + ": make sure class name exists", e);
        } catch (ClassCastException e2) {
            throw new Fragment.InstantiationException("Unable to instantiate fragment " + className + ": make sure class is a valid subclass of Fragment", e2);
        }
    }
}
