/*
 * Stand-in for the ArkUI-X adapter's BridgeManager, which is not served by any registry. It joins
 * the plugins to the ArkUI page: the page (here whoever calls setPage) receives what the plugins
 * send, and calls a plugin's public method by its name, as ArkTS does.
 */
package ohos.ace.adapter.capability.bridge;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BridgeManager {
    /** The ArkUI page's side of the bridge. */
    public interface Page {
        void receive(String bridgeName, MethodData methodData);
    }

    private final Map<String, BridgePlugin> plugins = new ConcurrentHashMap<>();
    private volatile Page page;

    public void setPage(Page page) {
        this.page = page;
    }

    void register(BridgePlugin plugin) {
        plugins.put(plugin.getBridgeName(), plugin);
    }

    void send(String bridgeName, MethodData methodData) {
        Page current = page;
        if (current != null) {
            current.receive(bridgeName, methodData);
        }
    }

    /** Calls the named plugin's public method that takes as many arguments as given. */
    public Object callPlugin(String bridgeName, String methodName, Object... args) throws ReflectiveOperationException {
        BridgePlugin plugin = plugins.get(bridgeName);
        if (plugin == null) {
            throw new NoSuchMethodException("no plugin " + bridgeName);
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                return method.invoke(plugin, args);
            }
        }
        throw new NoSuchMethodException(bridgeName + "." + methodName);
    }
}
