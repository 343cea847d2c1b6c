/*
 * Private messages between two online players. A player names a target and at least one word. The
 * words are joined, and sendMsg shows the "msg.send" template to the sender and "msg.receive" to
 * the target. Console senders, offline targets, self targets and too few arguments each get a
 * keyed message or the usage line.
 */
package de.evletor.bungeesystem.commands.impl;

import de.evletor.bungeesystem.commands.ServerCommand;
import de.evletor.bungeesystem.manager.MessageManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class MsgCommand extends ServerCommand {

    public MsgCommand(String module, String name, String usage, String permission, String... aliase) {
        super(module, name, usage, permission, aliase);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer) {
            // The target name plus at least one word means more than one argument.
            if(args.length > 1) {
                ProxiedPlayer player = (ProxiedPlayer)sender;
                ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
                if(target != null && target.isConnected()) {
                    if(target == player) {
                        sendMessage(sender, "msg.error.selfplayer");
                        return;
                    }
                    String msg = "";
                    // Starts at index 1 to skip the target name. Each word gets a leading space.
                    for (int i = 1; i < args.length; i++) {
                        msg += " " + args[i];
                    }
                    sendMsg(player, target, msg);
                } else {
                    sendMessage(sender, "notonline");
                }
            } else {
                sendUsage(sender);
            }
        } else {
            sendMessage(sender, "noplayer");
        }
    }

    /**
     * Static, so it needs no command instance. Both templates get %receiver% and %sender% as
     * display names. %message% is filled with replace, which inserts the text literally, so
     * characters like "$" or "\" in a message are not read as regex replacement syntax.
     */
    public static void sendMsg(ProxiedPlayer sender, ProxiedPlayer target, String msg) {
        sender.sendMessage(MessageManager.getInstance().getMessage("msg.send").replaceAll("%receiver%", target.getDisplayName()).replaceAll("%sender%", sender.getDisplayName()).replace("%message%", msg));
        target.sendMessage(MessageManager.getInstance().getMessage("msg.receive").replaceAll("%receiver%", target.getDisplayName()).replaceAll("%sender%", sender.getDisplayName()).replace("%message%", msg));
    }

}
