// Stand-in for the Paper API: DataComponentTypes, the item components that the code names.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.TooltipDisplay;

public final class DataComponentTypes {
    public static final DataComponentType.Valued<TooltipDisplay> TOOLTIP_DISPLAY = new DataComponentType.Valued<>("tooltip_display");
    public static final DataComponentType.Valued<Object> POTION_CONTENTS = new DataComponentType.Valued<>("potion_contents");

    private DataComponentTypes() {}
}
