/*
 * Enforces mutes on chat and refreshes tab lists on server changes. For normal chat from a muted
 * player, it loads the current ban record. If the record's unbanTime has passed, it lifts the mute
 * and lets the message through. Otherwise it cancels the message and tells the player the reason,
 * plus the time left for a temporary mute. Each connect, disconnect and switch event re-applies
 * TablistManager.setTablist to every online player.
 */
package de.evletor.bungeesystem.listener;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.manager.BanManager;
import de.evletor.bungeesystem.manager.MessageManager;
import de.evletor.bungeesystem.manager.TablistManager;
import de.evletor.bungeesystem.util.DataFetcher;

import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerChatListener implements Listener {

    @EventHandler
    public void onChat(ChatEvent event) {
        BanManager banManager = BungeeSystem.getInstance().getBanManager();
        // The cast assumes every chat event comes from a player connection.
        ProxiedPlayer player = (ProxiedPlayer) event.getSender();
        UUID uuid = player.getUniqueId();

        // Commands are skipped, so muted players can still run them.
        if (!event.isCommand() && banManager.isMuted(uuid)) {
            String banID = banManager.getCurrentBanID(uuid);
            long unbanMillis = (long) DataFetcher.getBanData("banID", banID, "unbanTime");
            String reason = (String) DataFetcher.getBanData("banID", banID, "reason");
            // An expired mute is cleared on the first chat after it runs out, and returning
            // without cancelling lets that message go out.
            if (banManager.canUnbanOrUnmute(unbanMillis)) {
                banManager.unbanUUID(uuid);
                return;
            }
            event.setCancelled(true);
            // isPerma reads unbanTime again from the same record; -1 marks a permanent mute.
            if (banManager.isPerma(banID)) {
                player.sendMessage(MessageManager.getInstance().getMessage("bansystem.ismuted.perma")
                        .replace("%reason%", reason));
            } else {
                player.sendMessage(MessageManager.getInstance().getMessage("bansystem.ismuted.temp")
                        .replace("%reason%", reason)
                        .replaceAll("%time%", banManager.getTimeFormatUntilUnbanOrUnmute(unbanMillis)));
            }
        }
    }

    @EventHandler
    public void onServerConnect(ServerConnectEvent event) {
        // Every online player is refreshed, not only the player named in the event.
        for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
            TablistManager.setTablist(all);
        }
    }

    @EventHandler
    public void onServerDisconnect(ServerDisconnectEvent event) {
        for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
            TablistManager.setTablist(all);
        }
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
            TablistManager.setTablist(all);
        }
    }
}
