/*
 * Relays a chat line to staff. A player with this command's permission joins all arguments into
 * one message, and it is sent through the "teamchat.message" template to every online player who
 * also passes hasPermission. Console senders get the "noplayer" message instead.
 */
package de.evletor.bungeesystem.commands.impl;

import de.evletor.bungeesystem.commands.ServerCommand;
import de.evletor.bungeesystem.manager.MessageManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class TeamChatCommand extends ServerCommand {

    public TeamChatCommand(String module, String name, String usage, String permission, String... aliases) {
        super(module, name, usage, permission, aliases);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;
            if (hasPermission(player)) {
                // Each word is joined with a leading space, so args ["hi","all"] give " hi all",
                // keeping the space before the first word.
                if (args.length >= 1) {
                    String msg = "";
                    for (int i = 0; i < args.length; i++) {
                        msg += " " + args[i];
                    }
                    // The sender passes the same check, so they also see their own message.
                    for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
                        if (this.hasPermission(all)) {
                            all.sendMessage(MessageManager.getInstance().getMessage("teamchat.message", player)
                            .replace("%message%", msg));
                        }
                    }
                } else {
                    this.sendUsage(sender);
                }
            } else {
                this.sendNoPerms(sender);
            }
        } else {
            sender.sendMessage(MessageManager.getInstance().getMessage("noplayer"));
        }
    }
}
