// Stand-in for the Bukkit API: a player typing into the server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class Player implements CommandSender {
    public final List<String> messages = new ArrayList<>();
    private final Set<String> permissions = new HashSet<>();
    private final String name;
    private World world;
    private boolean op;

    public Player(String name, World world) {
        this.name = name;
        this.world = world;
    }

    public String getName() { return name; }
    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public void addPermission(String permission) { permissions.add(permission); }
    public boolean hasPermission(String permission) { return op || permissions.contains(permission); }

    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
        messages.add(message);
    }

    public void chat(String text) {
        // Plain text is only printed to standard output in this stub; Bukkit fires a chat event
        // and sends the line to other players.
        if (!text.startsWith("/")) {
            System.out.println("<" + name + "> " + text);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, text);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            Bukkit.getServer().dispatchCommand(this, text.substring(1));
        }
    }
}
