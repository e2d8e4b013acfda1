package app.agentutil;

/**
 * What PackageUtils.runShellCommand gives back: both outputs, the exit code (-1 when the command
 * timed out or did not start) and whether it timed out.
 */
public final class ShellResult {
    public final String stdout;
    public final int exitCode;
    public final String stderr;
    public final boolean timedOut;

    public ShellResult(String stdout, int exitCode, String stderr, boolean timedOut) {
        this.stdout = stdout;
        this.exitCode = exitCode;
        this.stderr = stderr;
        this.timedOut = timedOut;
    }
}
