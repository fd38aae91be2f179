package de.dalvevan.smartServerResourceManager;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;
import stubserver.StubServer;

/** The stand-in server with the plugin loaded from target/classes, fed console lines as the README's start is. */
final class StandInServer {
    /**
     * Matches lines like 'Alice: world 0.0 64.0 0.0, view distance 5, simulation distance 10'. The
     * four tokens are the world and x y z, and anything after, such as particles, is ignored.
     */
    private static final Pattern INFO = Pattern.compile("(\\w+): \\S+ \\S+ \\S+ \\S+, view distance (\\d+), simulation distance (\\d+)");

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final StubServer server;
    private final Thread mainThread;

    StandInServer(Path root) throws Exception {
        // Autoflush and UTF-8 here match the charset output() decodes with.
        server = new StubServer(root.toFile(), new PrintStream(buffer, true, StandardCharsets.UTF_8));
        // The path is relative to the working directory, so the main classes must be compiled
        // before the tests run.
        server.load(new File("target/classes"));
        // The server loop runs on its own thread so the test can feed lines and read the output
        // meanwhile.
        mainThread = new Thread(() -> {
            try {
                server.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "Server thread");
        mainThread.start();
    }

    /** Starts the server, runs the lines, stops it and returns all it printed. */
    static String run(Path root, String... lines) throws Exception {
        return new StandInServer(root).send(lines).stop();
    }

    StandInServer send(String... lines) {
        // Nothing here waits for the lines to run. Callers that depend on their effect use await
        // or stop.
        for (String line : lines) server.input(line);
        return this;
    }

    String output() {
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Waits until the server has printed the text. */
    void await(String text) throws InterruptedException {
        // Polls every 50 ms, at most 600 times: about 30 seconds.
        for (int i = 0; i < 600 && !output().contains(text); i++) Thread.sleep(50);
        if (!output().contains(text)) fail("The server never printed '" + text + "':\n" + output());
    }

    String stop() throws InterruptedException {
        server.input("stop");
        // Waits up to 120 s. If the server has not stopped by then, the output so far is returned
        // without an error.
        mainThread.join(120_000);
        return output();
    }

    /** "Alice 4/10" for each "info" line: the player's view and simulation distance, in order. */
    static List<String> distances(String output) {
        List<String> distances = new ArrayList<>();
        Matcher matcher = INFO.matcher(output);
        while (matcher.find()) distances.add(matcher.group(1) + " " + matcher.group(2) + "/" + matcher.group(3));
        return distances;
    }

    static Path dataFolder(Path root) {
        return root.resolve("plugins/SmartServerResourceManager");
    }

    /** Writes the plugin's default config.yml with the given "key: value" lines in place of its own. */
    static void config(Path root, String... settings) throws IOException {
        String config = Files.readString(Path.of("src/main/resources/config.yml"));
        for (String setting : settings) {
            // The key is everything before the first ':'. For "check-interval-seconds: 1" that is
            // "check-interval-seconds", and a setting without ':' throws.
            String key = setting.substring(0, setting.indexOf(':'));
            // Replaces every line with this key at any indent and keeps the indent. A key missing
            // from the template is not added. quote and quoteReplacement keep '.', '$' and '\'
            // literal.
            config = config.replaceAll("(?m)^(\\s*)" + Pattern.quote(key) + ":.*$", "$1" + Matcher.quoteReplacement(setting));
        }
        Files.createDirectories(dataFolder(root));
        Files.writeString(dataFolder(root).resolve("config.yml"), config);
    }

    /** Writes zones.yml with a zone for each "name world x1 y1 z1 x2 y2 z2 vd sd priority". */
    static void zones(Path root, String... zones) throws IOException {
        StringBuilder yaml = new StringBuilder("zones:\n");
        for (String zone : zones) {
            // Needs all 11 space-separated fields; fewer throw. For "low world 0 60 0 10 70 10 4
            // -1 1" that is min 0 60 0, max 10 70 10, VD 4, SD -1, priority 1.
            String[] z = zone.split(" ");
            yaml.append("  ").append(z[0]).append(":\n    worldName: ").append(z[1])
                    .append("\n    minPoint: {==: Vector, x: ").append(z[2]).append(", y: ").append(z[3]).append(", z: ").append(z[4])
                    .append("}\n    maxPoint: {==: Vector, x: ").append(z[5]).append(", y: ").append(z[6]).append(", z: ").append(z[7])
                    .append("}\n    targetViewDistance: ").append(z[8]).append("\n    targetSimulationDistance: ").append(z[9])
                    .append("\n    priority: ").append(z[10]).append('\n');
        }
        Files.createDirectories(dataFolder(root));
        Files.writeString(dataFolder(root).resolve("zones.yml"), yaml);
    }

    /** The zones section of zones.yml as the plugin left it. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> savedZones(Path root) throws IOException {
        Map<String, Object> file = new Yaml().load(Files.readString(dataFolder(root).resolve("zones.yml")));
        // Null if the file has no zones key.
        return (Map<String, Object>) file.get("zones");
    }
}
