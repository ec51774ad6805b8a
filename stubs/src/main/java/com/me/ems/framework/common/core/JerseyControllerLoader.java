// Stand-in for the host's JAX-RS class registry: controller suppliers per provider, read when the application starts.
package com.me.ems.framework.common.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public final class JerseyControllerLoader {

    private static final JerseyControllerLoader INSTANCE = new JerseyControllerLoader();

    private final Map<Provider, List<Supplier<Set<Class<?>>>>> suppliers = new ConcurrentHashMap<>();

    private JerseyControllerLoader() {
    }

    public static JerseyControllerLoader getInstance() {
        return INSTANCE;
    }

    public void addControllerClasses(Provider provider, Supplier<Set<Class<?>>> controllerClassesSupplier) {
        suppliers.computeIfAbsent(provider, p -> new CopyOnWriteArrayList<>()).add(controllerClassesSupplier);
    }

    // The suppliers are evaluated here, not when added.
    public Set<Class<?>> getAllControllersForProvider(Provider provider) {
        Set<Class<?>> classes = new HashSet<>();
        for (Supplier<Set<Class<?>>> supplier : suppliers.getOrDefault(provider, new ArrayList<>())) {
            classes.addAll(supplier.get());
        }
        return classes;
    }

    public interface Provider {
    }
}
