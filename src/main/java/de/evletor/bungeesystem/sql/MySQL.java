package de.evletor.bungeesystem.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Holds the one JDBC connection of the plugin. connect must run before any SQLBuilder is run,
 * because each builder prepares its statement on this connection.
 */
public class MySQL {

    private static MySQL instance;
    private final String host, database, user, port, password;
    private Connection connection;

    public MySQL(String host, String database, String user, String port, String password) {
        this.host = host;
        this.database = database;
        this.user = user;
        this.port = port;
        this.password = password;
        MySQL.instance = this;
    }

    /**
     * A failed connect prints the SQLException and leaves the connection null, so isConnected
     * returns false.
     */
    public void connect() {
        try {
            this.connection = DriverManager.getConnection("jdbc:mysql://" + this.host + ":" + this.port + "/" + this.database, this.user, this.password);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no connection was made.
     */
    public void close() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return this.connection != null;
    }

    public SQLBuilder createSqlBuilder(String sql) {
        return new SQLBuilder(sql);
    }

    public Connection getConnection() {
        return this.connection;
    }

    public static MySQL getInstance() {
        return instance;
    }
}
