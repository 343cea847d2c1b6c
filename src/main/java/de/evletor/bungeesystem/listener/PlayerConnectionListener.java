/*
 * Handles the player lifecycle on the proxy. At login, a player with an active ban is refused with
 * a kick message, and an expired ban is lifted instead. After login, the player is registered or
 * updated through DataManager, their stored online time is loaded into the OnlineTimeManager
 * cache, and permitted players get an update notice. On disconnect, the cached time is written
 * back and removed, and the player leaves the support queue and any open support channel.
 * onDisconnect reads the cache entry that onJoin put there.
 */
package de.evletor.bungeesystem.listener;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.manager.BanManager;
import de.evletor.bungeesystem.manager.ConfigManager;
import de.evletor.bungeesystem.manager.DataManager;
import de.evletor.bungeesystem.manager.MessageManager;
import de.evletor.bungeesystem.manager.OnlineTimeManager;
import de.evletor.bungeesystem.manager.SupportManager;
import de.evletor.bungeesystem.spigotorg.UpdateChecker;
import de.evletor.bungeesystem.util.DataFetcher;

import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerConnectionListener implements Listener {

    @EventHandler
    public void onJoin(PostLoginEvent event) {
        ConfigManager configManager = BungeeSystem.getInstance().getConfigManager();
        DataManager dataManager = BungeeSystem.getInstance().getDataManager();
        ProxiedPlayer player = event.getPlayer();
        // registrieren des Spielers, falls noch nicht registriert
        if (!dataManager.isRegistered(player.getUniqueId())) {
            dataManager.register(player);
            // Sent only on first registration and only when the config flag is on, to all online
            // players, the new one included.
            if (configManager.is("firstjoinmessage")) {
                for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
                    all.sendMessage(BungeeSystem.getInstance().getMessageManager().getMessage(
                            "firstjoinmessage" , player
                    ));
                }
            }
        } else {
            dataManager.update(player);
        }
        // Seeds the per-player cache with the online time stored in the database; onDisconnect
        // writes it back.
        BungeeSystem.getInstance().getOnlineTimeManager().getSecondCasch().put(player,BungeeSystem.getInstance()
                .getOnlineTimeManager().getOnlinetimeFromDB(player.getUniqueId()));
        if (player.hasPermission("system.notify.update") && UpdateChecker.isNewerVersionAvailable()) {
            player.sendMessage("§7There is a newer version of the §dBungeeSystem §7plugin. Please download the new " +
                    "version to prevent bugs.\n §e~DevMaxwell");
        }
    }

    @EventHandler
    public void onLogin(LoginEvent event) {
        // LoginEvent fires before the player exists on the proxy, so only the connection's UUID is
        // available, and cancelling refuses the login.
        UUID uuid = event.getConnection().getUniqueId();
        BanManager banManager = BungeeSystem.getInstance().getBanManager();
        if (banManager.isBanned(uuid)) {
            String banID = banManager.getCurrentBanID(uuid);
            long unbanMillis = (long) DataFetcher.getBanData("banID", banID, "unbanTime");
            // An expired ban is cleared here and the login goes ahead without a kick.
            if (banManager.canUnbanOrUnmute(unbanMillis)) {
                banManager.unbanUUID(uuid);
                return;
            }
            String reason = (String) DataFetcher.getBanData("banID", banID, "reason");
            String kickMessage = "";

            // Formatted for every ban, including a permanent one where unbanMillis is -1, but only
            // the temporary message uses it.
            String unbanTime = banManager.getTimeFormatUntilUnbanOrUnmute(unbanMillis);
            if (banManager.isPerma(banID)) {
                kickMessage = MessageManager.getInstance()
                        .getMessage("bansystem.kickmessage.perma").replace("%reason%", reason);
            } else {
                kickMessage = MessageManager.getInstance().getMessage("bansystem.kickmessage.temp")
                        .replace("%reason%", reason).replaceAll("%time%", unbanTime);
            }
            event.setCancelled(true);
            // The cancel reason is the text the refused player sees.
            event.setCancelReason(kickMessage);
        }
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        ProxiedPlayer player = event.getPlayer();
        OnlineTimeManager onlineTimeManager = BungeeSystem.getInstance().getOnlineTimeManager();
        // Saves the cached value before the next line removes the entry; swapping the two would
        // lose it.
        onlineTimeManager.setOnlineTime(event.getPlayer().getUniqueId(), onlineTimeManager.getSecondCasch().get(player));
        onlineTimeManager.getSecondCasch().remove(player);
        SupportManager supportManager = BungeeSystem.getInstance().getSupportManager();
        // Leaving the queue and closing any open channel stops support state from pointing at a
        // player who has gone.
        supportManager.removeFromQueue(player);
        if (supportManager.getSupportChannelFromPlayer(player) != null) {
            supportManager.finishSupport(supportManager.getSupportChannelFromPlayer(player), player);
        }
    }
}
