/*
 * Drains one stream of a child Process line by line into a StringBuilder supplied by the caller.
 * It is meant to run on its own thread so the child does not stall on a full pipe. Each line is
 * decoded as UTF-8 and followed by the separator, including the last line.
 */
package app.agentutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class ProcessStreamReader implements Runnable {
    public final Process process;
    public final String separator;
    /**
     * Shared with the caller and appended to without locking, so read it only after run has
     * returned.
     */
    public final StringBuilder output;
    public final int mode;

    public ProcessStreamReader(final Process process, final StringBuilder output, final String separator, final int mode) {
        super();
        this.mode = mode;
        this.process = process;
        this.output = output;
        this.separator = separator;
    }

    // mode 0 collects standard output, any other mode collects standard error
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                try (final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.process.getInputStream(), StandardCharsets.UTF_8))) {
                    while (true) {
                        final String line = bufferedReader.readLine();
                        // readLine strips line endings, so with separator "\n" the lines a and b
                        // give "a\nb\n".
                        if (line == null) {
                            break;
                        }
                        this.output.append(line);
                        this.output.append(this.separator);
                    }
                    return;
                } catch (IOException ignored) {
                }
                return;
            }
            default: {
                try (final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.process.getErrorStream(), StandardCharsets.UTF_8))) {
                    while (true) {
                        final String line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        }
                        this.output.append(line);
                        this.output.append(this.separator);
                    }
                    return;
                } catch (IOException ignored) {
                }
                return;
            }
        }
    }
}
