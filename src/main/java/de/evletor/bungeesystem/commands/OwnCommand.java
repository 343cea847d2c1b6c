/*
 * A proxy command built from configured values. When a player who passes the permission check runs
 * it, the player optionally chats a stored line and then gets a reply with their name filled in.
 * Console senders, and players without the permission, get a message looked up by key from the
 * message manager.
 */
package de.evletor.bungeesystem.commands;

import de.evletor.bungeesystem.manager.MessageManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class OwnCommand extends Command {

    public String permission, outputMessage, commandToExecute, name;
    public MessageManager messageManager;

    /**
     * Only the name goes to the BungeeCord constructor, so the proxy itself checks no permission
     * here. The check happens in hasCommandPermission instead.
     */
    public OwnCommand(String name, String permission, String outputMessage, String commandToExecute) {
        super(name);
        this.outputMessage = outputMessage;
        this.permission = permission;
        this.commandToExecute = commandToExecute;
        messageManager = MessageManager.getInstance();
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer)sender;
            if(hasCommandPermission(sender)) {
                // The value "none", in any case, disables the chat step. Any other text is sent as
                // if the player had typed it.
                if(!(this.commandToExecute.equalsIgnoreCase("none"))) {
                    player.chat(this.commandToExecute);
                }
                // %player% in the configured output is replaced with the player's name.
                player.sendMessage(this.outputMessage.replaceAll("%player%", player.getName()));
            } else {
                player.sendMessage(messageManager.getMessage("noperms"));
            }
        } else {
            sender.sendMessage(messageManager.getMessage("noplayer"));
        }
    }

    /**
     * A null permission, or the word "none" in any case, lets everyone run the command. Otherwise
     * the lowercased permission is tested, so a configured "Cmd.Use" is checked as "cmd.use".
     */
    private boolean hasCommandPermission(CommandSender sender) {
        if (this.permission == null) {
            return true;
        }
        // No permission set
        if(this.permission.toLowerCase().equalsIgnoreCase("none")) {
            return true;
        }
        return sender.hasPermission(this.permission.toLowerCase());
    }
}
