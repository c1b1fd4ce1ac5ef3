// Stand-in for the Paper API: services offered by plug-ins, by interface.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new LinkedHashMap<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> l = providers.computeIfAbsent(service, k -> new ArrayList<>());
        // Calls no ServiceRegisterEvent, unlike Bukkit.
        l.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        // the highest priority first
        l.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> l = providers.get(service);
        return l == null || l.isEmpty() ? null : (RegisteredServiceProvider<T>) l.get(0);
    }

    public synchronized Collection<Class<?>> getKnownServices() {
        return new ArrayList<>(providers.keySet());
    }

    public synchronized void unregisterAll(Plugin plugin) {
        // Calls no ServiceUnregisterEvent, unlike Bukkit.
        providers.values().forEach(l -> l.removeIf(r -> r.getPlugin() == plugin));
        providers.values().removeIf(List::isEmpty);
    }
}
