/*
 * Plugin entry point. On enable it saves the default config, builds the data store, loads messages
 * for the configured locale (default "ru"), and hands one WhitelistCommand both the executor and
 * tab-completer roles for /tw. It also registers the player listener and, if enabled in config,
 * starts an hourly sweep that drops inactive players. On disable it writes the data store to disk.
 */
package com.zalrifen.timewhitelist;

import com.zalrifen.timewhitelist.command.WhitelistCommand;
import com.zalrifen.timewhitelist.data.DataManager;
import com.zalrifen.timewhitelist.listener.PlayerListener;

import org.bukkit.plugin.java.JavaPlugin;

public final class TimeWhitelist extends JavaPlugin {
    private DataManager dataManager;
    private Messages msg;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // The DataManager must exist before WhitelistCommand is built, because its constructor reads
        // getDataManager() once and keeps that reference.
        dataManager = new DataManager(this);

        String locale = getConfig().getString("locale", "ru");
        msg = new Messages(this, locale);

        WhitelistCommand cmd = new WhitelistCommand(this, msg);
        getCommand("tw").setExecutor(cmd);
        getCommand("tw").setTabCompleter(cmd);

        getServer().getPluginManager().registerEvents(new PlayerListener(this, msg), this);

        getLogger().info("TimeWhitelist запущен. Локаль: " + locale);

        startAutoSweep();
    }

    @Override
    public void onDisable() {
        // The DataManager is null if onEnable stopped before creating it, so there is nothing to
        // flush.
        if (dataManager != null) dataManager.flushToDisk();
    }

    public DataManager getDataManager() { return dataManager; }
    public Messages getMessages() { return msg; }

    private void startAutoSweep() {
        // Auto-clear stays off unless auto-clear.enabled is set to true. The inactivity window
        // defaults to "30d".
        if (!getConfig().getBoolean("auto-clear.enabled", false)) return;

        String rawTime = getConfig().getString("auto-clear.time", "30d");
        long sweepMs = DataManager.parseDuration(rawTime);
        // A duration that parseDuration turns into zero or less is logged as a warning and
        // replaced by 30 days: 30 × 86,400,000 = 2,592,000,000 ms.
        if (sweepMs <= 0L) {
            getLogger().warning(msg.get("auto-clear-bad-time", "Некорректное время автоочистки"));
            sweepMs = 30L * 86400000L;
        }
        final long finalSweepMs = sweepMs;

        // 20 ticks per second × 3600 seconds = 72,000 ticks. Passing this as both delay and period
        // makes the first sweep run one hour after enable and then every hour.
        final long checkTicks = 20L * 60L * 60L;

        getServer().getScheduler().runTaskTimer(this, () -> {
            int gone = dataManager.sweepOldPlayers(finalSweepMs);
            if (gone > 0) {
                getLogger().info(msg.coloredReplace(
                        "auto-clear-log",
                        "&7Автоочистка: удалено %count% игроков...",
                        "count", String.valueOf(gone),
                        "time", humanTime(finalSweepMs)
                ));
            }
        }, checkTicks, checkTicks);
    }

    /**
     * Reports only the largest whole unit, rounding down. 90,000,000 ms gives 1 day; 7,200,000 ms
     * gives 0 days, so it shows 2 hours; 59,999 ms shows 0 minutes.
     */
    private String humanTime(long ms) {
        long days = ms / (24L*60L*60L*1000L);
        if (days > 0) return days + " " + msg.get("time-days", "дн.");
        long hours = ms / (60L*60L*1000L);
        if (hours > 0) return hours + " " + msg.get("time-hours", "ч.");
        return (ms / (60L*1000L)) + " " + msg.get("time-minutes", "мин.");
    }
}
