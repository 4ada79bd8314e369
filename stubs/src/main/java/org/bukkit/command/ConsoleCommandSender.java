// Stand-in for the Bukkit API: the server console, an op with every permission.
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {
    public void sendMessage(String message) { System.out.println(message); }
    public boolean isOp() { return true; }
    public boolean hasPermission(String permission) { return true; }
    public String getName() { return "CONSOLE"; }
}
