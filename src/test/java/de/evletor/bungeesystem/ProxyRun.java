/*
 * Launches the proxy program of stubs in a child JVM working in a given folder, writes console
 * lines to its standard input and collects everything it prints on a queue filled by a daemon
 * reader thread. type writes lines plus a marker and returns the output up to the marker's reply,
 * so each call sees the output of its own lines; end and then close shut the process down. Static
 * helpers open a new JDBC connection per call to drop the plugin tables and to read or change
 * rows.
 */
package de.evletor.bungeesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in proxy of stubs/ in a child JVM, as the README starts it, with the packaged plug-in
 * jar in plugins/ of a working folder, and reads what it prints.
 */
class ProxyRun implements AutoCloseable {

    static final String DATA = "plugins/BungeeSystem/";

    /**
     * output is written by the reader thread and taken by next on the test thread; the blocking
     * queue hands lines between them.
     */
    private final Process process;
    private final Writer input;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    /** Starts on an empty database; files maps a path in the folder to the text written there before the start. */
    ProxyRun(Path folder, List<String> jvmOptions, String... files) throws IOException, SQLException {
        resetDatabase();
        Files.createDirectories(folder.resolve(DATA));
        // The packaged jar must already exist in target, so the project has to be built before
        // these tests run.
        Files.copy(Paths.get("target/bungeesystem-1.0.jar"), folder.resolve("plugins/BungeeSystem.jar"), StandardCopyOption.REPLACE_EXISTING);
        // files holds path and text pairs; an odd count makes files[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(folder.resolve(files[i]), files[i + 1]);
        }
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(jvmOptions);
        // The proxy's classpath is read from target/proxy.classpath, and the .java file is passed
        // to the java launcher, which compiles and runs it.
        command.addAll(List.of("-cp", Files.readString(Paths.get("target/proxy.classpath")).trim(),
                Paths.get("stubs/StandInProxy.java").toAbsolutePath().toString()));
        // Error output is merged into standard output, so exceptions printed by the plugin also
        // appear among the returned lines.
        this.process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        this.input = new java.io.OutputStreamWriter(this.process.getOutputStream(), StandardCharsets.UTF_8);
        // Reads until end of stream, which comes when the process exits; an IOException just ends
        // the thread.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(this.process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    this.output.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // As a daemon the reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    ProxyRun(Path folder, String... files) throws IOException, SQLException {
        this(folder, List.of(), files);
    }

    /** Types the lines, then returns all that was printed for them (a console line marks the end). */
    List<String> type(String... lines) throws Exception {
        for (String line : lines) {
            this.input.write(line + "\n");
        }
        // The marker's reply, "[console] Command not found", ends the loop below; later output
        // stays queued for the next call, and a typed line that prints the same text would end the
        // call early.
        this.input.write("marker\n");
        this.input.flush();
        List<String> printed = new ArrayList<>();
        for (String line = this.next(); !line.equals("[console] Command not found"); line = this.next()) {
            printed.add(line);
        }
        return printed;
    }

    private String next() throws InterruptedException {
        // Waits up to 30 seconds per line; fail throws, so null is never returned.
        String line = this.output.poll(30, TimeUnit.SECONDS);
        if (line == null) {
            fail("the stand-in proxy printed nothing more");
        }
        return line;
    }

    /** Types end and waits for the proxy to exit. */
    void end() throws Exception {
        this.input.write("end\n");
        this.input.flush();
        // Fails if the process has not exited within 30 seconds; otherwise its exit code must be
        // 0.
        if (!this.process.waitFor(30, TimeUnit.SECONDS)) {
            fail("end did not stop the stand-in proxy");
        }
        assertEquals(0, this.process.exitValue());
    }

    @Override
    public void close() {
        // Safe to call after end; it also stops a process left running by a failed test.
        this.process.destroyForcibly();
    }

    /**
     * Opens a new connection on each call; callers close it with try-with-resources.
     */
    static Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/bungeesystem", "nice_plugin", "nice_plugin");
    }

    private static void resetDatabase() throws SQLException {
        try (Connection connection = database(); Statement statement = connection.createStatement()) {
            // Dropping the three plugin tables gives each start an empty database, so the plugin
            // must create them again on enable.
            for (String table : List.of("bungeesystem_player", "bungeesystem_report", "bungeesystem_bansystem")) {
                statement.executeUpdate("DROP TABLE IF EXISTS " + table);
            }
        }
    }

    /** The first column of the first row of a query, or null. */
    static Object query(String sql, Object... parameters) throws SQLException {
        // Parameters fill the placeholders in order, starting at index 1.
        try (Connection connection = database(); java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            ResultSet resultSet = statement.executeQuery();
            // Returns the value as the driver types it, such as a Long for COUNT(*), or null when
            // there is no row.
            return resultSet.next() ? resultSet.getObject(1) : null;
        }
    }

    /**
     * Like query but runs a change and returns nothing.
     */
    static void update(String sql, Object... parameters) throws SQLException {
        try (Connection connection = database(); java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            statement.executeUpdate();
        }
    }
}
