package dev.altevo.skyme.update;

import java.nio.file.Path;
import java.util.List;

/**
 * Everything the background script needs to replace the jar after Minecraft has closed. Building the script is
 * separated from starting it, so the exact text (paths, PID) can be checked. Windows runs a cmd.exe batch script,
 * other systems a detached /bin/sh script.
 */
public record SwapPlan(Path oldJar, Path staged, Path dest, Path backup, long pid, boolean windows) {

    public static final String WINDOWS_SCRIPT = "skyme-swap.cmd";
    public static final String UNIX_SCRIPT = "skyme-swap.sh";

    /** How long the script waits for the game to exit at most (seconds). */
    static final int WAIT_SECONDS = 120;
    /** How often the Windows script tries to move the old jar at most. */
    static final int MOVE_TRIES = 30;

    public String scriptName() {
        return windows ? WINDOWS_SCRIPT : UNIX_SCRIPT;
    }

    /** The exact command that starts the swap script in the background on this platform. */
    public List<String> command(Path dir) {
        if (windows) {
            // "/d" skips cmd's AutoRun commands. The script name is relative, so the process must
            // run with the script's folder as its working directory.
            return List.of("cmd.exe", "/d", "/c", WINDOWS_SCRIPT);
        }
        // "nohup … &" via sh detaches the script so it outlives the game.
        return List.of("/bin/sh", "-c", "nohup /bin/sh \"$0\" >/dev/null 2>&1 &",
                dir.resolve(UNIX_SCRIPT).toString());
    }

    /** The script text. It only moves and deletes files. */
    public String script() {
        return windows ? windowsScript() : unixScript();
    }

    /**
     * Uses CRLF line endings, as batch files expect.
     */
    private String windowsScript() {
        String crlf = "\r\n";
        // "chcp 65001" switches to UTF-8 so non-ASCII paths in the UTF-8 file are read as written.
        // find looks for the PID with a space on each side, so PID 12 doesn't match a listed 123.
        // find's errorlevel 1 means the PID is gone. Each "ping -n 2" pauses about a second, so
        // after 120 rounds it swaps anyway. The old jar is renamed to the backup before the new
        // one is placed. If placing fails, the backup goes back to the old name.
        return "@echo off" + crlf
                + "rem SkyMe update: swaps the SkyMe jar after Minecraft has closed (only moves/deletes files)"
                + crlf
                + "chcp 65001 >nul" + crlf
                + "set \"OLD=" + batch(oldJar) + "\"" + crlf
                + "set \"NEW=" + batch(staged) + "\"" + crlf
                + "set \"DEST=" + batch(dest) + "\"" + crlf
                + "set \"BAK=" + batch(backup) + "\"" + crlf
                + "set /a WAITED=0" + crlf
                + ":wait" + crlf
                + "\"%SystemRoot%\\System32\\tasklist.exe\" /FI \"PID eq " + pid + "\" /NH 2>nul "
                + "| \"%SystemRoot%\\System32\\find.exe\" \" " + pid + " \" >nul" + crlf
                + "if errorlevel 1 goto swap" + crlf
                + "set /a WAITED+=1" + crlf
                + "if %WAITED% GEQ " + WAIT_SECONDS + " goto swap" + crlf
                + "\"%SystemRoot%\\System32\\PING.EXE\" -n 2 127.0.0.1 >nul" + crlf
                + "goto wait" + crlf
                + ":swap" + crlf
                // No staged file means there is nothing to swap in; the old jar stays untouched.
                + "if not exist \"%NEW%\" exit /b 1" + crlf
                // No old jar means the new file just has to be moved to its place.
                + "if not exist \"%OLD%\" goto place" + crlf
                // Keep the old jar until the new file is in place: if the rename fails, restore instead of
                // leaving no jar at all.
                + "set /a TRIES=0" + crlf
                + ":retry" + crlf
                + "move /y \"%OLD%\" \"%BAK%\" >nul 2>nul" + crlf
                + "if not errorlevel 1 goto place" + crlf
                + "set /a TRIES+=1" + crlf
                + "if %TRIES% GEQ " + MOVE_TRIES + " exit /b 1" + crlf
                + "\"%SystemRoot%\\System32\\PING.EXE\" -n 2 127.0.0.1 >nul" + crlf
                + "goto retry" + crlf
                + ":place" + crlf
                + "move /y \"%NEW%\" \"%DEST%\" >nul 2>nul" + crlf
                + "if errorlevel 1 goto restore" + crlf
                + "if exist \"%BAK%\" del /f /q \"%BAK%\" >nul 2>nul" + crlf
                + "exit /b 0" + crlf
                // The placing step failed: put the old jar back in place and leave the staged copy intact.
                // Labels and gotos instead of parenthesis blocks, since file names may contain parentheses.
                + ":restore" + crlf
                + "if exist \"%BAK%\" move /y \"%BAK%\" \"%OLD%\" >nul 2>nul" + crlf
                + "exit /b 1" + crlf;
    }

    private String unixScript() {
        // "kill -0" only tests whether the process exists. If the old jar can't be moved aside,
        // the script exits before touching the staged file. If the new file can't be placed, the
        // backup returns to the old name.
        return "#!/bin/sh\n"
                + "# SkyMe update: swaps the SkyMe jar after Minecraft has closed (only moves/deletes files)\n"
                + "OLD=" + shell(oldJar) + "\n"
                + "NEW=" + shell(staged) + "\n"
                + "DEST=" + shell(dest) + "\n"
                + "BAK=" + shell(backup) + "\n"
                + "i=0\n"
                + "while kill -0 " + pid + " 2>/dev/null && [ \"$i\" -lt " + WAIT_SECONDS + " ]; do "
                + "sleep 1; i=$((i+1)); done\n"
                // No staged file means there is nothing to swap in; the old jar stays untouched.
                + "[ -f \"$NEW\" ] || exit 1\n"
                // No old jar means the new file just has to be moved to its place.
                + "if [ -e \"$OLD\" ]; then mv -f \"$OLD\" \"$BAK\" || exit 1; fi\n"
                + "if mv -f \"$NEW\" \"$DEST\"; then rm -f \"$BAK\"; "
                + "else [ -e \"$BAK\" ] && mv -f \"$BAK\" \"$OLD\"; exit 1; fi\n";
    }

    // In a batch file %% stands for one literal percent sign.
    static String batch(Path p) {
        // Example: 100%.jar is written as 100%%.jar.
        return p.toAbsolutePath().toString().replace("%", "%%");
    }

    // Single quotes around the whole path, escaped quotes inside.
    static String shell(Path p) {
        // Example: it's becomes 'it'\''s', which closes the quote, adds a literal quote and
        // reopens.
        return "'" + p.toAbsolutePath().toString().replace("'", "'\\''") + "'";
    }
}
