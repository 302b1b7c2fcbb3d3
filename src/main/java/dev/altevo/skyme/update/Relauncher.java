package dev.altevo.skyme.update;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * "Restart now" support on Windows. Minecraft's launch line is captured (java executable, JVM arguments, classpath,
 * main class and game arguments), and a small hidden PowerShell script started with it waits for the game to exit,
 * then starts the game again with the same line.
 */
final class Relauncher {

    private Relauncher() {
    }

    /**
     * The launch line: java executable, JVM arguments, classpath, main class and its arguments, plus the working
     * directory, the process id to wait for and a file whose removal the script also waits for.
     */
    record Plan(Path java, List<String> jvmArgs, String classpath, List<String> main, List<String> gameArgs,
            Path workDir, long pid, Path waitFor) {
    }

    private static final Gson GSON = new Gson();
    static final String ARG_FILE = "skyme-relaunch.args";
    static final String SCRIPT = "skyme-relaunch.ps1";

    static boolean supported() {
        // Substring match on the lowercased name, so "Windows 10" and "Windows 11" both count.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Captures the launch line of the running game. Null if not on Windows or the command can't be identified.
     */
    static @Nullable Plan prepare(Path waitFile) {
        if (!supported()) {
            return null;
        }
        try {
            // The path of the running java executable. With no such path there is no plan, since
            // the relaunch has nothing to start.
            Path java = ProcessHandle.current().info().command().map(Path::of).orElse(null);
            String command = System.getProperty("sun.java.command", "");
            String classpath = System.getProperty("java.class.path", "");
            if (java == null || !Files.isRegularFile(java) || command.isBlank()) {
                return null;
            }
            // sun.java.command holds the main class or jar followed by the program arguments; only the first token is kept.
            String entry = command.split(" ", 2)[0];
            // A jar launch is replayed as "-jar <entry>". Anything else is taken as a main class,
            // which also needs the classpath.
            List<String> main = entry.toLowerCase(Locale.ROOT).endsWith(".jar")
                    ? List.of("-jar", entry)
                    : List.of(entry);
            // A main class with no classpath can't be started again, so no restart is offered.
            if (main.size() == 1 && classpath.isBlank()) {
                return null;
            }
            // Game arguments don't go into the argument file. The script receives them as JSON and
            // appends them after "@argfile".
            List<String> gameArgs = List.of(FabricLoader.getInstance().getLaunchArguments(false));
            List<String> jvm = new ArrayList<>(ManagementFactory.getRuntimeMXBean().getInputArguments());
            // Never replay a debugger attachment (a second listener on the same port would fail).
            jvm.removeIf(arg -> arg.startsWith("-agentlib:jdwp") || arg.startsWith("-Xrunjdwp"));
            // The relaunched game starts in the same working directory as this one.
            return new Plan(java, jvm, classpath, main, gameArgs, Path.of(System.getProperty("user.dir")),
                    ProcessHandle.current().pid(), waitFile);
        } catch (RuntimeException ignored) {
            // Any runtime failure while capturing means "restart not available" rather than an
            // error for the caller.
            return null;
        }
    }

    /** One argument per line for a java "@argfile"; quoting handles spaces and quotes. */
    static String argFile(Plan plan) {
        StringBuilder out = new StringBuilder();
        for (String arg : plan.jvmArgs()) {
            out.append(quote(arg)).append('\n');
        }
        // "-cp" is only written for a main-class launch; a "-jar" launch gets no classpath line.
        if (plan.main().size() == 1) {
            out.append("-cp\n").append(quote(plan.classpath())).append('\n');
        }
        for (String arg : plan.main()) {
            out.append(quote(arg)).append('\n');
        }
        return out.toString();
    }

    // Argument-file rules: wrap in quotes, double backslashes, escape quotes.
    static String quote(String arg) {
        // Example: C:\a "b" becomes "C:\\a \"b\"".
        return "\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String script() {
        String crlf = "\r\n";
        // Waits up to 120 s for the game process and then up to 30 s for the wait file to
        // disappear. After 3 more seconds it starts java. Each game argument is quoted by Windows
        // command-line rules: backslashes before a quote are doubled and the quote escaped, and
        // trailing backslashes are doubled because a closing quote follows them. Example: a\"b
        // becomes "a\\\"b".
        return "# SkyMe: starts Minecraft again after an update (Restart now)" + crlf
                + "$p = [int]$env:SKYME_PID" + crlf
                + "for ($i = 0; $i -lt 120 -and (Get-Process -Id $p -ErrorAction SilentlyContinue); $i++) "
                + "{ Start-Sleep -Seconds 1 }" + crlf
                + "for ($i = 0; $i -lt 30 -and (Test-Path -LiteralPath $env:SKYME_WAIT); $i++) "
                + "{ Start-Sleep -Seconds 1 }" + crlf
                + "Start-Sleep -Seconds 3" + crlf
                + "$game = ConvertFrom-Json $env:SKYME_GAME_ARGS" + crlf
                + "$quoted = @('\"@' + $env:SKYME_ARGFILE + '\"')" + crlf
                + "foreach ($arg in $game) { $quoted += '\"' + (([string]$arg -replace '(\\\\*)\"', '$1$1\\\"')"
                + " -replace '(\\\\+)$', '$1$1') + '\"' }" + crlf
                + "Start-Process -FilePath $env:SKYME_JAVA -ArgumentList ($quoted -join ' ')"
                + " -WorkingDirectory $env:SKYME_DIR" + crlf;
    }

    /** The script's input via environment variables. */
    static Map<String, String> environment(Plan plan, Path argFile) {
        // All variable input travels in environment variables, so the script text is always the
        // same and never has paths or arguments spliced into it.
        return Map.of(
                "SKYME_PID", Long.toString(plan.pid()),
                "SKYME_WAIT", plan.waitFor().toAbsolutePath().toString(),
                "SKYME_ARGFILE", argFile.toAbsolutePath().toString(),
                "SKYME_GAME_ARGS", GSON.toJson(plan.gameArgs()),
                "SKYME_JAVA", plan.java().toAbsolutePath().toString(),
                "SKYME_DIR", plan.workDir().toAbsolutePath().toString());
    }

    /** Writes the argument file and the script and starts the hidden watcher. */
    static void launch(Plan plan, Path dir) throws IOException {
        // Both files must exist before the watcher starts, because the script and java read them
        // from this folder.
        Files.createDirectories(dir);
        Path argFile = dir.resolve(ARG_FILE);
        // The java launcher reads argument files in the platform's native encoding.
        Files.writeString(argFile, argFile(plan),
                Charset.forName(System.getProperty("native.encoding", Charset.defaultCharset().name())));
        Path script = dir.resolve(SCRIPT);
        Files.writeString(script, script(), StandardCharsets.UTF_8);
        ProcessBuilder process = new ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
                "-ExecutionPolicy", "Bypass", "-File", script.toString())
                .directory(dir.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD);
        // Added on top of the inherited environment.
        process.environment().putAll(environment(plan, argFile));
        process.start();
    }
}
