// Stand-in for the Paper server's start (not the real server): loads the plugin jar, enables it,
// and runs the console lines of ../shared/JOBS.md from standard input on the main thread.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        List<String> options = Arrays.asList(args);
        String jar = options.stream().filter(a -> !a.startsWith("--")).findFirst().orElse(null);
        if (jar == null) {
            System.err.println("Usage: java -jar server-standin-1.0.0-all.jar PLUGIN.jar [--online-mode]");
            System.exit(2);
        }
        Server server = new Server(new File("."), options.contains("--online-mode"));
        // A class loader of the plugin's own, whose parent holds the server and what it bundles.
        server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, Console.class.getClassLoader()));
        server.enable();

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] w = line.strip().split(" +");
                    if (w[0].equals("wait") && w.length > 1) {
                        Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                    } else {
                        String typed = line;
                        server.getScheduler().runTask(null, () -> server.execute(typed));
                    }
                }
            } catch (IOException | InterruptedException | NumberFormatException e) {
                Logger.getLogger("Server").warning("Console input stopped: " + e);
            }
            server.getScheduler().runTask(null, server::stop);
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        server.run();
        System.exit(0);
    }
}
