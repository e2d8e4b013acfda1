package app.agentutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Drains one stream of a process into a builder. Running one reader per stream on its own thread
 * keeps the child from blocking on a full pipe.
 */
public final class ProcessStreamReader implements Runnable {
    public final Process process;
    public final String separator;
    public final StringBuilder output;
    public final int mode;

    /**
     * StringBuilder is not thread-safe. Give each reader its own builder, or wait for the thread
     * to finish before reading the builder.
     */
    public ProcessStreamReader(final Process proc, final StringBuilder sb, final String str, final int ordinal) {
        super();
        this.mode = ordinal;
        this.process = proc;
        this.output = sb;
        this.separator = str;
    }

    // mode 0 collects standard output, any other mode collects standard error
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final InputStream processStream = this.process.getInputStream();
                final StringBuilder output = this.output;
                final String line_separator = this.separator;
                try (final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(processStream, StandardCharsets.UTF_8))) {
                    while (true) {
                        final String line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        }
                        // readLine drops line terminators and the separator is appended after
                        // every line. So "a\nb" read with separator "|" gives "a|b|".
                        output.append(line);
                        output.append(line_separator);
                    }
                    return;
                } catch (IOException ignored) {
                }
                return;
            }
            default: {
                final InputStream processStream2 = this.process.getErrorStream();
                final StringBuilder output2 = this.output;
                final String line_separator2 = this.separator;
                try (final BufferedReader bufferedReader2 = new BufferedReader(new InputStreamReader(processStream2, StandardCharsets.UTF_8))) {
                    while (true) {
                        final String line2 = bufferedReader2.readLine();
                        if (line2 == null) {
                            break;
                        }
                        output2.append(line2);
                        output2.append(line_separator2);
                    }
                    return;
                } catch (IOException ignored) {
                }
                return;
            }
        }
    }
}
