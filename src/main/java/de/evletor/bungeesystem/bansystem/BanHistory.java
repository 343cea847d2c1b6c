/*
 * Loads every ban and mute entry recorded for one player UUID from bungeesystem_bansystem and
 * prints the entries to a command sender. The constructor runs the query synchronously, so
 * building an instance blocks the calling thread until all rows are read. sendHistory then only
 * formats the cached History list with the bansystem.history.format message.
 */
package de.evletor.bungeesystem.bansystem;

import com.google.common.collect.Lists;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.manager.MessageManager;
import de.evletor.bungeesystem.util.DataFetcher;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;

public class BanHistory {

    private UUID uuid;
    List<History> historyList = Lists.newArrayList();

    public BanHistory(UUID uuid) {
        this.uuid = uuid;
        this.initBans();
    }

    public void initBans() {
        try (ResultSet resultSet = BungeeSystem.mySQL.createSqlBuilder("SELECT * FROM `bungeesystem_bansystem` WHERE targetUUID = ?").addParameters(uuid.toString()).querySync()) {
            while (resultSet.next()) {
                String banID = resultSet.getString("banID");
                String playerName = resultSet.getString("targetName");
                String reason = resultSet.getString("reason");
                String bannerName = resultSet.getString("banner");
                // The banner column must hold either Console, matched in any case, or a UUID
                // string, because UUID.fromString accepts nothing else. A UUID is replaced by the
                // name value that DataFetcher returns for that UUID.
                if(!bannerName.equalsIgnoreCase("Console")) {
                    UUID bannerUUID = UUID.fromString(bannerName);
                    bannerName = (String) DataFetcher.getData("UUID", bannerUUID.toString(), "name");
                }
                String banTyp = resultSet.getString("banTyp");
                long atTime = resultSet.getLong("at_time");
                History history = new History(atTime, reason, playerName, banID, bannerName, banTyp);
                this.historyList.add(history);
            }
        }catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void sendHistory(CommandSender sender) {
        for (History history : this.historyList) {
            // The stored millisecond time is shown through Timestamp.toString as yyyy-mm-dd
            // hh:mm:ss.f in the JVM's time zone. String.valueOf turns a null banner name into the
            // text null instead of failing the replace.
            String message = MessageManager.getInstance().getMessage("bansystem.history.format").replaceAll("%player%", history.getPlayerName()).replace("%reason%", history.getReason()).replaceAll("%time%", new Timestamp(history.getTime()).toString()).replaceAll("%id%", history.getBanID()).replace("%banner%", String.valueOf(history.getBannerName())).replaceAll("%typ%", history.getBanTyp());
            sender.sendMessage(message);
        }
    }

    /**
     * Holds one row, and the list keeps rows in the order the query returned them.
     */
    private class History {

        private long time;
        private String reason;
        private String playerName;
        private String banID;
        private String bannerName;
        private String banTyp;

        public History(long time, String reason, String playerName, String banID, String bannerName, String banTyp) {
            this.playerName = playerName;
            this.reason = reason;
            this.time = time;
            this.banID = banID;
            this.bannerName = bannerName;
            this.banTyp = banTyp;
        }

        public String getReason() {
            return reason;
        }

        public long getTime() {
            return time;
        }

        public String getPlayerName() {
            return playerName;
        }

        public String getBanID() {
            return banID;
        }

        public String getBannerName() {
            return bannerName;
        }

        public String getBanTyp() {
            return banTyp;
        }
    }
}
