/*
 * Looks up one stored value: each method selects rows whose given column equals the bound value
 * and returns the requested column from the first row, or null when nothing matches or an
 * SQLException occurs. The two methods differ only in the table they read.
 */
package de.evletor.bungeesystem.util;

import de.evletor.bungeesystem.BungeeSystem;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DataFetcher {

    public static Object getData(String colume, Object columeData, String returnDataColum) {
        // The column name is written into the SQL text while the value is bound as a parameter;
        // try-with-resources closes the result set, which also closes its statement.
        try (ResultSet resultSet = BungeeSystem.mySQL.createSqlBuilder("SELECT * FROM `bungeesystem_player` WHERE " + colume + " = ?").addParameters(columeData).querySync()) {
            if(resultSet.next()) {
                return resultSet.getObject(returnDataColum);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Object getBanData(String colume, Object columeData, String returnDataColum) {
        try (ResultSet resultSet = BungeeSystem.mySQL.createSqlBuilder("SELECT * FROM `bungeesystem_bansystem` WHERE " + colume + " = ?").addParameters(columeData).querySync()) {
            if(resultSet.next()) {
                return resultSet.getObject(returnDataColum);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
