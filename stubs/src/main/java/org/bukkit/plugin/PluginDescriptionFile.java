// Stand-in for the Bukkit API: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PluginDescriptionFile {
    private final Map<String, Object> map;

    public PluginDescriptionFile(Map<String, Object> map) { this.map = map; }
    /**
     * A missing name gives the text "null" in this stub, whereas Bukkit rejects a plugin.yml
     * without a name.
     */
    public String getName() { return String.valueOf(map.get("name")); }
    public String getVersion() { return String.valueOf(map.get("version")); }
    public String getMain() { return String.valueOf(map.get("main")); }

    @SuppressWarnings("unchecked")
    public String getCommand(String label) {
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) map.getOrDefault("commands", Collections.emptyMap());
        for (Map.Entry<String, Map<String, Object>> command : commands.entrySet()) {
            Object aliases = command.getValue() == null ? null : command.getValue().get("aliases");
            if (command.getKey().equalsIgnoreCase(label) || aliases instanceof List && ((List<?>) aliases).contains(label.toLowerCase())) {
                return command.getKey();
            }
        }
        return null;
    }
}
