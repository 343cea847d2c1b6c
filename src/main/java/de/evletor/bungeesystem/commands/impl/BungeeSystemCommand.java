/*
 * With the single argument "reload", in any case, it re-initialises the config and settings, then
 * the messages, then the commands through the plugin's managers. Any other input shows the number
 * of enabled commands, the author line and the download link.
 */
package de.evletor.bungeesystem.commands.impl;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.commands.ServerCommand;

import net.md_5.bungee.api.CommandSender;

public class BungeeSystemCommand extends ServerCommand {

    public BungeeSystemCommand(String module, String name, String usage, String permission, String... aliase) {
        super(module, name, usage, permission, aliase);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            BungeeSystem.getInstance().getConfigManager().initConfig();
            BungeeSystem.getInstance().getConfigManager().initSettings();
            BungeeSystem.getInstance().getMessageManager().initConfig();
            BungeeSystem.getInstance().getMessageManager().initMessages();
            BungeeSystem.getInstance().getCommandManager().reloadCommands();

            // This confirmation is a fixed text, not a keyed message, so it stays the same
            // whatever the reloaded messages file contains.
            sender.sendMessage("§aconfig.yml. messages.yml & modules reloaded");
        } else {
            // The count is the size of the command manager's command list, so after a reload it
            // reflects the rebuilt set.
            sender.sendMessage(BungeeSystem.prefix+" §bEnabled Commands: §9"+BungeeSystem.getInstance().getCommandManager().getCommands().size());
            sender.sendMessage(" ");
            sender.sendMessage(BungeeSystem.prefix+" §dBungeeSystem by §4ExampleDev");
            sender.sendMessage(BungeeSystem.prefix+" §7Download on: §c"+BungeeSystem.downloadURL);
        }
    }
}
