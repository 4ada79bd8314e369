// Stand-in for WorldGuard: the owners of a region, lower-case names.
package com.sk89q.worldguard.domains;

import java.util.HashSet;
import java.util.Set;

public class DefaultDomain {
    private final Set<String> players = new HashSet<>();

    public Set<String> getPlayers() { return players; }
}
