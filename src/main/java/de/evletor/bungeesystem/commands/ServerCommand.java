/*
 * Base class for the plugin's module commands. It passes name, permission and aliases to the
 * BungeeCord Command constructor and keeps the usage text, permission and module name. Subclasses
 * get helpers that send the usage line, the no-permission message or any keyed message. register
 * and unregister attach or detach the instance through the proxy plugin manager and return it, so
 * calls can be chained.
 */
package de.evletor.bungeesystem.commands;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.manager.MessageManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public abstract class ServerCommand extends Command {

    public String usage, permission;

    public MessageManager messageManager;

    public String module;

    public ServerCommand(String module, String name, String usage, String permission, String...aliase) {
        super(name, permission, aliase);
        this.usage = usage;
        this.permission = permission;
        // The message manager is fetched from the plugin instance at construction, so BungeeSystem
        // must already be set up when any command is created.
        this.messageManager = BungeeSystem.getInstance().getMessageManager();
        this.module = module;
    }

    public ServerCommand register() {
        BungeeSystem.getInstance().getProxy().getPluginManager().registerCommand(BungeeSystem.getInstance(), this);
        return this;
    }

    public ServerCommand unregister() {
        BungeeSystem.getInstance().getProxy().getPluginManager().unregisterCommand(this);
        return this;
    }

    public abstract void execute(CommandSender sender, String[] str);

    public void sendUsage(CommandSender sender) {
        // The raw usage text is passed through the message manager's usage format before sending.
        sender.sendMessage(this.messageManager.getUsageFormat(this.usage));
    }

    public void sendNoPerms(CommandSender sender) {
        sender.sendMessage(MessageManager.getInstance().getMessage("noperms"));
    }

    public void sendMessage(CommandSender sender, String messageKey) {
        sender.sendMessage(MessageManager.getInstance().getMessage(messageKey));
    }
}
