/*
 * Decides each login from the whitelist data. It looks up the player's entry, refuses the login
 * with the "temp-expired" message if the pass has run out, refuses it with "no-access" if
 * isAllowed fails, and otherwise records the login via markSeen. Messages come from msg.colored
 * with a key and fallback text.
 */
package com.zalrifen.timewhitelist.listener;

import com.zalrifen.timewhitelist.Messages;
import com.zalrifen.timewhitelist.TimeWhitelist;
import com.zalrifen.timewhitelist.data.DataManager;
import com.zalrifen.timewhitelist.data.PlayerData;

import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public class PlayerListener implements Listener {

    private final DataManager dataManager;
    private final Messages msg;

    public PlayerListener(TimeWhitelist plugin, Messages msg) {
        // Read once at construction, so the plugin's DataManager must already exist when this
        // listener is built.
        this.dataManager = plugin.getDataManager();
        this.msg = msg;
    }

    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        String nick = player.getName();

        // Matches by stored nick ignoring case over a snapshot, not by map key.
        Optional<PlayerData> maybeData = dataManager.getAllPlayers().stream()
            .filter(p -> p.getNick().equalsIgnoreCase(nick))
            .findFirst();

        // Checked before isAllowed, which deletes and saves an expired entry as a side effect; it
        // is called here for that deletion.
        if (maybeData.isPresent() && maybeData.get().isPassExpired()) {
            dataManager.isAllowed(nick);
            event.disallow(PlayerLoginEvent.Result.KICK_WHITELIST,
                msg.colored("temp-expired", "&cВременка истекла."));
            return;
        }

        // Also covers nicks with no entry at all.
        if (!dataManager.isAllowed(nick)) {
            event.disallow(PlayerLoginEvent.Result.KICK_WHITELIST,
                msg.colored("no-access", "&cНет проходки."));
            return;
        }

        // Reached only on allowed logins, so lastSeen and the stored capitalization change only
        // for players let in.
        dataManager.markSeen(nick);
    }
}
