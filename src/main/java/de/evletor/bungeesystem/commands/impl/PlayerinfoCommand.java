/*
 * Builds one info message about a player. It resolves the lowercased name to a UUID and reads
 * logins and first and last join times from the bungeesystem_player table through the plugin's
 * MySQL helper. It asks BanManager for the ban and mute state and ReportManager for the report
 * count. All of these fill the "bansystem.playerinfo" template.
 */
package de.evletor.bungeesystem.commands.impl;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.commands.ServerCommand;
import de.evletor.bungeesystem.manager.BanManager;
import de.evletor.bungeesystem.manager.MessageManager;
import de.evletor.bungeesystem.manager.ReportManager;
import de.evletor.bungeesystem.util.DataFetcher;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;

public class PlayerinfoCommand extends ServerCommand {

    public PlayerinfoCommand(String module, String name, String usage, String permission, String... aliase) {
        super(module, name, usage, permission, aliase);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(hasPermission(sender)) {
            if(args.length == 1) {
                String name = args[0].toLowerCase();
                String uuid = String.valueOf(DataFetcher.getData("name", name, "UUID"));
                // With no matching row these defaults stay: 0 logins and null timestamps, which
                // String.valueOf prints as "null".
                int logins = 0;
                Timestamp firstLogin = null, lastLogin = null;
                if(checkUUID(uuid) && uuid != null) {
                    BanManager banManager = BungeeSystem.getInstance().getBanManager();
                    ReportManager reportManager = new ReportManager();
                    // try-with-resources closes the ResultSet. The UUID is bound as a query
                    // parameter. If several rows match, the loop keeps the last one's values.
                    try (ResultSet resultSet = BungeeSystem.mySQL.createSqlBuilder("SELECT * FROM `bungeesystem_player` WHERE UUID = ?").addParameters(uuid).querySync()) {
                        while (resultSet.next()) {
                            logins = resultSet.getInt("logins");
                            // The join columns are read as epoch milliseconds, which is what
                            // Timestamp(long) expects. An SQL NULL reads as 0 through getLong,
                            // giving the 1970 epoch.
                            firstLogin = new Timestamp(resultSet.getLong("firstjoin"));
                            lastLogin = new Timestamp(resultSet.getLong("lastjoin"));
                        }
                    } catch (SQLException e) {
                        // On an SQL error the trace is printed and the message is still sent with
                        // the default values.
                        e.printStackTrace();
                    }
                    String info = MessageManager.getInstance().getMessage("bansystem.playerinfo");
                    info = info.replaceAll("%name%", name);
                    info = info.replaceAll("%uuid%", uuid);
                    info = info.replaceAll("%isbanned%", String.valueOf(banManager.isBanned(UUID.fromString(uuid))));
                    info = info.replaceAll("%ismuted%", String.valueOf(banManager.isMuted(UUID.fromString(uuid))));
                    // The report count is appended as text with +"".
                    info = info.replaceAll("%reports%", reportManager.getReports(UUID.fromString(uuid))+"");
                    info = info.replaceAll("%logins%", logins+"");
                    info = info.replaceAll("%firstlogin%", String.valueOf(firstLogin));
                    info = info.replaceAll("%lastlogin%", String.valueOf(lastLogin));
                    sender.sendMessage(info);
                } else {
                    sendMessage(sender, "bansystem.error.notfound");
                }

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
