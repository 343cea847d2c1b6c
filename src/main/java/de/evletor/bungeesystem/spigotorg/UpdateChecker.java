package de.evletor.bungeesystem.spigotorg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Asks the Spigot resource API once, at construction, for the latest published version. The
 * address can be changed with the system property bungeesystem.updateurl.
 */
public class UpdateChecker {

    private static boolean newerVersion = false;

    public UpdateChecker(Plugin plugin, int projectID) {
        String url = System.getProperty("bungeesystem.updateurl", "https://api.spigotmc.org/legacy/update.php?resource=" + projectID);
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String latest = reader.readLine();
                newerVersion = latest != null && !latest.trim().equals(plugin.getDescription().getVersion());
            }
        } catch (IOException e) {
            // Without an answer no notice is given.
            newerVersion = false;
            plugin.getLogger().warning("Could not check for updates: " + e);
        }
    }

    /**
     * True when the published version differs from the version in plugin.yml.
     */
    public static boolean isNewerVersionAvailable() {
        return newerVersion;
    }
}
