// Stand-in for the Paper API: Container, a block with an inventory (chests, barrels, furnaces, hoppers...).
package org.bukkit.block;

public interface Container extends TileState {}
