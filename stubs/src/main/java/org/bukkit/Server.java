// Stand-in for a Bukkit server: loads plug-in jars from plugins/ and reads console lines from standard input.
package org.bukkit;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    public Server(File folder) {
        pluginManager = new PluginManager(new File(folder, "plugins"));
        worlds.put("world", new World("world"));
        worlds.put("world_nether", new World("world_nether"));
        // Each new Server replaces the static one in this stub, while Bukkit's setServer refuses a
        // second server.
        Bukkit.server = this;
    }

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }
    /**
     * Any name yields a player, created in world on first lookup, whereas Bukkit returns null for
     * a player who isn't online.
     */
    public Player getPlayer(String name) { return players.computeIfAbsent(name, n -> new Player(n, getWorld("world"))); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    /**
     * Only plugin.yml command names and aliases are matched, and no command permission is checked.
     * Bukkit also has built-in commands and tests a command's permission.
     */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        for (Plugin plugin : pluginManager.getPlugins()) {
            String name = plugin.getDescription().getCommand(words[0]);
            if (name != null) {
                return ((JavaPlugin) plugin).onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
        sender.sendMessage("Unknown command.");
        return false;
    }

    public void enableStandIns() {
        Yaml yaml = new Yaml();
        pluginManager.enablePlugin(pluginManager.addPlugin(new WorldEditPlugin(), new PluginDescriptionFile(yaml.load("name: WorldEdit\nversion: '6'"))));
        pluginManager.enablePlugin(pluginManager.addPlugin(new WorldGuardPlugin(),
                new PluginDescriptionFile(yaml.load("name: WorldGuard\nversion: '6'\ncommands: {region: {aliases: [rg]}}"))));
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.enableStandIns();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.pluginManager.enablePlugin(server.pluginManager.loadPlugin(jar));
        }
        System.out.println("Ready. Lines: op|perm|world|chat <player> ..., a console command, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); server.scheduler.advance(20)) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "op": server.getPlayer(w[1]).setOp(true); break;
                    case "perm": server.getPlayer(w[1]).addPermission(w[2]); break;
                    case "world": server.getPlayer(w[1]).setWorld(server.getWorld(w[2])); break;
                    case "chat": server.getPlayer(w[1]).chat(w[2]); break;
                    default: server.dispatchCommand(server.console, line);
                }
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        for (Plugin plugin : server.pluginManager.getPlugins()) {
            server.pluginManager.disablePlugin(plugin);
        }
    }
}
