/*
 * Tracks support sessions between players and supporters through three collections: the queue of
 * waiting players, the supporters currently busy, and the open SupportChannels.
 * requestToEnterQueue adds a player once and notifies every holder of system.supportsystem.notify
 * with an accept command. startSupport takes the player off the queue, marks the supporter busy
 * and opens a channel. finishSupport closes the channel and removes the supporter and the channel
 * again. Only the queue is a CopyOnWriteArrayList, whose iterators work on a snapshot; the other
 * two are plain ArrayLists.
 */
package de.evletor.bungeesystem.manager;

import com.google.common.collect.Lists;

import de.evletor.bungeesystem.supportsystem.SupportChannel;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class SupportManager {

    /**
     * Kept in arrival order, so getFirstInQueue returns the player who has waited longest.
     */
    private CopyOnWriteArrayList<ProxiedPlayer> supportQueue;

    private ArrayList<ProxiedPlayer> supporterInSupport;

    private ArrayList<SupportChannel> supportChannels;

    public SupportManager(){
        this.supportQueue = Lists.newCopyOnWriteArrayList();
        this.supporterInSupport = Lists.newArrayList();
        this.supportChannels = Lists.newArrayList();
    }

    /**
     * Neither whether the player was queued nor whether the supporter is already busy is checked;
     * removeFromQueue simply does nothing if the player is not queued.
     */
    public void startSupport(ProxiedPlayer supporter, ProxiedPlayer player){
        this.removeFromQueue(player);
        this.supporterInSupport.add(supporter);
        // The channel is given this manager so it can refer back to it.
        SupportChannel supportChannel = new SupportChannel(supporter, player, this);
        this.supportChannels.add(supportChannel);

        player.sendMessage(MessageManager.getInstance().getMessage("supportsystem.accepted").replaceAll("%supporter%", supporter.getDisplayName()));
        supporter.sendMessage(MessageManager.getInstance().getMessage("supportsystem.start").replaceAll("%player%", player.getDisplayName()));
    }

    public void finishSupport(SupportChannel supportChannel, ProxiedPlayer finisher){
        supportChannel.finish();

        // Both participants receive the same text, with %finisher% naming whoever ended the
        // session.
        String endingMessage = MessageManager.getInstance().getMessage("supportsystem.finished").replaceAll("%finisher%", finisher.getDisplayName()).replaceAll("%player%", supportChannel.getPlayer().getDisplayName());
        supportChannel.getSupporter().sendMessage(endingMessage);
        supportChannel.getPlayer().sendMessage(endingMessage);

        // ArrayList.remove(Object) drops only the first matching entry.
        this.supporterInSupport.remove(supportChannel.getSupporter());
        this.supportChannels.remove(supportChannel);
    }

    public void requestToEnterQueue(ProxiedPlayer player){
        if(!this.isInQueue(player)) {
            this.addToQueue(player);
            player.sendMessage(MessageManager.getInstance().getMessage("supportsystem.enterqueue"));
            // %command% becomes e.g. "/support accept Steve" for a player named Steve.
            String notifyMessage = MessageManager.getInstance().getMessage("supportsystem.newplayerinqueue").replaceAll("%player%", player.getDisplayName()).replaceAll("%command%", "/support accept " + player.getName());

            for(ProxiedPlayer all : ProxyServer.getInstance().getPlayers()){
                if(all.hasPermission("system.supportsystem.notify")){
                    all.sendMessage(notifyMessage);
                }
            }
        }else{
            player.sendMessage(MessageManager.getInstance().getMessage("supportsystem.alreadyinqueue"));
        }
    }

    /**
     * Returns the first channel in which the player is either the supported player or the
     * supporter, or null if there is none.
     */
    public SupportChannel getSupportChannelFromPlayer(ProxiedPlayer player){
        for(SupportChannel channels : this.supportChannels){
            if(channels.getPlayer().equals(player) || channels.getSupporter().equals(player)){
                return channels;
            }
        }
        return null;
    }

    private void addToQueue(ProxiedPlayer player){
        // The guard keeps each player in the queue at most once.
        if(!isInQueue(player)){
            this.supportQueue.add(player);
        }
    }

    public void removeFromQueue(ProxiedPlayer player){
        if(this.isInQueue(player)){
            this.supportQueue.remove(player);
        }
    }

    public boolean isInQueue(ProxiedPlayer player){
        return this.supportQueue.contains(player);
    }

    public ProxiedPlayer getFirstInQueue(){
        if(this.supportQueue.isEmpty()){
            return null;
        }
        return this.supportQueue.get(0);
    }

    public CopyOnWriteArrayList<ProxiedPlayer> getSupportQueue() {
        return supportQueue;
    }

    public ArrayList<ProxiedPlayer> getSupporterInSupport() {
        return supporterInSupport;
    }
}
