// Stand-in for the Paper API: the known commands, by name, "prefix:name" and alias.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class CommandMap {
    private final Server server;
    private final Map<String, Command> known = new LinkedHashMap<>();

    public CommandMap(Server server) { this.server = server; }

    /** Registers name, prefix:name and the aliases not taken yet; false when the name was taken. */
    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT);
        known.put(prefix + ":" + name, command);
        for (String a : command.getAliases()) {
            a = a.toLowerCase(Locale.ROOT);
            known.put(prefix + ":" + a, command);
            known.putIfAbsent(a, command);
        }
        return known.putIfAbsent(name, command) == null;
    }

    public Command getCommand(String name) { return known.get(name.toLowerCase(Locale.ROOT)); }

    /**
     * For the host: runs a command line ("/" optional) as the sender. False when no command has that
     * name ("Unknown command" is sent); an exception of the executor is logged and the sender told.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = strip(commandLine).split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command c = getCommand(label);
        if (c == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        try {
            c.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            String msg = "Unhandled exception executing command '" + label + "'";
            if (c instanceof PluginCommand pc) pc.getPlugin().getLogger().log(Level.SEVERE, msg + " in plugin "
                    + pc.getPlugin().getName(), t);
            else server.print("[log server] SEVERE " + msg + ": " + t);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    /**
     * For the host: completions of a command line; the last word may be empty ("/mms " completes the
     * first argument). The first word completes to command names; without a completer, to player names.
     */
    public List<String> complete(CommandSender sender, String commandLine) {
        String[] parts = strip(commandLine).split(" ", -1);
        List<String> out = new ArrayList<>();
        String last = parts[parts.length - 1].toLowerCase(Locale.ROOT);
        if (parts.length == 1) {
            for (Map.Entry<String, Command> e : known.entrySet()) {
                String p = e.getValue().getPermission();
                if (e.getKey().startsWith(last) && (p == null || p.isEmpty() || sender.hasPermission(p))) {
                    out.add("/" + e.getKey());
                }
            }
            return out;
        }
        Command c = getCommand(parts[0]);
        if (c == null) return out;
        List<String> r = c.tabComplete(sender, parts[0].toLowerCase(Locale.ROOT),
                Arrays.copyOfRange(parts, 1, parts.length));
        if (r != null) return r;
        for (Player p : server.getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) out.add(p.getName());
        }
        return out;
    }

    private static String strip(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }
}
