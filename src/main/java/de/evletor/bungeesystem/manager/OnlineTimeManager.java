/*
 * Tracks each online player's online-time count in seconds in an in-memory map, which addSecond
 * raises by one per call, and persists or reports those counts. senOnlineTime formats a player's
 * count as hours and minutes on a new thread and sends it, saveOnPluginDisable writes every online
 * player's count to the onlinetime column, and getOnlinetimeFromDB reads a stored count back. An
 * OnlinetimeTask is built with this manager at construction. The map must hold an entry for a
 * player before addSecond, senOnlineTime or saveOnPluginDisable handles them.
 */
package de.evletor.bungeesystem.manager;

import com.google.common.collect.Maps;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.onlinetime.OnlinetimeTask;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class OnlineTimeManager {

    private HashMap<ProxiedPlayer, Long> secondCasch;
    private OnlinetimeTask onlinetimeTask;

    public OnlineTimeManager() {
        this.secondCasch = Maps.newHashMap();
        this.onlinetimeTask = new OnlinetimeTask(this);
    }

    public void addSecond(ProxiedPlayer player) {
        // Requires an existing entry for the player, because the stored value is unboxed before
        // one is added.
        this.secondCasch.put(player, secondCasch.get(player) + 1);
    }

    public void senOnlineTime(ProxiedPlayer player) {
        new Thread(() -> {
            // Converts the cached seconds into an "hours.minutes" display value
            long seconds = this.secondCasch.get(player);
            long minutes = 0;
            long hours = 0;
            // Example: 3725 seconds become 62 minutes with 5 seconds left, then 1 hour and 2
            // minutes, shown as '1.02'; the leftover seconds are dropped.
            while(seconds >= 60) {
                seconds -= 60;
                minutes = minutes + 1;
            }
            while(minutes >= 60) {
                minutes -= 60;
                hours = hours + 1;
            }
            String minutes_ = String.valueOf(minutes);
            // Pads minutes to two digits so that 1 hour 5 minutes reads '1.05' rather than '1.5'.
            if(minutes < 10) {
                minutes_ = 0 + minutes_;
            }
            String output = hours + "." + minutes_;
            player.sendMessage(MessageManager.getInstance().getMessage("onlinetime").replaceAll("%onlinetime%", output));
        }).start();
    }

    /**
     * Synchronous, so the time is stored before onDisable closes the connection.
     */
    public void setOnlineTime(UUID uuid, long seconds) {
        BungeeSystem.mySQL.createSqlBuilder("UPDATE `bungeesystem_player` SET `onlinetime`=? WHERE UUID = ?")
                .addParameters(seconds)
                .addParameters(uuid.toString())
                .updateSync();
    }

    public void saveOnPluginDisable() {
        for(ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
            // Each online player needs an entry in the map, because the value is unboxed to long.
            long seconds = this.secondCasch.get(all);
            this.setOnlineTime(all.getUniqueId(), seconds);
        }
    }

    public long getOnlinetimeFromDB(UUID uuid) {
        try (ResultSet resultSet = BungeeSystem.mySQL.createSqlBuilder("SELECT * FROM `bungeesystem_player` WHERE UUID = ?")
                    .addParameters(uuid.toString()).querySync()) {
            if (resultSet.next()) {
                return resultSet.getLong("onlinetime");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached both when no row exists and when the query throws, so 0 covers both cases.
        return 0;
    }

    public HashMap<ProxiedPlayer, Long> getSecondCasch() {
        return secondCasch;
    }

    public OnlinetimeTask getOnlinetimeTask() {
        return onlinetimeTask;
    }
}
