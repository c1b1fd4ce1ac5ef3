// Stand-in for the Paper API: CaveSpider.
package org.bukkit.entity;

import org.bukkit.Location;

public class CaveSpider extends Spider {
    public CaveSpider(Location at) { super(at); }
}
