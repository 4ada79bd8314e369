// Stand-in for WorldGuard: a claimed region, an id and its owners.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldguard.domains.DefaultDomain;

public class ProtectedRegion {
    private final DefaultDomain owners = new DefaultDomain();
    private final String id;

    public ProtectedRegion(String id) { this.id = id; }
    public String getId() { return id; }
    public DefaultDomain getOwners() { return owners; }
}
