/*
 * Boots the proxy plugin. onEnable stores the static instance, loads the config and opens the
 * MySQL connection from its credentials. Only when that connection is up does it create the
 * tables, the message set, every manager and the two listeners, and then check for an update.
 * Other classes reach the plugin through the static instance, the static mySQL handle and prefix,
 * and the getters below. When the connection fails nothing past the config is built, so every
 * manager getter except getConfigManager returns null and onDisable skips the online-time save.
 */
package de.evletor.bungeesystem;

import de.evletor.bungeesystem.listener.PlayerChatListener;
import de.evletor.bungeesystem.listener.PlayerConnectionListener;
import de.evletor.bungeesystem.manager.BanManager;
import de.evletor.bungeesystem.manager.CommandManager;
import de.evletor.bungeesystem.manager.ConfigManager;
import de.evletor.bungeesystem.manager.DataManager;
import de.evletor.bungeesystem.manager.MessageManager;
import de.evletor.bungeesystem.manager.OnlineTimeManager;
import de.evletor.bungeesystem.manager.OwnCommandManager;
import de.evletor.bungeesystem.manager.SupportManager;
import de.evletor.bungeesystem.spigotorg.UpdateChecker;
import de.evletor.bungeesystem.sql.MySQL;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class BungeeSystem extends Plugin {

    /**
     * Shared static prefix, written only through setPrefix; it stays null until something calls
     * that.
     */
    public static String prefix;

    static BungeeSystem instance;

    /**
     * Single shared connection wrapper; initSQL and BanHistory issue their statements through it.
     */
    public static MySQL mySQL;

    private MessageManager messageManager;
    private ConfigManager configManager;
    private DataManager dataManager;
    private CommandManager commandManager;
    private BanManager banManager;
    private OnlineTimeManager onlineTimeManager;
    private OwnCommandManager ownCommandManager;
    private SupportManager supportManager;
    public static String downloadURL = "";

    private final int projectID = 0; //0 = Project id
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        // Set before any other step so code run during the steps below can already reach the
        // plugin through getInstance().
        instance = this;

        updateChecker = new UpdateChecker(this, projectID);

        // The config must load before MySQL is built, since the host, database, user, port and
        // password are all read from it.
        this.configManager = new ConfigManager();
        this.configManager.initConfig();
        this.configManager.initSettings();

        mySQL = new MySQL(configManager.getMySQLData("HOST"), configManager.getMySQLData("DATABSE"), configManager.getMySQLData("USER"), configManager.getMySQLData("PORT"), configManager.getMySQLData("PASSWORD"));
        mySQL.connect();
        // Everything that needs the database sits inside this branch. On failure the plugin stays
        // enabled but with null managers and no listeners.
        if(mySQL.isConnected()) {
            // Runs before any manager or listener is created, so the tables exist before anything
            // can query them.
            initSQL();

            this.messageManager = new MessageManager();
            this.messageManager.initConfig();
            this.messageManager.initMessages();

            this.dataManager = new DataManager();
            this.commandManager = new CommandManager();
            this.banManager = new BanManager();
            this.onlineTimeManager = new OnlineTimeManager();
            this.ownCommandManager = new OwnCommandManager();
            this.ownCommandManager.init();
            this.supportManager = new SupportManager();

            PluginManager pm = this.getProxy().getPluginManager();
            pm.registerListener(this, new PlayerConnectionListener());
            pm.registerListener(this, new PlayerChatListener());

            if(UpdateChecker.isNewerVersionAvailable()) {
                this.getProxy().getConsole().sendMessage("§fThere is a newer version of the §dBungeeSystem §fplugin. Please download the new version to prevent bugs.");
            }

        }else {
            this.getProxy().getConsole().sendMessage(new TextComponent("§cCan't connect to MySQL Server"));
        }


    }

    @Override
    public void onDisable() {
        // managers are only created when the MySQL connection succeeded
        if (this.onlineTimeManager != null) {
            this.onlineTimeManager.saveOnPluginDisable();
        }
        mySQL.close();
    }

    /**
     * Creates the three tables with CREATE TABLE IF NOT EXISTS, so repeated starts leave existing
     * tables and their data untouched. Each statement runs synchronously, which blocks onEnable
     * until the database answers. BanHistory reads the banner column of bungeesystem_bansystem
     * back as either Console or a player UUID string.
     */
    private void initSQL() {
        mySQL.createSqlBuilder("CREATE TABLE IF NOT EXISTS bungeesystem_player (UUID VARCHAR(100) PRIMARY KEY , name VARCHAR(40) NOT NULL , ip VARCHAR(40) , logins INT NOT NULL , firstjoin BIGINT NOT NULL , lastjoin BIGINT , reports INT NOT NULL , reports_edited INT NOT NULL , lastReport BIGINT , color VARCHAR(100) , isBanned BOOLEAN NOT NULL , isMuted BOOLEAN NOT NULL , currentBanID VARCHAR(100) , onlinetime BIGINT)")
                .updateSync();

        mySQL.createSqlBuilder("CREATE TABLE IF NOT EXISTS bungeesystem_report (id VARCHAR(100) PRIMARY KEY , reporterUUID VARCHAR(100) NOT NULL , reporterName VARCHAR(40) NOT NULL , targetUUID VARCHAR(100) NOT NULL , targetName VARCHAR(40) NOT NULL , reason VARCHAR(100))")
                .updateSync();

        mySQL.createSqlBuilder("CREATE TABLE IF NOT EXISTS bungeesystem_bansystem (banID VARCHAR(100) PRIMARY KEY , targetUUID VARCHAR(100) , targetName VARCHAR(40) NOT NULL , banner VARCHAR(100) NOT NULL , reason text NOT NULL , unbanTime BIGINT NOT NULL , banTyp VARCHAR(40) NOT NULL , at_time BIGINT NOT NULL)")
                .updateSync();
    }

    public static BungeeSystem getInstance() {
        return instance;
    }

    public static void setPrefix(String prefix) {
        BungeeSystem.prefix = prefix;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public BanManager getBanManager() {
        return banManager;
    }

    public OnlineTimeManager getOnlineTimeManager() {
        return onlineTimeManager;
    }

    public SupportManager getSupportManager() {
        return supportManager;
    }
}
