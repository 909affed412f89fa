package com.garrafen.usbip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommandRunner {

    private static final Logger LOGGER = Logger.getLogger(CommandRunner.class.getName());

    private Process p;
    private InputStream stdOut;
    private InputStream stdErr;
    private OutputStream stdIn;
    private CommandGobbler stdOutGobbler;
    private CommandGobbler stdErrGobbler;
    private final String[] command;
    private boolean wait = false;
    private boolean done = false;
    private final File path;
    private final String env[];

    public CommandRunner(String[] command, String[] env, File path, boolean wait) {
        this.command = command;
        this.wait = wait;
        this.path = path;
        this.env = env;
    }

    public void start() throws IOException {

        p = Runtime.getRuntime().exec(command, env, path);

        stdOut = p.getInputStream();
        stdErr = p.getErrorStream();
        stdIn = p.getOutputStream();

        stdOutGobbler = new CommandGobbler(stdOut);
        stdErrGobbler = new CommandGobbler(stdErr);

        stdOutGobbler.start();
        stdErrGobbler.start();

        if (wait) {
            boolean interrupted = false;

            while (!done) {
                try {
                    p.waitFor();
                    stdOutGobbler.join();
                    stdErrGobbler.join();
                    done = true;
                } catch (InterruptedException ex) {
                    LOGGER.log(Level.INFO, "Command runner thread interrupted.");
                    interrupted = true;
                }
            }

            if (interrupted) {
                Thread.currentThread().interrupt();
            }

            stdOut.close();
            stdErr.close();
            stdIn.close();

        }

    }

    public OutputStream getStdInStream() {
        return stdIn;
    }

    public boolean isDone() {

        try {
            p.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            LOGGER.log(Level.FINEST, "Command runner process not yet completed.", e);
        }

        return false;
    }

    public byte[] getStdOut() {
        return stdOutGobbler.getContents();
    }

    public byte[] getStdErr() {
        return stdErrGobbler.getContents();
    }

    public int getExitCode() {
        return p.exitValue();
    }

    public void destroy() {
        p.destroy();
        try {
            stdOut.close();
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Unable to close stdout stream.", e);
        }
        try {
            stdErr.close();
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Unable to close stderr stream.", e);
        }
        try {
            stdIn.close();
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Unable to close stdin stream.", e);
        }
    }

}
