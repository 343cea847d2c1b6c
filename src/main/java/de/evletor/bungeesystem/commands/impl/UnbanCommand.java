/*
 * Lifts a ban or a mute for one named player. The name is lowercased and resolved to a UUID
 * through DataFetcher, and the stored state decides the branch. Lifting a ban needs this command's
 * own permission, while lifting a mute is also allowed for holders of "bansystem.unmute". Both
 * branches clear the player through BanManager.unbanUUID, which resets the ban and mute flags
 * together.
 */
package de.evletor.bungeesystem.commands.impl;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.commands.ServerCommand;
import de.evletor.bungeesystem.manager.BanManager;
import de.evletor.bungeesystem.manager.MessageManager;
import de.evletor.bungeesystem.util.DataFetcher;

import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class UnbanCommand extends ServerCommand {

    public UnbanCommand(String module, String name, String usage, String permission, String... aliases) {
        super(module, name, usage, permission, aliases);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Either permission lets the sender in; the ban branch checks the command permission
        // again.
        if (!this.hasPermission(sender) && !sender.hasPermission("bansystem.unmute")) {
            this.sendNoPerms(sender);
        } else {
            BanManager banManager = BungeeSystem.getInstance().getBanManager();
            if (args.length == 1) {
                String name = args[0].toLowerCase();
                // String.valueOf turns a missing lookup into a string that is not a UUID, so
                // checkUUID rejects it and the "notfound" message is sent.
                String uuid = String.valueOf(DataFetcher.getData("name", name, "UUID"));
                if (this.checkUUID(uuid) && uuid != null) {
                    if (sender instanceof ProxiedPlayer) {
                        // The name is lowercased and the match ignores case, so a sender cannot
                        // target themselves under any casing.
                        if (((ProxiedPlayer) sender).getName().equalsIgnoreCase(name)) {
                            this.sendMessage(sender, "bansystem.error.selfplayer");
                            return;
                        }
                    }
                    // The ban is checked first, so a player who is both banned and muted needs the
                    // ban permission to be cleared.
                    if (banManager.isBanned(UUID.fromString(uuid))) {
                        if (!this.hasPermission(sender)) {
                            this.sendNoPerms(sender);
                            return;
                        }
                        banManager.unbanUUID(UUID.fromString(uuid));
                        sender.sendMessage(MessageManager.getInstance().getMessage("bansystem.successfully.unbanned")
                                .replaceAll("%player%", args[0]));
                    } else if (banManager.isMuted(UUID.fromString(uuid))) {
                        // This clears isBanned as well as isMuted, since unbanUUID resets both.
                        banManager.unbanUUID(UUID.fromString(uuid));
                        sender.sendMessage(MessageManager.getInstance().getMessage("bansystem.successfully.unmuted")
                                .replaceAll("%player%", args[0]));
                    } else {
                        this.sendMessage(sender, "bansystem.error.notbanned");
                    }
                } else {
                    this.sendMessage(sender, "bansystem.error.notfound");
                }
            } else {
                this.sendUsage(sender);
            }
        }
    }

    /**
     * Returns true only when UUID.fromString parses the input; any exception gives false.
     */
    private boolean checkUUID(String input) {
        try {
            UUID.fromString(input);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }
}
