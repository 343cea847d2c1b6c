/*
 * Shows a player's punishment history. The single name argument is resolved to a UUID via
 * DataFetcher, and a new BanHistory for that UUID sends its entries to the sender. Unknown names
 * get the not-found message and wrong argument counts get the usage line. Senders without
 * permission get no reply.
 */
package de.evletor.bungeesystem.commands.impl;

import de.evletor.bungeesystem.bansystem.BanHistory;
import de.evletor.bungeesystem.commands.ServerCommand;
import de.evletor.bungeesystem.util.DataFetcher;

import java.util.UUID;

import net.md_5.bungee.api.CommandSender;

public class HistoryCommand extends ServerCommand {

    public HistoryCommand(String module, String name, String usage, String permission, String... aliase) {
        super(module, name, usage, permission, aliase);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(hasPermission(sender)) {
            if(args.length == 1) {
                // Unlike the ban and playerinfo commands, the name is not lowercased, so the
                // lookup uses the case the sender typed.
                String name = args[0];
                String uuidString = String.valueOf(DataFetcher.getData("name", name, "UUID"));
                if (checkUUID(uuidString) && uuidString != null) {
                    UUID uuid = UUID.fromString(uuidString);
                    // A fresh BanHistory is built on each call; nothing is kept between calls.
                    BanHistory banHistory = new BanHistory(uuid);
                    banHistory.sendHistory(sender);
                } else {
                    sendMessage(sender, "bansystem.error.notfound");
                }
            } else {
                sendUsage(sender);
            }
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
