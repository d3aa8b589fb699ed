/*
 * Handles /tw subcommands by sending the first argument, in lower case, to a handler for that
 * action. Each handler checks its argument count, calls the shared DataManager, and replies with a
 * colour-coded message. The message is looked up by key, with fallback text if the key is absent.
 * Durations are parsed with DataManager.parseDuration and echoed back through humanTime. Listing
 * shows ten players per page. Tab completion suggests subcommand names, and player nicknames for
 * remove, guard and unguard. Every path returns true, so the server never prints its own usage
 * line for the command.
 */
package com.zalrifen.timewhitelist.command;

import com.zalrifen.timewhitelist.Messages;
import com.zalrifen.timewhitelist.TimeWhitelist;
import com.zalrifen.timewhitelist.data.DataManager;
import com.zalrifen.timewhitelist.data.PlayerData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class WhitelistCommand implements CommandExecutor, TabCompleter {
    /**
     * Taken once from the plugin in the constructor, so the plugin must create its DataManager
     * before building this executor.
     */
    private final DataManager dataManager;
    private final Messages msg;

    public WhitelistCommand(TimeWhitelist plugin, Messages msg) {
        this.dataManager = plugin.getDataManager();
        this.msg = msg;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(msg.colored("cmd-no-args", "&cИспользуйте: /tw ..."));
            return true;
        }

        // Lower-casing lets "ADD" or "Add" reach the same handler. Nicknames in later arguments
        // are passed on unchanged.
        String action = args[0].toLowerCase();

        switch (action) {
            case "add":     return addPlayer(sender, args);
            case "addtime": return addTempPlayer(sender, args);
            case "remove":  return removePlayer(sender, args);
            case "clear":   return sweepPlayers(sender, args);
            case "guard":   return toggleGuard(sender, args, true);
            case "unguard": return toggleGuard(sender, args, false);
            case "list":    return listPlayers(sender, args);
            default:
                sender.sendMessage(msg.colored("cmd-unknown", "&cНеизвестная команда."));
                return true;
        }
    }

    private boolean addPlayer(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "/tw add <ник>");
            return true;
        }

        String nick = args[1];
        // A false result is reported as the player already being listed.
        if (dataManager.addPlayer(nick)) {
            sender.sendMessage(msg.coloredReplace("cmd-add-success", "&aИгрок %nick% добавлен.", "nick", nick));
        } else {
            sender.sendMessage(msg.coloredReplace("cmd-add-already", "&cИгрок %nick% уже есть.", "nick", nick));
        }
        return true;
    }

    private boolean addTempPlayer(CommandSender sender, String[] args) {
        // A missing nickname or duration gets the same format hint as a duration that cannot be
        // parsed.
        if (args.length < 3) {
            sender.sendMessage(msg.colored("cmd-addtime-format", "&cФормат времени: 7d, 12h, 30m"));
            return true;
        }

        String nick = args[1];
        long ms = DataManager.parseDuration(args[2]);

        // Any duration of zero or less is refused here, so addTempPlayer only ever receives a
        // positive length.
        if (ms <= 0) {
            sender.sendMessage(msg.colored("cmd-addtime-format", "&cФормат времени: 7d, 12h, 30m"));
            return true;
        }

        dataManager.addTempPlayer(nick, ms);
        sender.sendMessage(msg.coloredReplace(
                "cmd-addtime-success",
                "&aИгрок %nick% добавлен на %time%.",
                "nick", nick,
                "time", humanTime(ms)
        ));
        return true;
    }

    private boolean removePlayer(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "/tw remove <ник>");
            return true;
        }

        String nick = args[1];
        // A false result is reported as the player not being found.
        if (dataManager.removePlayer(nick)) {
            sender.sendMessage(msg.coloredReplace("cmd-remove-success", "&aИгрок %nick% удалён.", "nick", nick));
        } else {
            sender.sendMessage(msg.coloredReplace("cmd-remove-not-found", "&cИгрок %nick% не найден.", "nick", nick));
        }
        return true;
    }

    /**
     * clear takes only a duration, with no nickname. The inactivity rule itself is applied by
     * sweepOldPlayers, which returns how many players it removed.
     */
    private boolean sweepPlayers(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(msg.colored("cmd-clear-format", "&cФормат времени: 7d, 12h, 30m"));
            return true;
        }

        long ms = DataManager.parseDuration(args[1]);
        if (ms <= 0) {
            sender.sendMessage(msg.colored("cmd-clear-format", "&cФормат времени: 7d, 12h, 30m"));
            return true;
        }

        int gone = dataManager.sweepOldPlayers(ms);
        sender.sendMessage(msg.coloredReplace(
                "cmd-clear-success",
                "&aОчищено %count% игроков (неактив %time%).",
                "count", String.valueOf(gone),
                "time", humanTime(ms)
        ));
        return true;
    }

    /**
     * One handler serves both guard and unguard. The flag selects the usage text, the message key
     * and the fallback text, and is passed straight to setGuarded.
     */
    private boolean toggleGuard(CommandSender sender, String[] args, boolean guard) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "/tw " + (guard ? "guard" : "unguard") + " <ник>");
            return true;
        }

        String nick = args[1];
        if (dataManager.setGuarded(nick, guard)) {
            sender.sendMessage(
                    msg.coloredReplace(
                            guard ? "cmd-guard-on" : "cmd-guard-off",
                            guard ? "&aЗащита для %nick% включена." : "&aЗащита для %nick% снята.",
                            "nick", nick
                    )
            );
        } else {
            sender.sendMessage(msg.coloredReplace(
                    "cmd-guard-not-found",
                    "&cИгрок %nick% не найден.",
                    "nick", nick
            ));
        }
        return true;
    }

    private boolean listPlayers(CommandSender sender, String[] args) {
        // Copied into a list so entries can be reached by index for paging. The order is whatever
        // getAllPlayers returns.
        List<PlayerData> all = new ArrayList<>(dataManager.getAllPlayers());
        if (all.isEmpty()) {
            sender.sendMessage(msg.colored("list-no-players", "&cСписок пуст."));
            return true;
        }

        int perPage = 10;
        // Page count rounds up. For example, 25 players give ceil(2.5) = 3 pages. The list is not
        // empty at this point, so total is at least 1.
        int total = (int) Math.ceil((double) all.size() / perPage);
        int page = 1;

        if (args.length >= 2) {
            try {
                // A non-numeric page falls back to 1, which is always in range. Numbers outside
                // 1..total get the invalid-page message.
                page = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                page = 1;
            }
            if (page < 1 || page > total) {
                sender.sendMessage(msg.colored("list-invalid-page", "&cНет такой страницы."));
                return true;
            }
        }

        // Placeholders are filled by plain string replacement before '&' colour codes are
        // translated.
        String header = msg.get("list-header", "&aСтраница %page%/%total%:")
                .replace("%page%", String.valueOf(page))
                .replace("%total%", String.valueOf(total));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', header));

        // The formatter is created on each call instead of being kept as a shared field, because
        // SimpleDateFormat is not thread-safe. Dates use the server's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        // For page 3 of 25 players, start is 20 and end is min(30, 25) = 25, so entries 20 to 24
        // are shown.
        int start = (page - 1) * perPage;
        int end = Math.min(start + perPage, all.size());

        for (int i = start; i < end; i++) {
            PlayerData p = all.get(i);

            // время последнего входа
            String lastLoginStr;
            // A last-seen value of 0 is shown as the "never" text instead of being formatted as a
            // 1970 date.
            if (p.getLastSeen() == 0L) {
                lastLoginStr = msg.get("list-never", "никогда");
            } else {
                lastLoginStr = sdf.format(new Date(p.getLastSeen()));
            }

            String entry = msg.get("list-entry", "&f%nick% &7- %last_login%")
                    .replace("%nick%", p.getNick())
                    .replace("%last_login%", lastLoginStr);

            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', entry));
        }

        return true;
    }

    /**
     * Same whole-unit rounding as the plugin's helper. 2,700,000 ms has 0 days and 0 hours, so it
     * is shown as 45 minutes.
     */
    private String humanTime(long ms) {
        long days = ms / (24L*60L*60L*1000L);
        if (days > 0) return days + " " + msg.get("time-days", "дн.");
        long hours = ms / (60L*60L*1000L);
        if (hours > 0) return hours + " " + msg.get("time-hours", "ч.");
        return (ms / (60L*1000L)) + " " + msg.get("time-minutes", "мин.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // For the first argument, subcommand names are matched by prefix against the lower-cased
        // input. An empty argument returns all seven names.
        if (args.length == 1) {
            return Arrays.asList("add", "addtime", "remove", "clear", "guard", "unguard", "list")
                    .stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // Only the second argument of remove, guard and unguard completes to known nicknames,
        // matched by prefix ignoring case. Any other position or subcommand gets an empty list.
        if (args.length == 2 &&
                (args[0].equalsIgnoreCase("remove") ||
                        args[0].equalsIgnoreCase("guard") ||
                        args[0].equalsIgnoreCase("unguard"))) {

            return dataManager.getAllPlayers().stream()
                    .map(PlayerData::getNick)
                    .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }
}
