// Stand-in for the Paper API: a command with its name, aliases, usage and permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String usage = "";
    private String permission;
    private String permissionMessage;

    protected Command(String name) { this.name = name; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }

    public String getUsage() { return usage; }

    public Command setUsage(String usage) { this.usage = usage == null ? "" : usage; return this; }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    public void setPermissionMessage(String permissionMessage) { this.permissionMessage = permissionMessage; }

    /** True when the sender may run it; else he is told so. */
    public boolean testPermission(CommandSender target) {
        // A permission listing several names separated by semicolons is checked here as one single
        // name, while Bukkit splits it and lets the sender through on any one of the names.
        if (permission == null || permission.isEmpty() || target.hasPermission(permission)) return true;
        target.sendMessage(Component.text(permissionMessage != null ? permissionMessage
                : "I'm sorry, but you do not have permission to perform this command."));
        return false;
    }
}
