// Stand-in for the Paper API: Enemy, the trait of hostile entities.
package org.bukkit.entity;

public interface Enemy {}
