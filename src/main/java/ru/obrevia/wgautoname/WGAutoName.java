/*
 * Bukkit plugin entry point that activates only when both WorldGuard and WorldEdit are loaded,
 * then starts metrics, loads config.yml through ConfigUtils and builds a PlayerListener from the
 * config and WorldGuard. Commands pass an authorization check before the single "global"
 * subcommand toggles the plugin through ConfigUtils. Disabling unregisters the listener and drops
 * the stored plugin references.
 */
package ru.obrevia.wgautoname;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public class WGAutoName extends JavaPlugin {

  /**
   * Set to this only once both dependencies are found, and cleared again on disable.
   */
  private WGAutoName plugin = null;
  private ConfigUtils config = null;
  private boolean enabled = false;
  private WorldEditPlugin worldEdit = null;
  private WorldGuardPlugin worldGuard = null;
  private PlayerListener playerListener = null;

  @Override
  public void onEnable() {

    // check dependences
    if (Bukkit.getPluginManager().getPlugin("WorldGuard") != null && Bukkit.getPluginManager()
        .getPlugin("WorldGuard") instanceof WorldGuardPlugin
        && Bukkit.getPluginManager().getPlugin("WorldEdit") != null
        && Bukkit.getPluginManager()
        .getPlugin("WorldEdit") instanceof WorldEditPlugin) {
      // enabling metrics
      try {
        (new MetricsLite(this)).start();
      } catch (IOException e) {
        // metrics could not be started
        getLogger().log(Level.WARNING, "[Metrics] {0}", e.getMessage());
      }
      // print to console
      Bukkit.getLogger()
          .log(Level.INFO, "[WGAutoName] WorldGuard and WorldEdit is found, WGAutoName enabled!");
      plugin = this;
      // init configs
      config = new ConfigUtils(plugin, new File(getDataFolder(), "config.yml"));
      // The instanceof checks above guarantee both casts succeed.
      worldGuard = (WorldGuardPlugin) Bukkit.getPluginManager().getPlugin("WorldGuard");
      worldEdit = (WorldEditPlugin) Bukkit.getPluginManager().getPlugin("WorldEdit");
      // create player listener
      playerListener = new PlayerListener(plugin, config, worldGuard);
    } else {
      // print to console
      Bukkit.getLogger().log(Level.INFO,
          "[WGAutoName] WorldGuard or WorldEdit isn't found, WGAutoName wasn't enabled!");
    }
  }

  @Override
  public void onDisable() {
    // Unregisters every event handler that the listener registered.
    HandlerList.unregisterAll(playerListener);
    worldGuard = null;
    worldEdit = null;
    playerListener = null;
    plugin = null;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // sender isn't authorized, return message about that
    if (!isAuthorized(sender)) {
      sender.sendMessage(config.getMessage(9));
      // Returning true, here and below, stops Bukkit from printing the command's usage text.
      return true;
    }
    // Needs exactly one argument, matched case-insensitively: "GLOBAL" toggles, but "global x"
    // does nothing.
    if (args.length == 1 && args[0].equalsIgnoreCase("global")) {
      // run the "global" subcommand
      config.togglePlugin(sender);
    }
    // other cases
    return true;
  }

  private boolean isAuthorized(CommandSender sender) {
    // Both console types pass without a permission check; senders that are neither consoles nor
    // players, such as command blocks, fall through to false.
    if (sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender) {
      return true;
    } else if (sender instanceof Player) {
      // A player passes by being op or holding the admin permission that ConfigUtils checks.
      if (sender.isOp() || config.hasAdminPermission(sender)) {
        return true;
      }
    }
    return false;
  }

}
