// Stand-in for the host's factory registry: one instance per class, implementation classes registered under named keys.
package com.me.dmj.core.factory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DmFactoryProvider {

    private static final Logger LOGGER = Logger.getLogger(DmFactoryProvider.class.getName());
    // Reentrant: a constructor may ask the provider for another singleton while one is being created.
    private static final ReentrantLock LOCK = new ReentrantLock();
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();
    private static final Map<String, List<Class<?>>> REGISTERED = new HashMap<>();

    private DmFactoryProvider() {
    }

    public static <T> T getSingletonInstance(Class<T> clazz) {
        Object instance = INSTANCES.get(clazz);
        if (instance == null) {
            LOCK.lock();
            try {
                instance = INSTANCES.get(clazz);
                if (instance == null) {
                    instance = newInstance(clazz);
                    INSTANCES.put(clazz, instance);
                }
            } finally {
                LOCK.unlock();
            }
        }
        return clazz.cast(instance);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSingletonInstance(DmFactoryKey<T> key) {
        Class<?> impl;
        LOCK.lock();
        try {
            List<Class<?>> classes = REGISTERED.get(key.getKeyName());
            impl = classes == null || classes.isEmpty() ? null : classes.get(0);
        } finally {
            LOCK.unlock();
        }
        return impl == null ? null : (T) getSingletonInstance(impl);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getMultiValueInstances(DmFactoryKey<T> key) {
        List<Class<?>> classes;
        LOCK.lock();
        try {
            classes = new ArrayList<>(REGISTERED.getOrDefault(key.getKeyName(), new ArrayList<>()));
        } finally {
            LOCK.unlock();
        }
        List<T> instances = new ArrayList<>(classes.size());
        for (Class<?> impl : classes) {
            instances.add((T) getSingletonInstance(impl));
        }
        return instances;
    }

    public static <T> void register(DmFactoryKey<T> key, Class<? extends T> impl) {
        LOCK.lock();
        try {
            List<Class<?>> classes = REGISTERED.computeIfAbsent(key.getKeyName(), k -> new ArrayList<>());
            if (classes.contains(impl)) {
                return;
            }
            if (key.isMultiValue() || classes.isEmpty()) {
                classes.add(impl);
            } else if (key.isOverRideAllowed()) {
                INSTANCES.remove(classes.get(0));
                classes.set(0, impl);
            } else {
                LOGGER.log(Level.WARNING, "key {0} already holds {1}; {2} not registered",
                        new Object[]{key, classes.get(0).getName(), impl.getName()});
            }
        } finally {
            LOCK.unlock();
        }
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException("cannot create " + clazz.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + clazz.getName(), e);
        }
    }
}
