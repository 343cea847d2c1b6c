/*
 * Handles player reports stored in the MySQL tables bungeesystem_report and bungeesystem_player.
 * executeReport creates a report id, stamps the reporter's lastReport time, inserts the report
 * row, broadcasts a clickable notice and increments the reporter's reports counter. The notice
 * runs "/report accept <id> <target>" when clicked. acceptReport checks that the row still exists,
 * deletes it, sends the staff member to the target's server and increments their reports_edited
 * count. Valid reasons come from the config and are compared without regard to case.
 */
package de.evletor.bungeesystem.manager;

import com.google.common.collect.Lists;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.sql.MySQL;
import de.evletor.bungeesystem.util.DataFetcher;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ReportManager {

    /**
     * Taken from BungeeSystem.mySQL in the constructor, so that field must already be set when a
     * ReportManager is created.
     */
    private MySQL mySQL;

    private ArrayList<String> reportReasons;

    public ReportManager(){
        this.mySQL = BungeeSystem.mySQL;
        this.reportReasons = Lists.newArrayList();
        this.initReasons();
    }

    /**
     * Splits the config value on ';' and upper-cases each part; e.g. "Hacking;spam" gives HACKING
     * and SPAM. An empty value gives a single empty reason.
     */
    private void initReasons() {
        String rawReasonString = BungeeSystem.getInstance().getConfigManager().getStringFromConfig("reportsystem.reasons");
        String[] reasons = rawReasonString.split(";");
        for(String reason : reasons){
            reason = reason.replaceAll(";", "");
            this.reportReasons.add(reason.toUpperCase());
        }
    }

    public void executeReport(ProxiedPlayer reporter, ProxiedPlayer target, String reason){
        // Generated first so the same id goes into the database row and into the click command
        // below.
        String id = getNewReportID();

        //update db
        mySQL.createSqlBuilder("UPDATE `bungeesystem_player` SET `lastReport`=? WHERE UUID = ?")
                .addParameters(System.currentTimeMillis()).addParameters(reporter.getUniqueId().toString()).updateSync();

        mySQL.createSqlBuilder("INSERT INTO `bungeesystem_report`(`id`, `reporterUUID`, `reporterName`, `targetUUID`, `targetName`, `reason`) VALUES (?,?,?,?,?,?)")
                .addParameters(id).addParameters(reporter.getUniqueId().toString())
                .addParameters(reporter.getName()).addParameters(target.getUniqueId().toString())
                .addParameters(target.getName()).addParameters(reason).updateSync();

        //create text that will be displayed to the players
        TextComponent text = new TextComponent(MessageManager.getInstance().getMessage("report.receive").replaceAll("%target%", target.getDisplayName()).replaceAll("%reporter%", reporter.getDisplayName()));
        // E.g. id "3f2a…" and target Steve produce the command "/report accept 3f2a… Steve".
        text.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/report accept " + id + " " + target.getName())); //click on the message create ClickEvent (when click on "accept" then ...)

        //send message to all with the permission
        for(ProxiedPlayer all : ProxyServer.getInstance().getPlayers()){
            if(all.hasPermission("system.report.receive")){
                all.sendMessage(text);
            }
        }

        //add 1 to player.report states
        try (ResultSet resultSet = mySQL.createSqlBuilder("SELECT * FROM `bungeesystem_player` WHERE UUID = ?").addParameters(reporter.getUniqueId().toString()).querySync()) {
            while(resultSet.next()){
                int reports = resultSet.getInt("reports");
                mySQL.createSqlBuilder("UPDATE `bungeesystem_player` SET `reports`=? WHERE UUID = ?").addParameters(reports+1).addParameters(reporter.getUniqueId().toString()).executeUpdateAsync();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void acceptReport(String reportID, ProxiedPlayer player, ProxiedPlayer target){
        // UUID.fromString throws IllegalArgumentException on a malformed id. The method continues
        // only while isUsedID still finds the row, so a report already deleted by an earlier
        // accept gets the "alreadyedited" message.
        if(!isUsedID(UUID.fromString(reportID))){
            //when is the id already edited then ...
            player.sendMessage(MessageManager.getInstance().getMessage("report.alreadyedited"));
            return;
        }

        player.sendMessage(MessageManager.getInstance().getMessage("report.accepted"));
        //update db
        mySQL.createSqlBuilder("DELETE FROM `bungeesystem_report` WHERE id = ?").addParameters(reportID).updateSync();

        //connect the player to the target
        player.connect(target.getServer().getInfo());

        //add 1 to player.report_edited states
        try (ResultSet resultSet = mySQL.createSqlBuilder("SELECT * FROM `bungeesystem_player` WHERE UUID = ?").addParameters(player.getUniqueId().toString()).querySync()) {
            while(resultSet.next()){
                int reportsEdited = resultSet.getInt("reports_edited");
                mySQL.createSqlBuilder("UPDATE `bungeesystem_player` SET `reports_edited`=? WHERE UUID = ?").addParameters(reportsEdited+1).addParameters(player.getUniqueId().toString()).updateSync();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the reports column for this UUID through DataFetcher.
     */
    public int getReports(UUID uuid){
        return (int) DataFetcher.getData("UUID", uuid.toString(), "reports");
    }

    private String getNewReportID(){
        UUID uuid = UUID.randomUUID();
        // Draws up to ten more random UUIDs while the current one exists in the report table;
        // after that the last one drawn is returned without a further check.
        for(int i = 0; isUsedID(uuid) && i < 10; i++) uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * True only when a report row with this id exists and its id is non-null. An SQLException is
     * treated as "not used".
     */
    private boolean isUsedID(UUID uuid){
        try (ResultSet resultSet = mySQL.createSqlBuilder("SELECT * FROM `bungeesystem_report` WHERE id = ?").addParameters(uuid.toString()).querySync()) {
            if(resultSet.next()){
                return resultSet.getString("id") != null;
            }else{
                return false;
            }
        }catch (SQLException e){
            return false;
        }
    }

    /**
     * Upper-cases the input before the lookup, so "spam" matches a configured "Spam".
     */
    public boolean isReportReson(String input){
        return this.reportReasons.contains(input.toUpperCase());
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getReportReasons() {
        return reportReasons;
    }
}
