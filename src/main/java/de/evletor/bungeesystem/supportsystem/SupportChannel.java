/*
 * Relays private chat between one player and one supporter while the channel is open. Construction
 * marks it open and registers it as a proxy listener; onChat then cancels non-command chat from
 * either participant and resends it through sendMessage in the configured sender and receiver
 * formats. finish unregisters the listener, marks the channel closed and removes the supporter
 * from the collection returned by getSupporterInSupport.
 */
package de.evletor.bungeesystem.supportsystem;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.manager.MessageManager;
import de.evletor.bungeesystem.manager.SupportManager;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class SupportChannel implements Listener {

    private ProxiedPlayer supporter;
    private ProxiedPlayer player;
    private boolean isOpen = false;
    private SupportManager supportManager;

    public SupportChannel(ProxiedPlayer supporter, ProxiedPlayer player, SupportManager supportManager) {
        this.supportManager=supportManager;
        this.supporter = supporter;
        this.player = player;
        this.isOpen = true;
        ProxyServer.getInstance().getPluginManager().registerListener(BungeeSystem.getInstance(), this);
    }

    /**
     * The sender sees the sender format naming the other side as receiver, and the other side sees
     * the receiver format naming the sender. Any sender other than the player takes the else
     * branch, where the player sees that sender's name and the supporter sees the sender format
     * naming the player.
     */
    public void sendMessage(ProxiedPlayer sender, String message) {
        if (sender == player) {
            player.sendMessage(MessageManager.getInstance().getMessage("supportsystem.messageformat.sender").replaceAll("%receiver%", supporter.getDisplayName()).replace("%message%", message));
            supporter.sendMessage(MessageManager.getInstance().getMessage("supportsystem.messageformat.receiver").replaceAll("%sender%", sender.getDisplayName()).replace("%message%", message));
        } else {
            player.sendMessage(MessageManager.getInstance().getMessage("supportsystem.messageformat.receiver").replaceAll("%sender%", sender.getDisplayName()).replace("%message%", message));
            supporter.sendMessage(MessageManager.getInstance().getMessage("supportsystem.messageformat.sender").replaceAll("%receiver%", player.getDisplayName()).replace("%message%", message));
        }
    }

    /**
     * After this the channel no longer receives chat events, and the isOpen flag covers any event
     * that is still being handled.
     */
    public void finish() {
        ProxyServer.getInstance().getPluginManager().unregisterListener(this);
        this.isOpen = false;
        this.supportManager.getSupporterInSupport().remove(this.supporter);
    }

    @EventHandler
    public void onChat(ChatEvent event) {
        // Commands are left to their own handlers and are never relayed.
        if(event.isCommand())return;
        ProxiedPlayer player = (ProxiedPlayer) event.getSender();
        // Matching is by object reference, so chat from anyone else is left alone.
        if (player == this.player || player == this.supporter) {
            if(!isOpen)return;
            event.setCancelled(true);
            sendMessage(player, event.getMessage());
        }
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }

    public ProxiedPlayer getSupporter() {
        return supporter;
    }

    public boolean isOpen() {
        return isOpen;
    }
}
