package org.renvivel.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command line through <code>/bin/sh -c</code>, with the given arguments as its $1, $2, ...,
 * and keeps its standard output and error.
 */
public class SystemCommand {

    /** The command line */
    private final String commandLine;

    /** The arguments of the command line, taken by the shell as they are */
    private final String[] args;

    /** The longest wait for the command, in seconds; 0 waits for ever */
    private int timeout = 0;

    /** The standard output of the last run */
    private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();

    /** The standard error of the last run */
    private final ByteArrayOutputStream stderr = new ByteArrayOutputStream();

    public SystemCommand(final String commandLine, final String... args) {
        this.commandLine = commandLine;
        this.args = args;
    }

    public String getCommandLine() {
        return commandLine;
    }

    /**
     * @param timeout the longest wait for the command, in seconds
     */
    public void setTimeout(final int timeout) {
        // Any value of 0 or less waits for ever.
        this.timeout = timeout;
    }

    /**
     * Runs the command and waits for it, at most the timeout.
     * 
     * @return the exit status of the command
     * @throws IOException if the command cannot be started or runs past the timeout
     * @throws InterruptedException
     */
    public int execute() throws IOException, InterruptedException {
        // Reset so that the buffers hold only this run's output.
        stdout.reset();
        stderr.reset();
        // "sh" is the shell's $0; the arguments follow as $1, $2, ...
        List<String> command = new ArrayList<String>(Arrays.asList("/bin/sh", "-c", commandLine, "sh"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).start();
        // Closing stdin gives the command end of input at once, so a command that reads it does
        // not wait.
        process.getOutputStream().close();
        // Both streams are drained on their own threads, so a full pipe cannot block the command
        // before waitFor returns.
        Thread outReader = copy(process.getInputStream(), stdout);
        Thread errReader = copy(process.getErrorStream(), stderr);
        if (timeout > 0) {
            if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("Command [" + commandLine + "] did not end within " + timeout + " seconds");
            }
        } else {
            process.waitFor();
        }
        // Joining ensures the buffers hold all the output before the status is returned.
        outReader.join();
        errReader.join();
        return process.exitValue();
    }

    public String getStandardOutputString() {
        // Decodes with the platform's default charset.
        return stdout.toString();
    }

    public String getStandardErrorString() {
        return stderr.toString();
    }

    /**
     * Copies a stream of the process into a buffer on its own thread.
     */
    private static Thread copy(final InputStream in, final ByteArrayOutputStream out) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            int n;
            try {
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // the process is gone: keep what was read
            }
        });
        thread.start();
        return thread;
    }
}
