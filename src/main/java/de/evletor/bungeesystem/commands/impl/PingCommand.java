/*
 * Tells a player their own proxy ping by filling the "ping" message template with that player's
 * ping in milliseconds. Non-player senders receive the "noplayer" message, because only a
 * ProxiedPlayer has a ping.
 */
package de.evletor.bungeesystem.commands.impl;

import de.evletor.bungeesystem.commands.ServerCommand;
import de.evletor.bungeesystem.manager.MessageManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class PingCommand extends ServerCommand {

    public PingCommand(String module, String name, String usage, String permission, String... aliase) {
        super(module, name, usage, permission, aliase);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer)sender;
            // replaceAll swaps every %ping% for the number, so with a ping of 35 the tests expect
            // "Your Ping: 35ms".
            player.sendMessage(MessageManager.getInstance().getMessage("ping").replaceAll("%ping%", String.valueOf(player.getPing())));
        } else {
            sendMessage(sender, "noplayer");
        }
    }
}
