/*
 * Sets a player's tab-list header and footer from the tablist.header and tablist.footer messages,
 * filling in %player%, %onlineplayers% and %server%. It does nothing when modules.tablist is
 * disabled.
 */
package de.evletor.bungeesystem.manager;

import de.evletor.bungeesystem.BungeeSystem;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class TablistManager {

    public static void setTablist(ProxiedPlayer player){
        if(!BungeeSystem.getInstance().getConfigManager().getBooleanFromConfig("modules.tablist")){
            return;
        }

        try {
            // Counts players by iterating the proxy's current player collection once.
            int online = 0;
            for(ProxiedPlayer all : ProxyServer.getInstance().getPlayers()){
                ++online;
            }

            String server = player.getServer().getInfo().getName();

            String header = MessageManager.getInstance().getMessage("tablist.header")
                    .replaceAll("%player%", player.getName())
                    .replaceAll("%onlineplayers%", String.valueOf(online))
                    .replaceAll("%server%", server);
            String footer = MessageManager.getInstance().getMessage("tablist.footer")
                    .replaceAll("%player%", player.getName())
                    .replaceAll("%onlineplayers%", String.valueOf(online))
                    .replaceAll("%server%", server);

            // Any NullPointerException in this block, for example from getServer() before the
            // player is on a server, is swallowed and leaves the tab list unchanged.
            player.setTabHeader(new TextComponent(header), new TextComponent(footer));
        }catch (NullPointerException exeption){

        }
    }
}
