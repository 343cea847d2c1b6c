/*
 * Loads custom chat commands from owncommands.yml in the plugin data folder and registers each one
 * with the proxy's plugin manager. When the file does not exist yet, it is created and seeded with
 * two sample entries before anything is read. Each key under "Commands" holds Message, Command and
 * Permission, and is turned into one OwnCommand with its message already resolved. init must run
 * before getConfig or getFile return anything but null.
 */
package de.evletor.bungeesystem.manager;

import com.google.common.collect.Lists;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.commands.OwnCommand;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class OwnCommandManager {

    private File file;
    private Configuration config;
    private ArrayList<OwnCommand> ownCommands = Lists.newArrayList();

    public void init(){
        try {
            this.file = new File(BungeeSystem.getInstance().getDataFolder().getPath(), "owncommands.yml");
            // Captured before createNewFile so that seeding depends on whether the file existed
            // before this call; a check after creation would always be true.
            boolean exists = this.file.exists();
            if(!file.exists()){
                this.file.createNewFile();
            }

            // For a freshly created file this loads an empty configuration, so the samples below
            // are written into an empty tree.
            this.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

            if(!exists) {
                addCommand("test", "%prefix% &bThis is a test Command you can change it in the owncommand.yml!", null, "owncommands.test");
                addCommand("youtube", "%prefix% &dHey %player%,%nextline% for the Youtuber rank you need 5000+ Subscriber", "/test 123", null);
                // Saved right away so the samples persist in the file, and the loop below finds
                // them in the same config.
                saveConfig();
            }

            // One OwnCommand per key under Commands, so the list is complete before any
            // registration happens.
            for(String commands : this.config.getSection("Commands").getKeys()){
                this.ownCommands.add(getOwnCommandByName(commands));
            }

            for(OwnCommand ownCommand : this.ownCommands){
                ProxyServer.getInstance().getPluginManager().registerCommand(BungeeSystem.getInstance(), ownCommand);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private OwnCommand getOwnCommandByName(String name) {
        String message = this.config.getString("Commands." + name + ".Message");
        String command = this.config.getString("Commands." + name + ".Command");
        String permission = this.config.getString("Commands." + name + ".Permission");
        // %nextline% becomes a line break, %prefix% is replaced by BungeeSystem.prefix, and
        // &-codes become colour codes; e.g. "&dHey %player%,%nextline% for" becomes a coloured
        // "Hey %player%," then a new line " for", with %player% left unresolved.
        message = ChatColor.translateAlternateColorCodes('&', message.replaceAll("%nextline%", "\n").replaceAll("%prefix%", BungeeSystem.prefix));
        return new OwnCommand(name, permission, message, command);
    }

    /**
     * A null or empty command or permission is stored as "none", and the permission is stored
     * lowercased, e.g. "Owncommands.Test" becomes "owncommands.test".
     */
    private void addCommand(String name, String message, String command, String permission){
        if(command == null || command == ""){
            command = "none";
        }
        if(permission == null || permission == ""){
            permission = "none";
        }
        this.config.set("Commands." + name + ".Message", message);
        this.config.set("Commands." + name + ".Command", command);
        this.config.set("Commands." + name + ".Permission", permission.toLowerCase());
    }

    private void saveConfig(){
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(this.config, this.file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Configuration getConfig() {
        return config;
    }

    public File getFile() {
        return file;
    }
}
