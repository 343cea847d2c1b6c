/*
 * Builds and holds the proxy's commands. initCommands registers the system command
 * unconditionally, and each other command only when "modules.<module>" is true in config; usage
 * strings come from MessageManager. reloadCommands unregisters all held commands, empties the list
 * and builds them again, so changes to the module flags take effect. Commands that share a module,
 * such as the four under "bansystem", are switched on or off together.
 */
package de.evletor.bungeesystem.manager;

import com.google.common.collect.Lists;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.commands.ServerCommand;
import de.evletor.bungeesystem.commands.impl.BanCommand;
import de.evletor.bungeesystem.commands.impl.BroadcastCommand;
import de.evletor.bungeesystem.commands.impl.BungeeSystemCommand;
import de.evletor.bungeesystem.commands.impl.HistoryCommand;
import de.evletor.bungeesystem.commands.impl.IPInfoCommand;
import de.evletor.bungeesystem.commands.impl.MsgCommand;
import de.evletor.bungeesystem.commands.impl.OnlineTimeCommand;
import de.evletor.bungeesystem.commands.impl.PingCommand;
import de.evletor.bungeesystem.commands.impl.PlayerinfoCommand;
import de.evletor.bungeesystem.commands.impl.ReportCommand;
import de.evletor.bungeesystem.commands.impl.SupportCommand;
import de.evletor.bungeesystem.commands.impl.TeamChatCommand;
import de.evletor.bungeesystem.commands.impl.UnbanCommand;

import java.util.ArrayList;

public class CommandManager {

    private ArrayList<ServerCommand> commands = Lists.newArrayList();

    public CommandManager() {
        this.initCommands();
    }

    private void initCommands() {
        // Added directly instead of through addCommand, so /bungeesystem skips the module check.
        this.commands.add(new BungeeSystemCommand("system", "bungeesystem", "/bungeesystem", "", "system")
                .register());
        // The arguments are module, name, usage, permission, then any aliases.
        this.addCommand(new TeamChatCommand("teamchat", "teamchat", this.getUsage("teamchat"),
                "system.teamchat", "tc"));
        this.addCommand(new ReportCommand("report", "report", this.getUsage("report"), "system.report.use"));
        this.addCommand(new PingCommand("ping", "ping", "/ping", ""));
        this.addCommand(new BanCommand("bansystem", "ban", this.getUsage("ban"),
                "bansystem.use", "mute"));
        // The "unmute" alias reaches the same UnbanCommand, which handles mutes too.
        this.addCommand(new UnbanCommand("bansystem", "unban", this.getUsage("unban"),
                "bansystem.unban", "unmute"));
        this.addCommand(new BroadcastCommand("broadcast", "broadcast", this.getUsage("broadcast"),
                "system.broadcast", "bc"));
        this.addCommand(new MsgCommand("msg", "msg", this.getUsage("msg"), ""));
        this.addCommand(new OnlineTimeCommand("onlinetime", "onlinetime", this.getUsage("onlinetime"),
                "", "ot"));
        this.addCommand(new HistoryCommand("bansystem", "history", this.getUsage("history"),
                "bansystem.history", "listbans"));
        this.addCommand(new PlayerinfoCommand("bansystem", "playerinfo", this.getUsage("playerinfo"),
                "bansystem.playerinfo", "check"));
        this.addCommand(new SupportCommand("supportsystem", "support", this.getUsage("support"),
                "system.supportsystem.use"));
        this.addCommand(new IPInfoCommand("ipinfo", "ipinfo", this.getUsage("ipinfo"),
                "system.ipinfo", "ip"));
    }

    private void addCommand(ServerCommand command) {
        // Example: BanCommand's module "bansystem" reads "modules.bansystem", and lowercasing
        // makes a module "TeamChat" read "modules.teamchat".
        if (BungeeSystem.getInstance().getConfigManager().getBooleanFromConfig(
                "modules." + command.module.toLowerCase())) {
            // Only registered commands are stored, so reloadCommands unregisters exactly those.
            this.commands.add(command.register());
        }
    }

    public void reloadCommands() {
        // Unregistering must come before clear(), or the old registrations would be left with no
        // reference to remove them.
        for (ServerCommand command : this.commands) {
            command.unregister();
        }
        this.commands.clear();
        // initCommands appends to this same list, which is why it is cleared first.
        this.initCommands();
    }

    public String getUsage(String command) {
        return MessageManager.getInstance().getUsage(command);
    }

    public ArrayList<ServerCommand> getCommands() {
        return commands;
    }
}
