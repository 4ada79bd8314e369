// Stand-in for the Bukkit API: loads, enables and disables plug-ins and hands events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();
    private final File folder;

    public PluginManager(File folder) { this.folder = folder; }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public List<Plugin> getPlugins() { return new ArrayList<>(plugins.values()); }
    /**
     * Enabling calls onEnable every time with no enabled flag; Bukkit skips a plug-in that is
     * already enabled.
     */
    public void enablePlugin(Plugin plugin) { ((JavaPlugin) plugin).onEnable(); }
    /**
     * Disabling only calls onDisable in this stub; Bukkit also unregisters the plug-in's listeners
     * and cancels its scheduled tasks.
     */
    public void disablePlugin(Plugin plugin) { ((JavaPlugin) plugin).onDisable(); }
    public void unregisterAll(Listener listener) { handlers.removeIf(handler -> handler[0] == listener); }

    public Plugin addPlugin(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(description, new File(folder, description.getName()));
        plugins.put(description.getName(), plugin);
        return plugin;
    }

    public Plugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            PluginDescriptionFile description = new PluginDescriptionFile(new Yaml().load(in));
            return addPlugin((JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance(), description);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                method.setAccessible(true);
                handlers.add(new Object[] {listener, method, method.getAnnotation(EventHandler.class)});
            }
        }
        handlers.sort(Comparator.comparing(handler -> ((EventHandler) handler[2]).priority()));
    }

    public void callEvent(PlayerCommandPreprocessEvent event) {
        for (Object[] handler : new ArrayList<>(handlers)) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event) && !(event.isCancelled() && ((EventHandler) handler[2]).ignoreCancelled())) {
                try {
                    method.invoke(handler[0], event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // A handler's exception propagates to the caller here, while Bukkit logs it
                    // and goes on to the next handler.
                    throw new RuntimeException(e.getCause());
                }
            }
        }
    }
}
