/*
 * Loads and stores the plugin's YAML settings, and answers the per-player claim-limit and
 * permission questions the listener asks. The constructor builds the header text, sets
 * indentation, then calls loadConfig, which writes a default file first if none exists. Loading
 * replaces the default permission groups with those found under the section, and the default
 * message texts with the stored ones. canCreateRegion compares getMaxClaims against
 * getRegionCount. togglePlugin flips the enabled flag in both the file and memory.
 */
package ru.obrevia.wgautoname;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class ConfigUtils {

    public final WGAutoName plugin;
    private YamlConfiguration config = new YamlConfiguration();
    public final File file;
    
    private boolean maxClaimPermissionEnabled = false;
    private boolean pluginEnabled = true;
    
    private String header = null;
    private String adminPermission = "wgautoname.admin";
    private String unlimitPermission = "wgautoname.unlimit";
    private String manualPermission = "wgautoname.manual";
    private String collectPermission = "wgautoname.collect";
    
    /**
     * Each row is {permission node, max claims as text}. The defaults are written to new files and
     * kept unless loading finds groups under the section.
     */
    public String[][] permissionGroups = {
        {"wgautoname.defaultgroup1", "7"},
        {"wgautoname.defaultgroup2", "12"},
        {"wgautoname.defaultgroup3", "16"}
    };
    /**
     * Each row is {key, text}. getMessage is 1-based over this order, so getMessage(1) is
     * YOU_CANT_MAKE_REGION_MORE and getMessage(9) is YOU_CAN_NOT_DO_IT.
     */
    private String[][] messages = {
        {"YOU_CANT_MAKE_REGION_MORE", "§cYou have used your limit for claims! To create a new region, remove some one old."},
        {"AUTO_REGION_NAME", "§eAutomatic name for regions is enabled."},
        {"USE_REGION_CLAIM", "§4Use '/rg claim' without any parameters."},
        {"REGIONS_ARE_NOT_ALLOWED", "§4Regions is not allowed. Please, contact with the administrator."},
        {"AVAILABLE_FOR_CLAIM", "§eAvailable regions"},
        {"OF", "§eof"},
        {"PLUGIN_ENABLED", "§eWGAutoName is enabled!"},
        {"PLUGIN_DISABLED", "§eWGAutoName is disabled!"},
        {"YOU_CAN_NOT_DO_IT", "§4You can not do it."}
    };
    
    public ConfigUtils(WGAutoName plugin, File file){
        
        this.plugin = plugin;
        this.file = file;
        
        // The header must be built before loadConfig runs, because createDefaultConfig writes it
        // into a new file.
        header = plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion() + " settings file\n\n"+

        "You can make your custom permission for max claims here. Set 'true' for\n"+
        "'MAX_CLAIM_PERMISSION_ENABLED' here and set 'max-region-count-per-player\n"+
        "default: 999999999' in WorldGuard config file. Then use default or make your\n"+
        "in 'wgautoname' secton in this file and set max region number. After that,\n"+
        "you can use your new permission for each user group in your PermissionEX.\n"+
        "Result permission for default 'defaultgroup1' group: '"+permissionGroups[0][0]+"' -\n"+
        "allow make "+permissionGroups[0][1]+" max claims per-world.\n"+
        "For allow no-automatic names claims use '"+manualPermission+"' permission.\n"+
        "For deny per-world max claims use '"+collectPermission+"' permission.\n"+
        "For enable/disable plugin use '"+adminPermission+"' permission.\n"+
        "For unlimited claims use '"+unlimitPermission+"' permission.\n"+
        "You can use this plugin with third-party auto-flag plugins.\n"+
        "See http://dev.bukkit.org/bukkit-plugins/wgautoname/ for updates.\n"+
        "DON'T USE TAB KEY IN THIS FILE! USE SPACE KEY!\n";
        
        // Set before loading so that every later save uses three-space indentation.
        config.options().indent(3);
        loadConfig();
    }
    
    public boolean canCreateRegion(WorldGuardPlugin worldGuard, Player player)
    {
        // Op status, the unlimit permission or a disabled limit feature each allow creation
        // without counting anything.
        if(!maxClaimPermissionEnabled || player.isOp() || player.hasPermission(getUnlimitPermission())) return true;
        
        int maxClaims = getMaxClaims(worldGuard, player),
            regionCount = getRegionCount(worldGuard, player);

        // A limit of 0 means no group matched, so the player gets REGIONS_ARE_NOT_ALLOWED rather
        // than the used-limit message. For example, a limit of 7 with 7 regions sends
        // YOU_CANT_MAKE_REGION_MORE and returns false.
        if (maxClaims == 0) player.sendMessage(getMessage(4));
        else if (maxClaims - regionCount <= 0) player.sendMessage(getMessage(1));
        
        return (maxClaims - regionCount > 0);
    }
    
    public int getMaxClaims(WorldGuardPlugin worldGuard, Player player) {
        int maxClaims = 0;
        // Every group is checked and a later match overwrites an earlier one, so the last matching
        // row wins, not the largest. A player holding groups 1 and 3 gets 16. If no group matches,
        // the result is 0.
        for (int i = 0; i < permissionGroups.length; i++) {
            if (player.hasPermission(permissionGroups[i][0])) {
                maxClaims = parseClaimCount(permissionGroups[i][1]);
            }
        }
        return maxClaims;
    }
    
    public int getRegionCount(WorldGuardPlugin worldGuard, Player player) {
        
        // Without the collect permission, only regions in the player's current world are counted,
        // by WorldGuard's own count. With it, every loaded world is scanned and a region counts
        // when its owner player set contains the lower-cased name.
        if(!hasCollectPermission(player)){
            return worldGuard.getRegionManager(player.getWorld()).getRegionCountOfPlayer(worldGuard.wrapPlayer(player));
        }else{
            int regionCount = 0;
            Iterator<World> it = Bukkit.getServer().getWorlds().iterator();
            while(it.hasNext()) {
                World checkedWorld = it.next();
                Map<String, ProtectedRegion> regions = worldGuard.getRegionManager(checkedWorld).getRegions();
                for(ProtectedRegion wgRegion : regions.values()) {
                    if(wgRegion.getOwners().getPlayers().contains(player.getName().toLowerCase())) regionCount++;
                }
            }
            return regionCount;
        } 
    }
    
    public boolean isPluginEnabled(){
        return pluginEnabled;
    }
    
    public void togglePlugin(CommandSender sender){
        try {
            // The new state comes from the value in the file, not from pluginEnabled. The file is
            // saved before the field changes, so an IOException leaves the in-memory state as it
            // was.
            if (config.getBoolean("PLUGIN_ENABLED")) {
                config.set("PLUGIN_ENABLED", false);
                config.save(file);
                pluginEnabled = false;
                // A null sender toggles silently. Otherwise the sender gets PLUGIN_DISABLED,
                // message 8, here and PLUGIN_ENABLED, message 7, below.
                if (sender != null)
                    sender.sendMessage(getMessage(8));
            } else {
                config.set("PLUGIN_ENABLED", true);
                config.save(file);
                pluginEnabled = true;
                if (sender != null)
                    sender.sendMessage(getMessage(7));
            }
        } catch (IOException ex) {
            Logger.getLogger(ConfigUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void loadConfig(){
        try {
            // A missing file is written with defaults first, so the load below always has a file
            // to read.
            if(!file.exists()) createDefaultConfig();
            config.load(file);
            
            maxClaimPermissionEnabled = config.getBoolean("MAX_CLAIM_PERMISSION_ENABLED");
            pluginEnabled = config.getBoolean("PLUGIN_ENABLED");

            if (maxClaimPermissionEnabled) {
                Set<String> groups
                        = config.getConfigurationSection("MAX_CLAIM_PERMISSION_SECTION.wgautoname").getKeys(true);

                if (groups.size() > 0) {
                    Bukkit.getLogger().log(Level.INFO, "[WGAutoName] Plugin permissions found and enabled:");
                    // The defaults are discarded and replaced by an array sized to the found keys,
                    // filled in iteration order by registerPermission.
                    this.permissionGroups = new String[groups.size()][2];
                    
                    int index = -1;
                    for (String group : groups) {
                        index++;
                        registerPermission(index, group);
                    }

                } else {
                    Bukkit.getLogger().log(Level.INFO, "[WGAutoName] Plugin permissions is not found! Defaults plugin permissions loaded.");
                }
            } else {
                Bukkit.getLogger().log(Level.INFO, "[WGAutoName] Plugin permissions is disabled!");
            }
            
            Set<String> messageKeys
                    = config.getConfigurationSection("MESSAGES").getKeys(true);

            // Any MESSAGES entry triggers a pass over all messages. Missing keys keep their
            // built-in text, and the '&' colour codes stored on disk turn back into '§'.
            if (messageKeys.size() > 0) {
                for(int i = 0; i < messages.length; i++){
                    messages[i][1] = config.getString("MESSAGES."+messages[i][0], messages[i][1]).replaceAll("&", "§");
                }
            }
        } catch (IOException | InvalidConfigurationException e)  { 
            System.out.println(e.toString()); 
        }
    }
    
    private void createDefaultConfig(){
         try {
            config.options().header(header);
            config.set("PLUGIN_ENABLED", true);
            config.set("MAX_CLAIM_PERMISSION_ENABLED", false);
            
            for (int i = 0; i < permissionGroups.length; i++) {
                // Each claim count is stored as an integer. Because the permission nodes contain a
                // dot, each one becomes a nested path.
                config.set("MAX_CLAIM_PERMISSION_SECTION."+permissionGroups[i][0], parseClaimCount(permissionGroups[i][1]));
            }

            // Color codes are stored with '&' instead of '§'
            for (int i = 0; i < messages.length; i++) {
                config.set("MESSAGES."+messages[i][0], messages[i][1].replaceAll("§", "&"));
            }

            config.save(file);
         } catch (IOException e)  { 
             System.out.println(e.toString()); 
         }
    }
    
    public String getMessage(int index){
        // Valid indexes are 1 through messages.length. An index of 0 or beyond the end throws
        // ArrayIndexOutOfBoundsException.
        return messages[index-1][1];
    }
    
    public boolean hasUnlimitPermission(CommandSender sender){
        return sender.hasPermission(getUnlimitPermission());
    }
    
    public boolean hasAdminPermission(CommandSender sender){
        return sender.hasPermission(getAdminPermission());
    }
    
    public boolean hasManualPermission(CommandSender sender){
        return sender.hasPermission(getManualPermission());
    }
    
    public boolean hasCollectPermission(CommandSender sender){
        return sender.hasPermission(getCollectPermission());
    }
    
    private Integer parseClaimCount(String value) {
        try {
            // Surrounding whitespace is ignored. Any non-integer text, including the "null" string
            // that registerPermission stores for a missing value, counts as 0 claims.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String getUnlimitPermission() {
        return unlimitPermission;
    }

    private String getManualPermission() {
        return manualPermission;
    }

    private String getCollectPermission() {
        return collectPermission;
    }

    private String getAdminPermission() {
        return adminPermission;
    }

    public boolean isMaxClaimPermissionEnabled() {
        return maxClaimPermissionEnabled;
    }

    private void registerPermission(int index, String name) {
        
        permissionGroups[index][0] = "wgautoname."+name;
        // String.valueOf turns a missing value into the text "null", which parseClaimCount later
        // reads as 0.
        permissionGroups[index][1] = String.valueOf(config.getString("MAX_CLAIM_PERMISSION_SECTION.wgautoname."+name));
        
        Bukkit.getLogger().log(Level.INFO, "[WGAutoName] Register plugin permission '"
                +permissionGroups[index][0]+"' (Max claims: "+permissionGroups[index][1]+")");
        
    }
    
}
