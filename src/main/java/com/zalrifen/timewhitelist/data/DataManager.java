/*
 * Keeps the whitelist in memory as a map from lowercased nick to a mutable PlayerData, filled from
 * data.yml when the object is built. Every method that changes the map, including the
 * expired-entry removal inside isAllowed, ends with flushToDisk, so the whole players section of
 * the file is rewritten to mirror the map. Lookups try the normalized key first; isAllowed,
 * removePlayer and setGuarded then fall back to a case-insensitive scan of stored nicks. The
 * static parseDuration turns strings such as "7d", "12h" or "30m" into milliseconds, the unit
 * addTempPlayer takes.
 */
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

public class DataManager {
    
    private final TimeWhitelist plugin;
    private final File dataFile;
    /**
     * Replaced on each load; flushToDisk reuses it, so top-level keys in data.yml other than
     * "players" are kept on save.
     */
    private FileConfiguration dataConfig;
    /**
     * Keys are always normalize(nick); the values are the same objects that getAllPlayers hands
     * out, so changes made through them are visible here.
     */
    private final Map<String, PlayerData> players = new ConcurrentHashMap<>();

    public DataManager(TimeWhitelist plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
        loadFromDisk();
    }

    public static long parseDuration(String raw) {
        // Lowercasing and trimming let " 7D" parse the same as "7d".
        raw = raw.toLowerCase().trim();
        try {
            // replace strips every "d", so "7d" becomes "7" and yields 7 * 86,400,000 =
            // 604,800,000 ms.
            if (raw.endsWith("d")) return Long.parseLong(raw.replace("d", "")) * 86400000L;
            if (raw.endsWith("h")) return Long.parseLong(raw.replace("h", "")) * 3600000L;
            if (raw.endsWith("m")) return Long.parseLong(raw.replace("m", "")) * 60000L;
            // A bare number counts as days: "3" gives 259,200,000 ms.
            return Long.parseLong(raw) * 86400000L;
        } catch (NumberFormatException e) {
            // -1 is returned for anything Long.parseLong rejects, such as "abc" or a lone "h" that
            // leaves an empty string.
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
        if (!dataFile.exists()) {
            // With replace set to false, an existing file is never overwritten.
            plugin.saveResource("data.yml", false);
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        // Cleared so a reload drops entries no longer present in the file.
        players.clear();
        if (dataConfig.isConfigurationSection("players")) {
            for (String key : dataConfig.getConfigurationSection("players").getKeys(false)) {
                String nick = dataConfig.getString("players." + key + ".name", key);
                long lastSeen = dataConfig.getLong("players." + key + ".lastLogin", 0L);
                boolean guarded = dataConfig.getBoolean("players." + key + ".guarded", false);
                long expires = dataConfig.getLong("players." + key + ".expirationTime", 0L);
                // The map key comes from the stored name, not the YAML key; if two sections
                // normalize to the same nick, the later one overwrites the earlier.
                players.put(normalize(nick), new PlayerData(nick, lastSeen, guarded, expires));
            }
        }
    }

    public void flushToDisk() {
        // Dropping the whole section first means entries removed from the map also disappear from
        // the file.
        dataConfig.set("players", null);
        for (Map.Entry<String, PlayerData> entry : players.entrySet()) {
            String key = "players." + entry.getKey();
            dataConfig.set(key + ".name", entry.getValue().getNick());
            dataConfig.set(key + ".lastLogin", entry.getValue().getLastSeen());
            dataConfig.set(key + ".guarded", entry.getValue().isGuarded());
            dataConfig.set(key + ".expirationTime", entry.getValue().getPassExpires());
        }
        try {
            dataConfig.save(dataFile);
        } catch (IOException ex) {
            // On failure only a log line is written; the in-memory map keeps the change while the
            // file stays at its previous state.
            plugin.getLogger().severe("Ошибка сохранения: " + ex.getMessage());
        }
    }

    /**
     * The scan over stored nicks is a fallback to the lookup by normalized key.
     * Checking access also deletes an expired temporary entry and saves.
     */
    public boolean isAllowed(String nick) {
        String lower = normalize(nick);
        PlayerData playerData = players.get(lower);
        if (playerData == null) {
            for (Map.Entry<String, PlayerData> e : players.entrySet()) {
                if (e.getValue().getNick().equalsIgnoreCase(nick)) {
                    lower = e.getKey();
                    playerData = e.getValue();
                    break;
                }
            }
            if (playerData == null) return false;
        }
        // An entry with passExpires 0 is permanent and never takes this branch.
        if (playerData.isPassExpired()) {
            // The key found by the scan is used here, so a fallback match is removed as well.
            players.remove(lower);
            flushToDisk();
            return false;
        }
        return true;
    }

    public boolean addPlayer(String nick) {
        String lower = normalize(nick);
        // A duplicate returns false and changes nothing, so an existing temporary entry is not
        // made permanent.
        if (players.containsKey(lower)) return false;
        // lastSeen 0 marks "never logged in" and passExpires 0 marks "permanent".
        players.put(lower, new PlayerData(nick, 0L, false, 0L));
        flushToDisk();
        return true;
    }

    public boolean addTempPlayer(String nick, long durationMs) {
        String lower = normalize(nick);
        // The deadline is absolute: a duration of 86,400,000 at time T expires at T + 86,400,000.
        long deadLine = System.currentTimeMillis() + durationMs;
        PlayerData old = players.get(lower);
        // An existing entry, permanent or not, has its deadline replaced, which turns a permanent
        // entry temporary; the method returns true in both paths.
        if (old != null) {
            old.setPassExpires(deadLine);
            flushToDisk();
            return true;
        }
        players.put(lower, new PlayerData(nick, 0L, false, deadLine));
        flushToDisk();
        return true;
    }

    public boolean removePlayer(String nick) {
        String lower = normalize(nick);
        PlayerData playerData = players.get(lower);
        if (playerData == null) {
            for (Map.Entry<String, PlayerData> e : players.entrySet()) {
                if (e.getValue().getNick().equalsIgnoreCase(nick)) {
                    lower = e.getKey();
                    playerData = e.getValue();
                    break;
                }
            }
            if (playerData == null) return false;
        }
        players.remove(lower);
        flushToDisk();
        return true;
    }

    public boolean setGuarded(String nick, boolean guarded) {
        String lower = normalize(nick);
        PlayerData playerData = players.get(lower);
        if (playerData == null) {
            // The key isn't needed here because the found object is mutated in place.
            for (Map.Entry<String, PlayerData> e : players.entrySet()) {
                if (e.getValue().getNick().equalsIgnoreCase(nick)) {
                    playerData = e.getValue();
                    break;
                }
            }
            if (playerData == null) return false;
        }
        playerData.setGuarded(guarded);
        flushToDisk();
        return true;
    }

    public void markSeen(String nick) {
        String lower = normalize(nick);
        // Only the exact normalized key is checked; unknown nicks are ignored and no entry is
        // created.
        PlayerData playerData = players.get(lower);
        if (playerData != null) {
            playerData.setLastSeen(System.currentTimeMillis());
            // The stored nick takes the capitalization of the latest login, and flushToDisk writes
            // that as the name.
            if (!playerData.getNick().equals(nick)) {
                playerData.setNick(nick);
            }
            flushToDisk();
        }
    }

    /**
     * Guarded entries are never swept, nor are entries with lastSeen 0 (never logged in), so a
     * freshly added player waits for a first login. For example, 30 days gives the threshold
     * now - 2,592,000,000.
     */
    public int sweepOldPlayers(long maxAwayMs) {
        long threshold = System.currentTimeMillis() - maxAwayMs;
        int swept = 0;
        Iterator<Map.Entry<String, PlayerData>> it = players.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PlayerData> entry = it.next();
            PlayerData playerData = entry.getValue();
            // Both comparisons are strict, so an entry whose lastSeen equals the threshold stays.
            if (!playerData.isGuarded() && playerData.getLastSeen() > 0L && playerData.getLastSeen() < threshold) {
                it.remove();
                swept++;
            }
        }
        // The file is written only when at least one entry was removed.
        if (swept > 0) flushToDisk();
        return swept;
    }

    public Collection<PlayerData> getAllPlayers() {
        // A snapshot list: later map changes don't show in it, though the PlayerData objects
        // inside are shared.
        return new ArrayList<>(players.values());
    }
}
