// Stand-in for the Paper API: a command declared in a plugin.yml, run by its executor.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    /** The executor; false from it sends the usage ("<command>" being the label), line by line. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin "
                    + owner.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) return true;
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(Component.text(line));
            }
        }
        return ok;
    }

    /** The completer's list; null when there is none or it answers null (then player names apply). */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (completer == null || !owner.isEnabled() || (getPermission() != null && !getPermission().isEmpty()
                && !sender.hasPermission(getPermission()))) return null;
        return completer.onTabComplete(sender, this, alias, args);
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
