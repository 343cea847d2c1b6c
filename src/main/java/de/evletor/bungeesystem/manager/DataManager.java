/*
 * Reads and writes player rows in the bungeesystem_player table through the shared MySQL object,
 * using blocking calls throughout. isRegistered tells whether a row exists for a UUID, register
 * inserts a fresh row for a first join, and update raises the login counter and last-join time for
 * a returning player. Whether the player's IP address is written is decided per call by the saveip
 * flag in ConfigManager, so ConfigManager.initSettings must have run first.
 */
package de.evletor.bungeesystem.manager;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.sql.MySQL;
import de.evletor.bungeesystem.util.DataFetcher;

import java.sql.ResultSet;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class DataManager {

    /**
     * Taken from the static BungeeSystem.mySQL when the manager is built, so that field must be
     * set before construction; later reassignments are not seen here.
     */
    private MySQL mySQL;

    public DataManager() {
        this.mySQL = BungeeSystem.mySQL;
    }

    public boolean isRegistered(UUID uuid) {
        try (ResultSet resultSet = mySQL.createSqlBuilder("SELECT * FROM `bungeesystem_player` WHERE UUID = ?")
                    .addParameters(uuid.toString()).querySync()) {
            // A row counts as registered only when its name column is non-null; no row, or any
            // exception during the query, gives false.
            if (resultSet.next()) {
                return resultSet.getString("name") != null;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Both branches insert the same starting values: one login, first and last join both set to
     * the current epoch milliseconds, zero reports and online time, and not banned or muted; the
     * name is stored lower-cased. Parameters are bound in order, so they must match the column
     * list position by position.
     */
    public void register(ProxiedPlayer player) {
        if (BungeeSystem.getInstance().getConfigManager().is("saveip")) {
            this.mySQL.createSqlBuilder("INSERT INTO `bungeesystem_player`(`UUID`, `name`, `ip`, `logins`, `firstjoin`, `lastjoin`, `reports`, `reports_edited`, `isBanned`, `isMuted`, `onlinetime`) VALUES (?,?,?,?,?,?,?,?,?,?,?)")
                    .addParameters(player.getUniqueId().toString())
                    .addParameters(player.getName().toLowerCase())
                    .addParameters(player.getAddress().getAddress().getHostAddress())
                    .addParameters(1)
                    .addParameters(System.currentTimeMillis())
                    .addParameters(System.currentTimeMillis())
                    .addParameters(0)
                    .addParameters(0)
                    .addParameters(false)
                    .addParameters(false)
                    .addParameters(0)
                    .updateSync();
        } else {
            // Same row without the ip column, used when saveip is off.
            this.mySQL.createSqlBuilder("INSERT INTO `bungeesystem_player`(`UUID`, `name`, `logins`, `firstjoin`, `lastjoin`, `reports`, `reports_edited`, `isBanned`, `isMuted`, `onlinetime`) VALUES (?,?,?,?,?,?,?,?,?,?)")
                    .addParameters(player.getUniqueId().toString())
                    .addParameters(player.getName().toLowerCase())
                    .addParameters(1)
                    .addParameters(System.currentTimeMillis())
                    .addParameters(System.currentTimeMillis())
                    .addParameters(0)
                    .addParameters(0)
                    .addParameters(false)
                    .addParameters(false)
                    .addParameters(0)
                    .updateSync();
        }
    }

    public void update(ProxiedPlayer player) {
        // The stored login count is fetched and cast to int before the update, so the increment
        // below is a read and a write in two separate statements.
        int logins = (int) DataFetcher.getData("UUID",player.getUniqueId().toString(), "logins");
        // With saveip on, the stored ip is refreshed on every update.
        if (BungeeSystem.getInstance().getConfigManager().is("saveip")) {
            // The name column is overwritten with the player's current name as given.
            this.mySQL.createSqlBuilder("UPDATE `bungeesystem_player` SET `name`=? , `logins`=? , `lastjoin`=? , `ip`=? WHERE UUID = ?")
                    .addParameters(player.getName())
                    .addParameters(logins + 1)
                    .addParameters(System.currentTimeMillis())
                    .addParameters(player.getAddress().getAddress().getHostAddress())
                    .addParameters(player.getUniqueId().toString())
                    .updateSync();
        } else {
            this.mySQL.createSqlBuilder("UPDATE `bungeesystem_player` SET `name`=? , `logins`=? , `lastjoin`=? WHERE UUID = ?")
                    .addParameters(player.getName())
                    .addParameters(logins + 1)
                    .addParameters(System.currentTimeMillis())
                    .addParameters(player.getUniqueId().toString())
                    .updateSync();
        }
    }
}
