// Stand-in of the host platform's extension plug-in proxy: the extensions registered for an
// extension point (none by default; Store.clear() drops them), or else the default plug-in.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTRY = new HashMap<>();
    private final List<T> plugins = new ArrayList<>();

    public static synchronized void register(String extPointName, Object plugin) {
        REGISTRY.computeIfAbsent(extPointName, k -> new ArrayList<>()).add(plugin);
    }

    public static synchronized void reset() {
        REGISTRY.clear();
    }

    public static synchronized <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        for (Object plugin : REGISTRY.getOrDefault(extPointName, List.of())) {
            if (type.isInstance(plugin)) {
                proxy.plugins.add(type.cast(plugin));
            }
        }
        if (proxy.plugins.isEmpty() && defaultPlugin != null) {
            proxy.plugins.add(defaultPlugin);
        }
        return proxy;
    }

    /** Calls each plug-in in order and returns their results. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        plugins.forEach(p -> results.add(call.apply(p)));
        return results;
    }
}
