/*
 * Reports a player's IP address. An online player's address comes from their live connection.
 * Otherwise, if the config flag "saveip" is on, the name is resolved to a UUID and the stored "ip"
 * value is read through DataFetcher. Each missing case gets its own message.
 */
package de.evletor.bungeesystem.commands.impl;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.commands.ServerCommand;
import de.evletor.bungeesystem.manager.MessageManager;
import de.evletor.bungeesystem.util.DataFetcher;

import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class IPInfoCommand extends ServerCommand {

    public IPInfoCommand(String module, String name, String usage, String permission, String... aliase) {
        super(module, name, usage, permission, aliase);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(hasPermission(sender)) {
            if(args.length == 1) {
                // The online lookup runs first, so a connected player's current address wins even
                // when saved IPs exist.
                ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
                if(target != null && target.isConnected()) {
                    sender.sendMessage(MessageManager.getInstance().getMessage("ipinfo").replaceAll("%player%", args[0]).replaceAll("%ip%", target.getAddress().getAddress().getHostAddress()));
                } else {
                    if(BungeeSystem.getInstance().getConfigManager().is("saveip")) {
                        String name = args[0];
                        String uuidString = String.valueOf(DataFetcher.getData("name", name, "UUID"));
                        if (checkUUID(uuidString) && uuidString != null) {
                            // The second lookup is keyed on the UUID column. The stored value is
                            // sent as is, without a message template.
                            Object ip = DataFetcher.getData("UUID", uuidString, "ip");
                            if(ip != null) {
                                sender.sendMessage(ip.toString());
                            } else {
                                // A known player with no stored IP gets this message; an unknown
                                // name gets bansystem.error.notfound instead.
                                sendMessage(sender, "ipinfo.player.notfound");
                            }
                        } else {
                            sendMessage(sender, "bansystem.error.notfound");
                        }
                    } else {
                        // Without saveip there is no stored value to read, so offline players
                        // can't be looked up.
                        sender.sendMessage("§cThis player is not online! To always see his ip, please set \"saveip\" to true in config.yml");
                    }
                }
            } else {
                sendUsage(sender);
            }
        } else {
            sendNoPerms(sender);
        }
    }

    private boolean checkUUID(String input) {
        try {
            UUID.fromString(input);
            return true;
        } catch(Exception e) {
            return false;
        }
    }
}
