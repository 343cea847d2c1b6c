/*
 * Handles banning and muting. With no arguments it lists the ban reasons the sender may see. With
 * a name and a numeric reason id it resolves the name to a UUID through DataFetcher and looks the
 * reason up in BanManager. It then bans or mutes, depending on the reason's type. Each failing
 * path replies with a keyed message or the usage line: unknown player, self target, unknown
 * reason, existing punishment, or wrong argument count.
 */
package de.evletor.bungeesystem.commands.impl;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.bansystem.BanReason;
import de.evletor.bungeesystem.bansystem.BanTyp;
import de.evletor.bungeesystem.commands.ServerCommand;
import de.evletor.bungeesystem.manager.BanManager;
import de.evletor.bungeesystem.manager.MessageManager;
import de.evletor.bungeesystem.util.DataFetcher;

import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class BanCommand extends ServerCommand {

    public BanCommand(String module, String name, String usage, String permission, String... aliase) {
        super(module, name, usage, permission, aliase);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // hasPermission is inherited from BungeeCord's Command and tests the permission given to
        // the constructor.
        if (hasPermission(sender)) {
            BanManager banManager = BungeeSystem.getInstance().getBanManager();
            if (args.length == 0) {
                for (BanReason reason : banManager.getReasons()) {
                    // The wildcard "bansystem.reason.*" shows every reason. Otherwise a reason is
                    // listed only if the sender holds its own permission.
                    if (sender.hasPermission("bansystem.reason.*") || sender.hasPermission(reason.getPermission())) {
                        sender.sendMessage("§c" + reason.getId() + " §8| §c" + reason.getDisplayName() + " §8- " + "§e" + reason.getBanTyp().toString() + " §8- " + "§7" + reason.getTime() + " " + reason.getBanTimes().toString());
                    }
                }
            } else if (args.length == 2) {
                if (isNumeric(args[1])) {
                    // The lowercased name is used for the lookup, the self check and the stored
                    // name. args[0] keeps its typed case for the success message.
                    String name = args[0].toLowerCase();
                    int id = Integer.valueOf(args[1]);
                    // String.valueOf turns a missing lookup result into the text "null". checkUUID
                    // rejects that, so the not-found message is sent.
                    String uuid = String.valueOf(DataFetcher.getData("name", name, "UUID"));
                    if (checkUUID(uuid) && uuid != null) {
                        if (sender instanceof ProxiedPlayer) {
                            // Only players are stopped from targeting themselves; the console can
                            // name anyone.
                            if (((ProxiedPlayer) sender).getName().equalsIgnoreCase(name)) {
                                sendMessage(sender, "bansystem.error.selfplayer");
                                return;
                            }
                        }
                        BanReason reason = banManager.getReasonByID(id);
                        if (reason != null) {
                            // A reason whose type is neither BAN nor MUTE matches no branch and
                            // gets no reply.
                            if (reason.getBanTyp().equals(BanTyp.BAN)) {
                                if (!banManager.isBanned(UUID.fromString(uuid))) {
                                    banManager.banPlayer(UUID.fromString(uuid), name, sender, reason);
                                    sender.sendMessage(MessageManager.getInstance().getMessage("bansystem.successfully.banned").replaceAll("%player%", args[0]).replace("%reason%", reason.getReason()));
                                } else {
                                    sendMessage(sender, "bansystem.error.alreadybanned");
                                }
                            } else if (reason.getBanTyp().equals(BanTyp.MUTE)) {
                                // A mute is refused if the player is already banned or already
                                // muted. Both cases send the same "alreadybanned" message.
                                if (!banManager.isBanned(UUID.fromString(uuid)) && !banManager.isMuted(UUID.fromString(uuid))) {
                                    banManager.mutePlayer(UUID.fromString(uuid), name, sender, reason);
                                    sender.sendMessage(MessageManager.getInstance().getMessage("bansystem.successfully.muted").replaceAll("%player%", args[0]).replace("%reason%", reason.getReason()));
                                } else {
                                    sendMessage(sender, "bansystem.error.alreadybanned");
                                }
                            }
                        } else {
                            // The unknown id is put into the message at %id%.
                            sender.sendMessage(MessageManager.getInstance().getMessage("bansystem.error.reason.notfound").replaceAll("%id%", id+""));
                        }
                    } else {
                        sendMessage(sender, "bansystem.error.notfound");
                    }
                } else {
                    sendUsage(sender);
                }
            } else {
                sendUsage(sender);
            }
        } else {
            sendNoPerms(sender);
        }
    }

    /**
     * Parsing uses Integer.valueOf. So "-1" and "+5" count as numeric, while "1.5" or a number
     * beyond the int range fails and leads to the usage line.
     */
    private boolean isNumeric(String input) {
        try {
            Integer.valueOf(input);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Any string that UUID.fromString accepts passes.
     */
    private boolean checkUUID(String input) {
        try {
            UUID.fromString(input);
            return true;
        } catch(Exception e) {
            return false;
        }
    }
}
