package de.evletor.bungeesystem.onlinetime;

import de.evletor.bungeesystem.BungeeSystem;
import de.evletor.bungeesystem.manager.OnlineTimeManager;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class OnlinetimeTask extends Thread {

    private OnlineTimeManager onlineTimeManager;

    public OnlinetimeTask(OnlineTimeManager onlineTimeManager) {
        // When the module switch modules.onlinetime is off, the constructor returns before storing
        // the manager or starting the thread, so no time is counted.
        if(!BungeeSystem.getInstance().getConfigManager().getBooleanFromConfig("modules.onlinetime")) return;
        this.onlineTimeManager = onlineTimeManager;
        this.start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Each pass waits one second and then credits one second to every connected
                // player.
                Thread.sleep(1000);
                for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
                    onlineTimeManager.addSecond(all);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt ends the counting.
                return;
            }
        }
    }
}
