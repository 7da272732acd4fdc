// Stand-in for the host library org.jaaslounge.decoding, which no registry serves.
package org.jaaslounge.decoding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DecodingExtensions {

    private static final Map<Class<?>, DecodingExtensionFactory<?>> factories = new ConcurrentHashMap<>();

    private DecodingExtensions() {
    }

    public static <T> void registerExtensionFactory(Class<T> type, DecodingExtensionFactory<T> factory) {
        factories.put(type, factory);
    }

    @SuppressWarnings("unchecked")
    public static <T> DecodingExtensionFactory<T> getExtensionFactory(Class<T> type) {
        DecodingExtensionFactory<T> factory = (DecodingExtensionFactory<T>) factories.get(type);
        if (factory == null) {
            throw new IllegalStateException("no extension registered for " + type.getName());
        }
        return factory;
    }
}
