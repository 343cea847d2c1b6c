/*
 * Stand-in for the BungeeCord proxy, which no registry here serves (its API, net.md-5:bungeecord-api, is).
 * It does the proxy's part and no more: it sets itself as the ProxyServer instance, loads plugins/ of its
 * working folder through the API's own PluginManager and reads the lines of shared/JOBS.md from standard
 * input, printing what a person would see. Members that nothing calls throw UnsupportedOperationException.
 * Run it with the API, its dependencies and the MySQL JDBC driver on the class path: java -cp ... StandInProxy.java
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

@SuppressWarnings("deprecation")
public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final CommandSender console = this.sender(CommandSender.class, new Sender("console"));
    private PluginManager pluginManager;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy();
        ProxyServer.setInstance(proxy);
        proxy.pluginManager = new PluginManager(proxy);
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!proxy.run(line.trim())) {
                    break;
                }
            } catch (Exception e) {
                proxy.logger.log(java.util.logging.Level.WARNING, "Error running: " + line, e);
            }
        }
        for (Plugin plugin : proxy.pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        System.exit(0);
    }

    /** Runs one console line; false ends the proxy. */
    private boolean run(String line) {
        String[] words = line.split(" ");
        if (line.isEmpty()) {
            return true;
        } else if (line.equals("end")) {
            return false;
        } else if (words[0].equals("join") && words.length >= 3) {
            this.join(words);
        } else if (words[0].equals("switch") && words.length == 3 && this.getPlayer(words[1]) != null) {
            this.move(this.getPlayer(words[1]), this.server(words[2]), ServerConnectEvent.Reason.COMMAND);
        } else if (words[0].equals("quit") && words.length == 2 && this.getPlayer(words[1]) != null) {
            this.quit(this.getPlayer(words[1]));
        } else if (words[0].endsWith(":") && this.getPlayer(words[0].substring(0, words[0].length() - 1)) != null) {
            ProxiedPlayer player = this.getPlayer(words[0].substring(0, words[0].length() - 1));
            String text = line.substring(words[0].length()).trim();
            ChatEvent event = this.pluginManager.callEvent(new ChatEvent(player, player.getServer(), text));
            if (!event.isCancelled() && !(event.isCommand() && this.pluginManager.dispatchCommand(player, event.getMessage().substring(1)))) {
                player.chat(event.getMessage());
            }
        } else if (!this.pluginManager.dispatchCommand(this.console, line)) {
            this.console.sendMessage("Command not found");
        }
        return true;
    }

    private void join(String[] words) {
        Player state = new Player(words[1]);
        for (int i = 3; i < words.length; i++) {
            if (words[i].matches("\\d+")) {
                state.ping = Integer.parseInt(words[i]);
            } else {
                state.permissions.addAll(Arrays.asList(words[i].split(",")));
            }
        }
        if (this.getPlayer(state.name) != null) {
            System.out.println("[" + state.name + " refused] already connected");
            return;
        }
        PendingConnection connection = this.sender(PendingConnection.class, state);
        // The completion callback does nothing, and login goes on as soon as callEvent returns. A
        // listener that registers an intent is therefore not waited for, unlike BungeeCord, which
        // resumes the login from that callback.
        LoginEvent login = this.pluginManager.callEvent(new LoginEvent(connection, (result, error) -> { }));
        if (login.isCancelled()) {
            System.out.println("[" + state.name + " refused] " + text(login.getReason()));
            return;
        }
        ProxiedPlayer player = this.sender(ProxiedPlayer.class, state);
        state.self = player;
        synchronized (this.players) {
            this.players.put(state.name.toLowerCase(), player);
        }
        this.pluginManager.callEvent(new PostLoginEvent(player, this.server(words[2]), (result, error) -> { }));
        // move only records the new server and fires ServerConnectEvent and ServerSwitchEvent. No
        // backend connection is made, so ServerConnectedEvent never fires, unlike BungeeCord.
        this.move(player, this.server(words[2]), ServerConnectEvent.Reason.JOIN_PROXY);
    }

    private void move(ProxiedPlayer player, ServerInfo target, ServerConnectEvent.Reason reason) {
        ServerConnectEvent event = this.pluginManager.callEvent(new ServerConnectEvent(player, target, reason));
        if (event.isCancelled() || !player.isConnected()) {
            return;
        }
        Player state = (Player) java.lang.reflect.Proxy.getInvocationHandler(player);
        ServerInfo from = state.server;
        state.server = event.getTarget();
        this.pluginManager.callEvent(new ServerSwitchEvent(player, from));
    }

    private void quit(ProxiedPlayer player) {
        Player state = (Player) java.lang.reflect.Proxy.getInvocationHandler(player);
        synchronized (this.players) {
            this.players.remove(state.name.toLowerCase());
        }
        state.connected = false;
        this.pluginManager.callEvent(new PlayerDisconnectEvent(player));
        this.pluginManager.callEvent(new ServerDisconnectEvent(player, state.server));
    }

    private ServerInfo server(String name) {
        return this.servers.computeIfAbsent(name, key -> this.sender(ServerInfo.class, (proxy, method, args) -> {
            if (method.getName().equals("getName")) {
                return key;
            }
            return standard(proxy, method, args, key);
        }));
    }

    @SuppressWarnings("unchecked")
    private <T> T sender(Class<T> type, InvocationHandler handler) {
        return (T) java.lang.reflect.Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** equals, hashCode and toString for the proxies; anything else is not called. */
    private static Object standard(Object proxy, Method method, Object[] args, String name) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return name;
            default:
                throw new UnsupportedOperationException(method.toString());
        }
    }

    /** The text a person sees on one line: colour codes stripped, line breaks as spaces, a click action after it. */
    private static String text(Object message) {
        if (message instanceof String) {
            return ChatColor.stripColor((String) message).replace('\n', ' ');
        }
        BaseComponent[] components = message instanceof BaseComponent ? new BaseComponent[]{(BaseComponent) message} : (BaseComponent[]) message;
        String text = ChatColor.stripColor(BaseComponent.toLegacyText(components)).replace('\n', ' ');
        for (BaseComponent component : components) {
            if (component.getClickEvent() != null) {
                text += " {click: " + component.getClickEvent().getValue() + "}";
            }
        }
        return text;
    }

    /** A command sender that prints what it is sent and holds every permission (the console). */
    private static class Sender implements InvocationHandler {

        final String name;

        Sender(String name) {
            this.name = name;
        }

        boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                    return this.name;
                case "hasPermission":
                    return this.hasPermission((String) args[0]);
                case "sendMessage":
                    System.out.println("[" + this.name + "] " + text(args[args.length - 1]));
                    return null;
                default:
                    return standard(proxy, method, args, this.name);
            }
        }
    }

    /** A player: its pending connection at login, then the ProxiedPlayer. */
    private class Player extends Sender {

        final Set<String> permissions = new HashSet<>();
        final UUID uuid;
        ProxiedPlayer self;
        ServerInfo server;
        int ping;
        boolean connected = true;

        Player(String name) {
            super(name);
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        boolean hasPermission(String permission) {
            return this.permissions.contains(permission);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getDisplayName":
                    return this.name;
                case "getUniqueId":
                    return this.uuid;
                case "getPing":
                    return this.ping;
                case "isConnected":
                    return this.connected;
                case "getAddress":
                    // The address is always the loopback one, whatever player asks, unlike
                    // BungeeCord, which returns the client's real socket address.
                    return new InetSocketAddress("127.0.0.1", 25565);
                case "getServer":
                    return this.server == null ? null : sender(Server.class, (server, serverMethod, serverArgs) ->
                            serverMethod.getName().equals("getInfo") ? this.server : standard(server, serverMethod, serverArgs, this.server.getName()));
                case "setTabHeader":
                    System.out.println("[" + this.name + " tab] " + text(args[0]) + " | " + text(args[1]));
                    return null;
                // Chat is printed under the current server's name rather than forwarded to a
                // backend server as BungeeCord does.
                case "chat":
                    System.out.println("[" + this.server.getName() + "] " + this.name + ": " + args[0]);
                    return null;
                case "connect":
                    move(this.self, (ServerInfo) args[0], ServerConnectEvent.Reason.PLUGIN);
                    return null;
                // The kick is printed and quit runs at once, so the player leaves the map and both
                // disconnect events fire before disconnect returns.
                case "disconnect":
                    System.out.println("[" + this.name + " kicked] " + text(args[0]));
                    quit(this.self);
                    return null;
                default:
                    return super.invoke(proxy, method, args);
            }
        }
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Every key except no_permission comes back as the key itself, and args are ignored.
        // BungeeCord looks the key up in its message bundle and formats it with the args.
        return name.equals("no_permission") ? "§cYou do not have permission to execute this command!" : name;
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        synchronized (this.players) {
            return new ArrayList<>(this.players.values());
        }
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        synchronized (this.players) {
            return this.players.get(name.toLowerCase());
        }
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return this.getPlayers().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return this.console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // The list is always empty, whereas BungeeCord reads disabled commands from its config, so
        // no command is ever blocked here.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        // Only isLogCommands is answered, and it is always false. Any other ProxyConfig getter
        // throws, though BungeeCord returns the configured value.
        return this.sender(ProxyConfig.class, (proxy, method, args) ->
                method.getName().equals("isLogCommands") ? Boolean.FALSE : standard(proxy, method, args, "config"));
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, java.net.SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskScheduler getScheduler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
