package com.zalrifen.timewhitelist;

import java.io.File;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Texts of one locale, read from messages_<locale>.yml in the data folder. The jar's copy is saved
 * there on first run, if the jar has one. A key that the file lacks gives the caller's default.
 */
public class Messages {
    private final FileConfiguration texts;

    public Messages(TimeWhitelist plugin, String locale) {
        String fileName = "messages_" + locale + ".yml";
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists() && plugin.getResource(fileName) != null) {
            plugin.saveResource(fileName, false);
        }
        texts = YamlConfiguration.loadConfiguration(file);
    }

    public String get(String key, String def) {
        return texts.getString(key, def);
    }

    public String colored(String key, String def) {
        return ChatColor.translateAlternateColorCodes('&', get(key, def));
    }

    /** Pairs are name, value, ...: each value goes in place of %name%. */
    public String coloredReplace(String key, String def, String... pairs) {
        String text = get(key, def);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("%" + pairs[i] + "%", pairs[i + 1]);
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
