// Stand-in for the Paper API: WorldBorder, a border's centre, size and warning (kept, not enforced).
package org.bukkit;

public class WorldBorder {
    private Location center;
    private double size = 6.0E7;
    private int warningDistance = 5, warningTime = 15;

    public void setCenter(Location l) { center = l.clone(); }
    public void setSize(double s) { size = s; }
    public int getWarningDistance() { return warningDistance; }
    public void setWarningDistance(int d) { warningDistance = d; }
    public void setWarningTimeTicks(int t) { warningTime = t; }
}
