/*
 * For a player sender, hands that player to the online time manager's senOnlineTime, which
 * produces the reply. Any other sender, such as the console, gets the "noplayer" message instead,
 * so the manager is only ever given a player.
 */
package de.evletor.bungeesystem.commands.impl;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.commands.ServerCommand;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class OnlineTimeCommand extends ServerCommand {

    public OnlineTimeCommand(String module, String name, String usage, String permission, String... aliase) {
        super(module, name, usage, permission, aliase);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer) {
            BungeeSystem.getInstance().getOnlineTimeManager().senOnlineTime((ProxiedPlayer)sender);
        } else {
            sendMessage(sender, "noplayer");
        }
    }
}
