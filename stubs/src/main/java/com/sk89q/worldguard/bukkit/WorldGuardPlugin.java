// Stand-in for WorldGuard: one region manager a world and the /region command that claims and removes regions.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
    private final Map<World, RegionManager> managers = new HashMap<>();

    public RegionManager getRegionManager(World world) { return managers.computeIfAbsent(world, w -> new RegionManager()); }
    public LocalPlayer wrapPlayer(Player player) { return new LocalPlayer(player.getName()); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 2 || !(sender instanceof Player)) {
            sender.sendMessage("Usage: /rg claim <id>");
            return true;
        }
        Player player = (Player) sender;
        RegionManager manager = getRegionManager(player.getWorld());
        String id = args[1].toLowerCase();
        ProtectedRegion region = manager.getRegions().get(id);
        // A claim here needs no selected area and no permission, unlike WorldGuard, whose claim
        // takes the player's WorldEdit selection.
        if (args[0].equalsIgnoreCase("claim")) {
            if (region != null) {
                player.sendMessage("The region id '" + id + "' is taken.");
            } else {
                region = new ProtectedRegion(id);
                region.getOwners().getPlayers().add(player.getName().toLowerCase());
                manager.addRegion(region);
                player.sendMessage("Region '" + id + "' claimed.");
            }
        } else if (Arrays.asList("remove", "delete", "del", "rem").contains(args[0].toLowerCase()) && region != null
                && region.getOwners().getPlayers().contains(player.getName().toLowerCase())) {
            manager.removeRegion(id);
            player.sendMessage("Region '" + id + "' removed.");
        } else {
            player.sendMessage("Usage: /rg claim <id>");
        }
        return true;
    }
}
