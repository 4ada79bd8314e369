// Stand-in for the Bukkit API: a remote console, only named here.
package org.bukkit.command;

public interface RemoteConsoleCommandSender extends CommandSender {
}
