/*
 * Filing and accepting player reports. With a target and a reason it checks the reason against
 * ReportManager's list and files the report; an invalid reason lists the valid ones instead. With
 * "accept", an id and a target name, a staff member holding an accept permission passes the report
 * to ReportManager. Only players with the command's permission get any reply. A new ReportManager
 * is made per call.
 */
package de.evletor.bungeesystem.commands.impl;

import de.evletor.bungeesystem.commands.ServerCommand;
import de.evletor.bungeesystem.manager.MessageManager;
import de.evletor.bungeesystem.manager.ReportManager;

import java.util.ArrayList;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ReportCommand extends ServerCommand {

    public ReportCommand(String module, String name, String usage, String permission, String... aliase) {
        super(module, name, usage, permission, aliase);

    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if(sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer)sender;
            if(hasPermission(sender)) {
                ReportManager reportManager = new ReportManager();
                if(args.length == 2) {
                    ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
                    // The reported player must be online.
                    if(target != null && target.isConnected()) {
                        if(target == player) {
                            sendMessage(sender, "report.selfplayer");
                            return;
                        }
                        // The reason is checked as typed, then passed upper-cased to
                        // executeReport, so "hack" is filed as "HACK".
                        if(reportManager.isReportReson(args[1])) {
                            reportManager.executeReport(player, target, args[1].toUpperCase());
                            player.sendMessage(MessageManager.getInstance().getMessage("report.sendreport").replaceAll("%target%", target.getDisplayName()));
                        } else {
                            // Builds a gray list with dark-gray commas. For example, the reasons
                            // ["HACKING", "SPAM"] give "§7HACKING§8, §7SPAM". The first item sets
                            // the string and later items append.
                            String reasons = "";
                            ArrayList<String> reasonList = reportManager.getReportReasons();
                            for (int i = 0; i < reasonList.size(); i++) {
                                if(i == 0) {
                                    reasons = "§7" + reasonList.get(i);
                                } else {
                                    reasons += "§8, " + "§7" + reasonList.get(i);
                                }
                            }
                            player.sendMessage(MessageManager.getInstance().getMessage("report.wrongreasonsyntax").replaceAll("%reasons%", reasons));
                        }
                    } else {
                        sendMessage(sender, "notonline");
                    }
                } else if(args.length == 3) {
                    // Three arguments whose first word is not "accept" get no reply.
                    if(args[0].equalsIgnoreCase("accept")) {
                        // Holding either permission string is enough to accept.
                        if(player.hasPermission("system.report.accept") || player.hasPermission("system.report.accpet")) {
                            ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[2]);
                            if (target != null && target.isConnected()) {
                                // The id is passed on as raw text; any parsing is left to
                                // acceptReport.
                                String id = args[1];
                                reportManager.acceptReport(id, player, target);
                            } else {
                                sendMessage(sender, "notonline");
                            }
                        } else {
                            sendNoPerms(sender);
                        }
                    }
                } else {
                    sendUsage(sender);
                }
            }
        }
    }
}
