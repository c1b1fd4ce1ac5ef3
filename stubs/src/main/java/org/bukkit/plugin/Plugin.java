// Stand-in for the Paper API: a plug-in as the server and other plug-ins see it.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    boolean isEnabled();

    PluginDescriptionFile getPluginMeta();

    void onLoad();

    void onEnable();

    void onDisable();
}
