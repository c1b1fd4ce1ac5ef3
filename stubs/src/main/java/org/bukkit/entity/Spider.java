// Stand-in for the Paper API: Spider.
package org.bukkit.entity;

import org.bukkit.Location;

public class Spider extends Monster {
    public Spider(Location at) { super(at); }
}
