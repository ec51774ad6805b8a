// Stand-in for the host's factory registry: one instance per class, implementation classes registered under named keys.
package com.me.dmj.core.factory;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DmFactoryProvider {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();
    // Guarded by the class lock, which a constructor may take again to ask for another singleton.
    private static final Map<String, List<Class<?>>> REGISTERED = new HashMap<>();

    private DmFactoryProvider() {
    }

    public static <T> T getSingletonInstance(Class<T> clazz) {
        Object instance = INSTANCES.get(clazz);
        if (instance == null) {
            synchronized (DmFactoryProvider.class) {
                instance = INSTANCES.get(clazz);
                if (instance == null) {
                    instance = newInstance(clazz);
                    INSTANCES.put(clazz, instance);
                }
            }
        }
        return clazz.cast(instance);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSingletonInstance(DmFactoryKey<T> key) {
        Class<?> impl;
        synchronized (DmFactoryProvider.class) {
            List<Class<?>> classes = REGISTERED.get(key.getKeyName());
            impl = classes == null ? null : classes.get(0);
        }
        return impl == null ? null : (T) getSingletonInstance(impl);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getMultiValueInstances(DmFactoryKey<T> key) {
        List<Class<?>> classes;
        synchronized (DmFactoryProvider.class) {
            classes = new ArrayList<>(REGISTERED.getOrDefault(key.getKeyName(), new ArrayList<>()));
        }
        List<T> instances = new ArrayList<>(classes.size());
        for (Class<?> impl : classes) {
            instances.add((T) getSingletonInstance(impl));
        }
        return instances;
    }

    // A single-value key keeps its first class unless the key allows overriding.
    public static synchronized <T> void register(DmFactoryKey<T> key, Class<? extends T> impl) {
        List<Class<?>> classes = REGISTERED.computeIfAbsent(key.getKeyName(), k -> new ArrayList<>());
        if (classes.contains(impl)) {
            return;
        }
        if (key.isMultiValue() || classes.isEmpty()) {
            classes.add(impl);
        } else if (key.isOverRideAllowed()) {
            INSTANCES.remove(classes.get(0));
            classes.set(0, impl);
        }
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + clazz.getName(), e);
        }
    }
}
