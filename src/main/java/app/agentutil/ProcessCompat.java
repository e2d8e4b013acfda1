package app.agentutil;

/**
 * Process helpers for PackageUtils.runShellCommand.
 */
public final class ProcessCompat {
    /** Kills the process at once, for one that did not end after destroy(). */
    public static void destroyForcibly(Process process) {
        process.destroyForcibly();
    }
}
