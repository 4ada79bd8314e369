// Stand-in for WorldGuard: a player as WorldGuard knows it, by name.
package com.sk89q.worldguard;

public class LocalPlayer {
    private final String name;

    public LocalPlayer(String name) { this.name = name; }
    public String getName() { return name; }
}
