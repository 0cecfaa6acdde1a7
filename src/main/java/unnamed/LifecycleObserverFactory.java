/*
 * Turns any object into an EventCallback for lifecycle events. Objects that already implement
 * EventCallback or LifecycleListener are returned or wrapped directly. Any other class is
 * classified once as kind 1 (reflective) or kind 2 (generated adapters), and the kind is cached in
 * adapterKindCache. For kind 2, constructorCache holds adapter constructors found for the class
 * itself or gathered from its superclass and interfaces, and createLifecycleObserver builds one
 * adapter per constructor. Both maps are plain HashMaps accessed without locking.
 */
package unnamed;

import androidx.lifecycle.CompositeGeneratedAdaptersObserver;
import androidx.lifecycle.FullLifecycleObserverAdapter;
import androidx.lifecycle.ReflectiveGenericLifecycleObserver;
import androidx.lifecycle.SingleGeneratedAdapterObserver;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LifecycleObserverFactory {

    /**
     * Maps a class to 1 or 2; an entry is added on first lookup by getAdapterKind.
     */
    public static Map<Class<?>, Integer> adapterKindCache = new HashMap<>();
    /**
     * Entries are written only for kind 2 classes; createLifecycleObserver relies on one existing
     * once getAdapterKind returns 2.
     */
    public static Map<Class<?>, List<Constructor<? extends LifecycleCallback>>> constructorCache = new HashMap<>();

    /**
     * Each reflective failure is rethrown unchecked, wrapping the original cause.
     */
    public static LifecycleCallback newAdapter(Constructor<? extends LifecycleCallback> constructor, Object objectWrapped) {
        try {
            return constructor.newInstance(objectWrapped);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static Constructor<? extends LifecycleCallback> findGeneratedConstructor(Class<?> classObj) {
        try {
            Package objPackage = classObj.getPackage();
            String fullClassName = classObj.getCanonicalName();

            final String objPackageName = objPackage != null ? objPackage.getName() : "";
            // Strips the package prefix plus its dot, so nested names keep their dots: package a.b
            // with canonical name a.b.Outer.Inner gives Outer.Inner.
            final String name = !objPackageName.isEmpty() ? fullClassName.substring(objPackageName.length() + 1) : fullClassName;

            // Outer.Inner becomes Outer_Inner_LifecycleAdapter, which is then loaded from the same
            // package.
            String adapterName = getAdapterName(name);
            fullClassName = objPackageName.isEmpty() ? adapterName : objPackageName + "." + adapterName;
            // The adapter must declare a constructor taking exactly the observed class.
            Constructor<?> constructor = Class.forName(fullClassName).getDeclaredConstructor(classObj);

            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }

            return  (Constructor<? extends LifecycleCallback>)constructor;
        }
        catch (ClassNotFoundException e) {
            // A missing adapter class just means no generated adapter; a present class without the
            // expected constructor is treated as an error.
            return null;
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getAdapterName(String name) {
        return name.replace(".", "_") + "_LifecycleAdapter";
    }

    public static int getAdapterKind(Class<?> klass) {

        Integer adapterKind = adapterKindCache.get(klass);

        if (adapterKind != null) {
            return adapterKind;
        }
        else {

            int type = computeAdapterKind(klass);

            adapterKindCache.put(klass, type);

            return type;
        }
    }

    public static int computeAdapterKind(Class<?> klass) {

        // Anonymous and local classes have no canonical name, so no adapter name can be built and
        // reflection is used.
        if (klass.getCanonicalName() == null) {
            return 1;
        }
        else {

            // Use the generated adapter if one exists for this class
            Constructor<? extends LifecycleCallback> constructor = findGeneratedConstructor(klass);

            if (constructor != null) {
                constructorCache.put(klass, Collections.singletonList(constructor));
                return 2;
            }
            else if (ClassInfoCache.instance.hasLifecycleMethods(klass)) {
                return 1;
            }
            else {

                Class<?> superClass = klass.getSuperclass();
                List<Constructor<? extends LifecycleCallback>> observers = null;

                // Any ancestor of kind 1 forces kind 1; otherwise ancestor constructors are
                // concatenated, superclass first. For example, a class with no adapter
                // implementing two observer interfaces with one adapter each gets a list of two.
                if (isLifecycleObserver(superClass)) {

                    if (getAdapterKind(superClass) == 1) {
                        return 1;
                    }

                    // Copying leaves the superclass's cached list untouched when interface
                    // constructors are appended.
                    observers = new ArrayList<>(constructorCache.get(superClass));
                }

                for (Class<?> intrface : klass.getInterfaces()) {
                    if (isLifecycleObserver(intrface)) {

                        if (getAdapterKind(intrface) == 1) {
                            return 1;
                        }

                        if (observers == null) {
                            observers = new ArrayList<>();
                        }

                        observers.addAll(constructorCache.get(intrface));
                    }
                }

                if (observers != null) {
                    constructorCache.put(klass, observers);
                    return 2;
                }
                else {
                    // With no adapters anywhere in the hierarchy, the class falls back to kind 1.
                    return 1;
                }
            }
        }
    }

    public static boolean isLifecycleObserver(Class<?> klass) {
        return klass != null && LifecycleAware.class.isAssignableFrom(klass);
    }

    public static EventCallback createLifecycleObserver(Object object) {

        boolean isLifecycleEventObserver = object instanceof EventCallback;
        boolean isLifecycleObserver = object instanceof LifecycleListener;

        // An object implementing both interfaces gets one adapter serving both roles.
        if (isLifecycleEventObserver && isLifecycleObserver) {
            return new FullLifecycleObserverAdapter((LifecycleListener) object, (EventCallback) object);
        }
        else if (isLifecycleObserver) {
            return new FullLifecycleObserverAdapter((LifecycleListener) object, null);
        }
        else if (isLifecycleEventObserver) {
            return (EventCallback) object;
        }
        else {

            Class<?> klass = object.getClass();

            if (getAdapterKind(klass) == 2) {

                List<Constructor<? extends LifecycleCallback>> observers = constructorCache.get(klass);
                int size = observers.size();

                // One constructor gets the single-adapter wrapper; several are wrapped together in
                // a composite.
                if (size == 1) {
                    LifecycleCallback adapter = newAdapter(observers.get(0), object);
                    return new SingleGeneratedAdapterObserver(adapter);
                }
                else {

                    LifecycleCallback[] adapters = new LifecycleCallback[observers.size()];

                    for (int i = 0; i < observers.size(); ++i) {
                        adapters[i] = newAdapter((Constructor)observers.get(i), object);
                    }

                    return new CompositeGeneratedAdaptersObserver(adapters);
                }
            }
            else {
                // Kind 1 uses reflection over the object's class.
                return new ReflectiveGenericLifecycleObserver(object);
            }
        }
    }
}
