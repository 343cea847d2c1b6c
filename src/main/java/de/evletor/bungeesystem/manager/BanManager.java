/*
 * Stores and checks bans and mutes in MySQL. Each punishment inserts a row into
 * bungeesystem_bansystem under a short random banID. It then flags the player's row in
 * bungeesystem_player with isBanned or isMuted and sets currentBanID; unbanUUID clears both flags
 * and the ID together. Reads go through DataFetcher by UUID or by banID, and an unbanTime of -1
 * marks a permanent entry. The reasons list starts empty, and getReasonByID searches only what has
 * been added to it through getReasons.
 */
package de.evletor.bungeesystem.manager;

import com.google.common.collect.Lists;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.bansystem.BanReason;
import de.evletor.bungeesystem.bansystem.BanResonFileManager;
import de.evletor.bungeesystem.sql.MySQL;
import de.evletor.bungeesystem.util.DataFetcher;

import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class BanManager {

    private MySQL mySQL;
    private ArrayList<BanReason> reasons = Lists.newArrayList();
    private BanResonFileManager banResonFileManager;

    public BanManager() {
        // BungeeSystem.mySQL must already be set when this manager is built, since every query
        // here uses this field.
        this.mySQL = BungeeSystem.mySQL;
        // The file manager receives this instance, and initReasons runs only after initConfig.
        this.banResonFileManager = new BanResonFileManager(this);
        this.banResonFileManager.initConfig();
        this.banResonFileManager.initReasons();
    }

    public void banPlayer(UUID targetUUID, String targetName, CommandSender banner, BanReason reason) {
        String bannerString;
        if (banner instanceof ProxiedPlayer) {
            bannerString = ((ProxiedPlayer) banner).getUniqueId().toString();
        } else {
            bannerString = "Console";
        }

        // The ID is created before the insert because isPerma looks up the stored row by this ID
        // right after.
        String banID = this.getNewBanID();

        this.registerBanInDatabase(targetUUID, targetName, bannerString, reason, banID);
        // Used only for the kick text; for a reason of -1 the stored value is -1, and isPerma
        // picks the permanent message.
        long unbanTime = System.currentTimeMillis() + reason.getTimeMillis();
        String kickMessage;
        // isPerma reads the row just written, so registerBanInDatabase must run first.
        if (this.isPerma(banID)) {
            kickMessage = MessageManager.getInstance()
                    .getMessage("bansystem.kickmessage.perma").replace("%reason%", reason.getReason());
        } else {
            kickMessage = MessageManager.getInstance().getMessage("bansystem.kickmessage.temp")
                    .replace("%reason%", reason.getReason()).replaceAll("%time%",
                            this.getTimeFormatUntilUnbanOrUnmute(unbanTime));
        }
        ProxiedPlayer target = ProxyServer.getInstance().getPlayer(targetUUID);
        // An offline target is only recorded; onLogin in PlayerConnectionListener refuses it on
        // its next login.
        if (target != null && target.isConnected()) {
            target.disconnect(kickMessage);
        }
    }

    public void mutePlayer(UUID targetUUID, String targetName, CommandSender muter, BanReason reason) {
        String bannerString;
        if (muter instanceof ProxiedPlayer) {
            bannerString = ((ProxiedPlayer) muter).getUniqueId().toString();
        } else {
            bannerString = "Console";
        }
        // Unlike banPlayer, the ID is created inside the register method and no one is
        // disconnected.
        this.registerMuteInDatabase(targetUUID, targetName, bannerString, reason);
    }

    private void registerBanInDatabase(UUID targetUUID, String targetName, String bannerString, BanReason reason, String banID) {
        // Example: a reason of 3,600,000 ms at time T stores T + 3,600,000, while a reason of -1
        // stores -1 instead of T - 1.
        BigInteger unbanTime = BigInteger.valueOf(System.currentTimeMillis() + reason.getTimeMillis());
        if (reason.getTimeMillis() == -1) {
            unbanTime = BigInteger.valueOf(-1);
        }
        this.mySQL.createSqlBuilder("INSERT INTO `bungeesystem_bansystem`(`banID`, `targetUUID`, `targetName`, "
                + "`banner`, `reason`, `unbanTime`, `banTyp`, `at_time`) VALUES (?,?,?,?,?,?,?,?)")
                .addParameters(banID).addParameters(targetUUID.toString())
                .addParameters(targetName.toLowerCase()).addParameters(bannerString).addParameters(reason.getReason())
                .addParameters(unbanTime).addParameters(reason.getBanTyp().toString())
                .addParameters(System.currentTimeMillis()).updateSync();
        // currentBanID is overwritten, so the player now points at this new entry.
        this.mySQL.createSqlBuilder("UPDATE `bungeesystem_player` SET `isBanned`=?, `currentBanID`=? "
                + "WHERE UUID = ?").addParameters(true).addParameters(banID).addParameters(targetUUID.toString()).updateSync();
    }

    private void registerMuteInDatabase(UUID targetUUID, String targetName, String bannerString, BanReason reason) {
        String banID = this.getNewBanID();
        BigInteger unbanTime = BigInteger.valueOf(System.currentTimeMillis() + reason.getTimeMillis());
        if (reason.getTimeMillis() == -1) {
            unbanTime = BigInteger.valueOf(-1);
        }
        this.mySQL.createSqlBuilder("INSERT INTO `bungeesystem_bansystem`(`banID`, `targetUUID`, `targetName`, "
                + "`banner`, `reason`, `unbanTime`, `banTyp`, `at_time`) VALUES (?,?,?,?,?,?,?,?)")
                .addParameters(banID).addParameters(targetUUID.toString())
                .addParameters(targetName.toLowerCase()).addParameters(bannerString).addParameters(reason.getReason())
                .addParameters(unbanTime).addParameters(reason.getBanTyp().toString())
                .addParameters(System.currentTimeMillis()).updateSync();
        this.mySQL.createSqlBuilder("UPDATE `bungeesystem_player` SET `isMuted`=?, `currentBanID`=? "
                + "WHERE UUID = ?").addParameters(true).addParameters(banID).addParameters(targetUUID.toString()).updateSync();
    }

    public void unbanUUID(UUID uuid) {
        // Resets both flags and nulls currentBanID, so it serves for both unban and unmute; rows
        // in bungeesystem_bansystem are kept.
        this.mySQL.createSqlBuilder("UPDATE `bungeesystem_player` SET `isBanned`=?, `isMuted`=?, `currentBanID`=? "
                + "WHERE UUID = ?").addParameters(false).addParameters(false).addParameters(null)
                .addParameters(uuid.toString()).updateSync();
    }

    public boolean isBanned(UUID uuid) {
        // Unregistered players never count as banned, and the isRegistered check runs first so the
        // flag is read only for known UUIDs.
        if (BungeeSystem.getInstance().getDataManager().isRegistered(uuid)
                && (boolean) DataFetcher.getData("UUID", uuid.toString(), "isBanned")) {
            return true;
        }
        return false;
    }

    public boolean isMuted(UUID uuid) {
        if (BungeeSystem.getInstance().getDataManager().isRegistered(uuid)
                && (boolean) DataFetcher.getData("UUID", uuid.toString(), "isMuted")) {
            return true;
        }
        return false;
    }

    public boolean isPerma(String banID) {
        long time = (long) DataFetcher.getBanData("banID", banID, "unbanTime");
        return time == -1;
    }

    public String getCurrentBanID(UUID uuid) {
        return (String) DataFetcher.getData("UUID", uuid.toString(), "currentBanID");
    }

    public BanReason getReasonByID(int id) {
        for (BanReason reason : this.reasons) {
            if (reason.getId() == id) {
                return reason;
            }
        }
        return null;
    }

    public boolean canUnbanOrUnmute(long unbanTime) {
        // -1 marks a permanent ban or mute, which never runs out.
        if (unbanTime == -1) {
            return false;
        }
        // Integer division truncates: 1,500 ms left gives 1 and returns false, while 999 ms left
        // gives 0 and returns true.
        long time = (unbanTime - System.currentTimeMillis()) / 1000;
        return time <= 0;
    }

    /**
     * Turns the milliseconds left into days, hours, minutes and seconds, using unit words from the
     * messages. Example: 90,061 seconds left become 1 day, 1 hour, 1 minute and 1 second. If
     * unbanTime has already passed, s is negative, the loops do not run, and the result is 0
     * minutes with negative seconds.
     */
    public String getTimeFormatUntilUnbanOrUnmute(long unbanTime) {
        String seconds = MessageManager.getInstance().getMessage("bansystem.time.seconds");
        String minutes = MessageManager.getInstance().getMessage("bansystem.time.minutes");
        String hours = MessageManager.getInstance().getMessage("bansystem.time.hours");
        String days = MessageManager.getInstance().getMessage("bansystem.time.days");

        long s = 0;
        int m = 0;
        int h = 0;
        int d = 0;

        s = (unbanTime - System.currentTimeMillis()) / 1000;
        while (s >= 60) {
            s-=60;
            m++;
        }
        while (m >= 60) {
            m-=60;
            h++;
        }
        while (h >= 24) {
            h-=24;
            d++;
        }
        String result = null;
        // Leading zero units are dropped but inner ones are kept, so 3,601 seconds give 1 hour, 0
        // minutes and 1 second.
        if (d > 0) {
            result = d + " " + days + " " + h + " " + hours + " " + m + " " + minutes + " " + s + " " + seconds;
        } else if (h > 0) {
            result = h + " " + hours + " " + m + " " + minutes + " " + s + " " + seconds;
        } else {
            result = m + " " + minutes + " " + s + " " + seconds;
        }
        return result;
    }

    /**
     * Draws IDs from random UUIDs and redraws while the ID is already in the table, at most 10
     * extra times; after that, the last ID drawn is returned without another check.
     */
    private String getNewBanID() {
        UUID uuid = UUID.randomUUID();
        String id = this.trimUUID(uuid);
        int i = 0;
        while (this.isUsedID(id) && i < 10) {
            i++;
            uuid = UUID.randomUUID();
            id = this.trimUUID(uuid);
        }
        return id;
    }

    private boolean isUsedID(String id) {
        // A match counts as used; an empty result or any SQLException counts as free.
        try (ResultSet resultSet = this.mySQL.createSqlBuilder("SELECT * FROM `bungeesystem_bansystem` WHERE banID = ?")
                    .addParameters(id).querySync()) {
            if (resultSet.next()) {
                return resultSet.getString("banID") != null;
            }
            return false;
        } catch (SQLException exception) {
            return false;
        }
    }

    private String trimUUID(UUID uuid) {
        // Keeps the first dash-separated group of the UUID text, which is 8 hex characters.
        return uuid.toString().split("-")[0];
    }

    public ArrayList<BanReason> getReasons() {
        return reasons;
    }
}
