/*
 * Player-side support queue. With no arguments it asks SupportManager to queue the player. "accept
 * <name>" lets staff start support with a queued online player, "finish" closes the caller's open
 * channel, and "list" shows the names in the queue. The queue and channels live in the plugin's
 * shared SupportManager, so they persist between calls.
 */
package de.evletor.bungeesystem.commands.impl;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.commands.ServerCommand;
import de.evletor.bungeesystem.manager.SupportManager;
import de.evletor.bungeesystem.supportsystem.SupportChannel;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class SupportCommand extends ServerCommand {

    public SupportCommand(String module, String name, String usage, String permission, String... aliase) {
        super(module, name, usage, permission, aliase);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer)sender;
            SupportManager supportManager = BungeeSystem.getInstance().getSupportManager();
            if(args.length == 0) {
                // Players with system.supporter never queue themselves and get no reply.
                if(!player.hasPermission("system.supporter")) {
                    // A player who already has a support channel can't queue again.
                    if(supportManager.getSupportChannelFromPlayer(player) == null) {
                        supportManager.requestToEnterQueue(player);
                    } else {
                        sendMessage(sender, "supportsystem.alreadyinsupport");
                    }
                }
            } else if(args.length == 2) {
                // The permission is checked before the subcommand word. So two arguments without
                // permission give no-perms, while two arguments with permission but a word other
                // than "accept" give no reply.
                if(player.hasPermission("supportsystem.accept")) {
                    if(args[0].equalsIgnoreCase("accept")) {
                        ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[1]);
                        if(target != null && target.isConnected()) {
                            // Support can start only with a player who is currently waiting in the
                            // queue.
                            if(supportManager.isInQueue(target)) {
                                supportManager.startSupport(player, target);
                            } else {
                                sendMessage(sender, "supportsystem.notinqueue");
                            }
                        } else {
                            sendMessage(sender, "notonline");
                        }
                    }
                } else {
                    sendNoPerms(sender);
                }
            } else if(args.length == 1) {
                if (args[0].equalsIgnoreCase("finish")) {
                    SupportChannel supportChannel = supportManager.getSupportChannelFromPlayer(player);
                    // The channel must exist and be open; one that exists but is closed counts as
                    // not in support.
                    if (supportChannel != null && supportChannel.isOpen()) {
                        supportManager.finishSupport(supportChannel, player);
                    } else {
                        sendMessage(sender, "supportsystem.notinsupport");
                    }
                } else if(args[0].equalsIgnoreCase("list")) {
                    if(!player.hasPermission("supportsystem.list")) {
                        sendNoPerms(sender);
                    } else {
                        // Joined the same way as the report reasons. An empty queue sends only the
                        // prefix and a space.
                        String names = "";
                        for (ProxiedPlayer waiting : supportManager.getSupportQueue()) {
                            if(names.isEmpty()) {
                                names = "§7" + waiting.getName();
                            } else {
                                names += "§8, " + "§7" + waiting.getName();
                            }
                        }
                        player.sendMessage(BungeeSystem.prefix + " " + names);
                    }
                }
            } else {
                sendUsage(sender);
            }
        } else {
            sendMessage(sender, "noplayer");
        }
    }
}
