// Stand-in for the Paper API: Axis.
package org.bukkit;

public enum Axis { X, Y, Z }
