/*
 * Sends a message to every connected player. All arguments are joined and put into the "broadcast"
 * template at %message%. Senders without permission, or who give no arguments, get no reply.
 */
package de.evletor.bungeesystem.commands.impl;

import de.evletor.bungeesystem.commands.ServerCommand;
import de.evletor.bungeesystem.manager.MessageManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class BroadcastCommand extends ServerCommand {

    public BroadcastCommand(String module, String name, String usage, String permission, String... aliase) {
        super(module, name, usage, permission, aliase);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(hasPermission(sender)) {
            if(args.length >= 1) {
                String msg = "";
                // Each word gets a leading space, so the args "hello world" become " hello world",
                // with a space before the first word.
                for (int i = 0; i < args.length; i++) {
                    msg+=" "+args[i];
                }
                String messageToSend = MessageManager.getInstance().getMessage("broadcast").replace("%message%", msg);
                for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
                    all.sendMessage(messageToSend);
                }
            }
        }
    }
}
