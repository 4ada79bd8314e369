/*
 * Intercepts player commands to give region claims automatic names, to enforce claim limits and to
 * report the claims still free. For a create-type /rg or /region command, it checks the
 * manual-name permission and the limit in ConfigUtils. It then finds the lowest free "name-N"
 * index across all worlds and cancels the original command. The rewritten "/rg claim ..." is
 * re-issued through player.chat, and pendingCommands lets that re-issued command pass through
 * unchanged. A delayed task then compares region counts and tells the player how many claims
 * remain.
 */
package ru.obrevia.wgautoname;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class PlayerListener implements Listener {
    
    private WGAutoName plugin = null;
    public WorldGuardPlugin worldGuard = null;
    private ConfigUtils config;
    
    public PlayerListener(WGAutoName plugin, ConfigUtils config, WorldGuardPlugin worldGuard) {
        this.plugin = plugin;
        this.config = config;
        this.worldGuard = worldGuard;
        
        Bukkit.getPluginManager().registerEvents(this, this.plugin);
    }
    /**
     * Holds the rewritten command per player between player.chat and its own preprocess event. An
     * exact message match marks the event as the plugin's own re-issued command, so it is not
     * rewritten again.
     */
    private HashMap<Player, String> pendingCommands = new HashMap<>();

    /**
     * Runs at HIGHEST priority and skips events already cancelled by other listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    private void onCommandPreprocess(PlayerCommandPreprocessEvent event) {

        if (config.isPluginEnabled()) {

            String command = event.getMessage();
            final Player player = event.getPlayer();
            
            if (pendingCommands.containsKey(player) && pendingCommands.get(player).equals(event.getMessage())) {
                pendingCommands.remove(player);
            } else {
                // Every '/' is removed and the text is split on runs of whitespace, so "/rg claim"
                // gives {"rg", "claim"}.
                String[] commandArgs = command.replace("/", "").split("\\s+");                

                // Delete and info subcommands leave the handler at once, so they are never
                // rewritten or limited.
                if (isDeleteCommand(commandArgs)) return;

                /* Check for Manual Permission and Names */
                final String playerName = player.getName().toLowerCase();

                // Naming a region yourself, as in three or more words such as "/rg claim home",
                // needs the manual permission. Without it the command is cancelled and
                // USE_REGION_CLAIM is sent.
                if (commandArgs.length > 2 && isRegionCommand(commandArgs) && isCreateCommand(commandArgs) && !config.hasManualPermission(player)) {
                    player.sendMessage(config.getMessage(3));
                    event.setCancelled(true);
                    return;
                }
                if (isRegionCommand(commandArgs) && isCreateCommand(commandArgs)) {
                    // When the limit check fails, canCreateRegion has already messaged the player,
                    // and the command is cancelled further down.
                    if (config.canCreateRegion(worldGuard, player)) {
                        
                        if (commandArgs.length >= 2) player.sendMessage(config.getMessage(2));

                        String newCommand = null;
                        boolean haveAllRegions = true;
                        int startIndex = 1;
                        int existRegionIdx = 0;
                        int newRegionIdx = 0;
                        
                        /* Get all regions of the player for all worlds */
                        Map<String, String> existRegions = new HashMap<>();
                        Iterator<World> it = Bukkit.getServer().getWorlds().iterator();
                        while(it.hasNext()) {
                            World checkedWorld = it.next();
                            Map<String, ProtectedRegion> regions = worldGuard.getRegionManager(checkedWorld).getRegions();
                            for(ProtectedRegion wgReg : regions.values()) {
                                if(wgReg.getOwners().getPlayers().contains(player.getName().toLowerCase())) 
                                    existRegions.put(wgReg.getId(), playerName);
                            }
                        }
                        
                        Map<String, Integer> existRegionsIdx = new HashMap<>();
                        for (String region : existRegions.keySet()) {
                            // Only regions named "<lower-case name>-<integer>" count toward the
                            // numbering. For player "bob", "bob-3" maps to 3.
                            if (region.startsWith(playerName + "-") && isNumber(region.replace(playerName + "-", "")))
                                existRegionsIdx.put(region, Integer.parseInt(region.replace(playerName + "-", "")));
                        }

                        if (!existRegionsIdx.isEmpty()) {
                            
                            // The comparator never returns 0, so regions with the same index stay
                            // as separate entries. Iteration follows ascending index.
                            TreeMap<String, Integer> sortedExistRegionsIdx = new TreeMap<>(new RegionIndexComparator(existRegionsIdx));
                            sortedExistRegionsIdx.putAll(existRegionsIdx);

                            for(int regionIdx : sortedExistRegionsIdx.values()) {
                                    existRegionIdx = regionIdx;
                                    // Finds the first gap. Indexes 1, 2, 4 give startIndex 3.
                                    // Indexes 3, 4 give 1, because 3 - 0 > 1. With no gap, the
                                    // highest index plus one is used, so 1, 2, 3 give 4.
                                    if ((existRegionIdx - newRegionIdx) > 1) {
                                        startIndex = newRegionIdx + 1;
                                        haveAllRegions = false;
                                        break;
                                    } else {
                                        newRegionIdx = existRegionIdx;
                                    }
                            }
                            if (haveAllRegions)
                                startIndex = sortedExistRegionsIdx.pollLastEntry().getValue() + 1;
                        }

                        if (commandArgs.length >= 2) {
                            // "/rg claim" alone gets the generated name. Longer commands keep the
                            // player's own words from the third word on.
                            if (commandArgs.length == 2) {
                                newCommand = "/rg claim " + playerName + "-" + startIndex;
                            } else if (commandArgs.length > 2) {
                                StringBuilder args = new StringBuilder();
                                for (int i = 2; i < commandArgs.length; i++) {
                                    args.append(commandArgs[i] + " ");
                                }
                                if (args.charAt(args.length() - 1) == ' ') {
                                    args = args.deleteCharAt(args.length() - 1);
                                }
                                newCommand = "/rg claim " + args.toString();
                            }
                        }

                        // Captured before the re-issued claim runs, so the delayed task can tell
                        // whether a region was actually added.
                        final int regionCountBefore = config.getRegionCount(worldGuard, player);
                        
                        /* Replace the original command with the rewritten claim command and
                        report the remaining claims once it has been processed */

                        event.setCancelled(true);
                        // The entry must be stored before player.chat, because chat fires this
                        // same handler again for the new message.
                        pendingCommands.put(player, newCommand);
                        player.chat(newCommand);

                        if (config.isMaxClaimPermissionEnabled() && !config.hasUnlimitPermission(player)) {

                            // Runs 12 ticks later, giving the re-issued claim time to complete.
                            // The free count is clamped at 0, and it is reported only if the
                            // region count changed.
                            Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                                @Override
                                public void run() {
                                    int maxClaims = config.getMaxClaims(worldGuard, player),
                                        regionCount = config.getRegionCount(worldGuard, player),
                                        freeClaims = maxClaims - regionCount;
                                    
                                    if(freeClaims < 0) freeClaims = 0;
                                    if(regionCountBefore != regionCount) player.sendMessage(config.getMessage(5) + ": " + freeClaims + " " + config.getMessage(6) + " " + maxClaims + ".");
                                }
                            }, 12L);

                        }

                    } else {
                        event.setCancelled(true);
                    }
                }
            }
        }
    }

    private boolean isRegionCommand(String[] commandArgs) {
        // Matching is case-insensitive on the first word, "region" or "rg", so "/RG" matches as
        // well.
        if (commandArgs.length >= 1) {
            return commandArgs[0].equalsIgnoreCase("region") || commandArgs[0].equalsIgnoreCase("rg");
        } else {
            return false;
        }
    }

    private boolean isCreateCommand(String[] commandArgs) {
        if (commandArgs.length >= 2) {
            return commandArgs[1].equalsIgnoreCase("create")
                    || commandArgs[1].equalsIgnoreCase("c")
                    || commandArgs[1].equalsIgnoreCase("new")
                    || commandArgs[1].equalsIgnoreCase("claim");
        } else {
            return false;
        }
    }

    private boolean isDeleteCommand(String[] commandArgs) {
        if (commandArgs.length >= 2) {
            return commandArgs[1].equalsIgnoreCase("delete")
                    || commandArgs[1].equalsIgnoreCase("del")
                    || commandArgs[1].equalsIgnoreCase("d")
                    || commandArgs[1].equalsIgnoreCase("i")
                    || commandArgs[1].equalsIgnoreCase("info");
        } else {
            return false;
        }
    }
    
    /**
     * Orders region names by the index stored for them in the given map, smallest first, and backs
     * the TreeMap used to find the first free index.
     */
    public class RegionIndexComparator implements Comparator<String> {

        Map<String, Integer> 
                map;

        public RegionIndexComparator(Map<String, Integer> m) {
            map = m;
        }

        @Override
        public int compare(String a, String b) {
            //method: ascending order   
            if (map.get(a) >= map.get(b)) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    private boolean isNumber(String str) {
        // Accepts any text Integer.parseInt can read, including a leading sign. Empty text or
        // values outside the int range return false.
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
