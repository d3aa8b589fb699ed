package com.zalrifen.timewhitelist.data;

import com.zalrifen.timewhitelist.TimeWhitelist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds the whitelist in memory, keyed by nick, and mirrors it to data.yml. Every change rewrites
 * the whole file at once.
 */
public class DataManager {
    
    private final TimeWhitelist plugin;
    private final File dumpFile;
    private FileConfiguration flatData;
    private final Map<String, PlayerData> folks = new ConcurrentHashMap<>();

    public DataManager(TimeWhitelist plugin) {
        this.plugin = plugin;
        this.dumpFile = new File(plugin.getDataFolder(), "data.yml");
        loadFromDisk();
    }

    /**
     * A "d", "h" or "m" suffix picks the unit, and a bare number means days. For example, "2h"
     * gives 7,200,000 ms. Text that is not a number returns -1.
     */
    public static long parseDuration(String raw) {
        raw = raw.toLowerCase().trim();
        try {
            if (raw.endsWith("d")) return Long.parseLong(raw.replace("d", "")) * 86400000L;
            if (raw.endsWith("h")) return Long.parseLong(raw.replace("h", "")) * 3600000L;
            if (raw.endsWith("m")) return Long.parseLong(raw.replace("m", "")) * 60000L;
            return Long.parseLong(raw) * 86400000L;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String normalize(String nick) {
        return nick.toLowerCase();
    }

    /**
     * Copies the bundled data.yml on first run. Entries are keyed by the normalized nick, as every
     * other method keys them. Missing fields fall back to the key as name, 0 for times and false
     * for guarded.
     */
    private void loadFromDisk() {
        if (!dumpFile.exists()) {
            plugin.saveResource("data.yml", false);
        }
        flatData = YamlConfiguration.loadConfiguration(dumpFile);
        folks.clear();
        if (flatData.isConfigurationSection("players")) {
            for (String key : flatData.getConfigurationSection("players").getKeys(false)) {
                String nick = flatData.getString("players." + key + ".name", key);
                long lastSeen = flatData.getLong("players." + key + ".lastLogin", 0L);
                boolean immortal = flatData.getBoolean("players." + key + ".guarded", false);
                long expires = flatData.getLong("players." + key + ".expirationTime", 0L);
                folks.put(normalize(nick), new PlayerData(nick, lastSeen, immortal, expires));
            }
        }
    }

    public void flushToDisk() {
        // The section is cleared first so that removed players do not survive in the file.
        flatData.set("players", null);
        for (Map.Entry<String, PlayerData> entry : folks.entrySet()) {
            String key = "players." + entry.getKey();
            flatData.set(key + ".name", entry.getValue().getNick());
            flatData.set(key + ".lastLogin", entry.getValue().getLastSeen());
            flatData.set(key + ".guarded", entry.getValue().isImmortal());
            flatData.set(key + ".expirationTime", entry.getValue().getPassExpires());
        }
        try {
            flatData.save(dumpFile);
        } catch (IOException ex) {
            // A failed save is only logged, and the in-memory change stays.
            plugin.getLogger().severe("Ошибка сохранения: " + ex.getMessage());
        }
    }

    /**
     * The scan over stored nicks is a fallback to the lookup by normalized key.
     * Checking access also deletes an expired temporary entry and saves.
     */
    public boolean isAllowed(String nick) {
        String lower = normalize(nick);
        PlayerData dude = folks.get(lower);
        if (dude == null) {
            for (Map.Entry<String, PlayerData> e : folks.entrySet()) {
                if (e.getValue().getNick().equalsIgnoreCase(nick)) {
                    lower = e.getKey();
                    dude = e.getValue();
                    break;
                }
            }
            if (dude == null) return false;
        }
        if (dude.isPassExpired()) {
            folks.remove(lower);
            flushToDisk();
            return false;
        }
        return true;
    }

    /**
     * An existing entry, temporary or not, is left as is. New entries have no expiry and lastSeen
     * 0.
     */
    public boolean addPlayer(String nick) {
        String lower = normalize(nick);
        if (folks.containsKey(lower)) return false;
        folks.put(lower, new PlayerData(nick, 0L, false, 0L));
        flushToDisk();
        return true;
    }

    /**
     * The deadline counts from now and replaces any previous one, so it also makes a permanent
     * entry temporary. This method always returns true.
     */
    public boolean addTempPlayer(String nick, long durationMs) {
        String lower = normalize(nick);
        long deadLine = System.currentTimeMillis() + durationMs;
        PlayerData old = folks.get(lower);
        if (old != null) {
            old.setPassExpires(deadLine);
            flushToDisk();
            return true;
        }
        folks.put(lower, new PlayerData(nick, 0L, false, deadLine));
        flushToDisk();
        return true;
    }

    public boolean kickPlayer(String nick) {
        String lower = normalize(nick);
        PlayerData dude = folks.get(lower);
        if (dude == null) {
            for (Map.Entry<String, PlayerData> e : folks.entrySet()) {
                if (e.getValue().getNick().equalsIgnoreCase(nick)) {
                    lower = e.getKey();
                    dude = e.getValue();
                    break;
                }
            }
            if (dude == null) return false;
        }
        folks.remove(lower);
        flushToDisk();
        return true;
    }

    public boolean setImmortal(String nick, boolean immortal) {
        String lower = normalize(nick);
        PlayerData dude = folks.get(lower);
        // No key is needed in the fallback because the entry is changed in place.
        if (dude == null) {
            for (Map.Entry<String, PlayerData> e : folks.entrySet()) {
                if (e.getValue().getNick().equalsIgnoreCase(nick)) {
                    dude = e.getValue();
                    break;
                }
            }
            if (dude == null) return false;
        }
        dude.setImmortal(immortal);
        flushToDisk();
        return true;
    }

    /**
     * Finds the entry by lowercased key only. It stores the nick's current casing and resets the
     * sweep clock.
     */
    public void markSeen(String nick) {
        String lower = normalize(nick);
        PlayerData dude = folks.get(lower);
        if (dude != null) {
            dude.setLastSeen(System.currentTimeMillis());
            if (!dude.getNick().equals(nick)) {
                dude.setNick(nick);
            }
            flushToDisk();
        }
    }

    /**
     * Immortal entries are never swept, nor are entries with lastSeen 0 (never logged in), so a
     * freshly added player waits for a first login. For example, 30 days gives the threshold
     * now - 2,592,000,000.
     */
    public int sweepOldPlayers(long maxAwayMs) {
        long threshold = System.currentTimeMillis() - maxAwayMs;
        int swept = 0;
        Iterator<Map.Entry<String, PlayerData>> it = folks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PlayerData> entry = it.next();
            PlayerData dude = entry.getValue();
            if (!dude.isImmortal() && dude.getLastSeen() > 0L && dude.getLastSeen() < threshold) {
                it.remove();
                swept++;
            }
        }
        if (swept > 0) flushToDisk();
        return swept;
    }

    /**
     * Returns a copy, so callers cannot change the map.
     */
    public Collection<PlayerData> getAllFolks() {
        return new ArrayList<>(folks.values());
    }
}
