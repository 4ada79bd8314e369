// Stand-in for WorldGuard: the regions of one world.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.HashMap;
import java.util.Map;

public class RegionManager {
    private final Map<String, ProtectedRegion> regions = new HashMap<>();

    /**
     * The live map is handed out in this stub, whereas WorldGuard's getRegions gives an
     * unmodifiable view.
     */
    public Map<String, ProtectedRegion> getRegions() { return regions; }
    public void addRegion(ProtectedRegion region) { regions.put(region.getId(), region); }
    public void removeRegion(String id) { regions.remove(id); }

    public int getRegionCountOfPlayer(LocalPlayer player) {
        int count = 0;
        for (ProtectedRegion region : regions.values()) {
            if (region.getOwners().getPlayers().contains(player.getName().toLowerCase())) {
                count++;
            }
        }
        return count;
    }
}
