/*
 * Shows desktop notifications either through a native Windows helper program or as stacked Swing
 * popups at the bottom right of the primary screen. The static initializer decides once which path
 * to use, by extracting the helper, its library and an icon into a temporary directory. showToast
 * checks a configuration switch, then either launches the helper or creates a popup, adds it to a
 * shared list and restacks the list. A timer or the close button disposes the popup, and its close
 * handler removes it from the list and restacks the rest.
 */
package com.garrafen.msign.desktop.toaster;

import com.garrafen.msign.desktop.Configuration;
import com.garrafen.usbip.CommandRunner;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ToastTray {
    /**
     * Holds the popups in display order, oldest first; reposition reads the list from the end so
     * the newest popup sits lowest.
     */
    private static final List<ToastPopup> TOAST = new ArrayList<>();

    private static final int MARGIN_BOTTOM = 5;
    private static final int MARGIN_RIGHT  = 5;
    private static final int TIMEOUT       = 10000;

    private static final File WINTOAST_EXE;

    private static final File WINTOAST_LOGO;

    private static final boolean SUPPORT_WINTOAST;

    static {
        final String os = System.getProperty("os.name").toLowerCase();

        boolean supportNative = false;

        File exe = null, logo = null;

        // Native toasts are tried only when the OS name contains "windows" and os.version parses
        // above 6.1. For example, "10.0" qualifies and "6.1" does not; an unparsable value stays
        // 0.0 and falls back to Swing popups.
        if (os.contains("windows")) {
            double osVersion = 0.0D;
            try {
                osVersion = Double.parseDouble(System.getProperty("os.version"));
            } catch (NumberFormatException ignored) { }

            if (osVersion > 6.1D) {
                try {
                    File tmpDir = getTempDirectory();

                    exe = extractFile("WindowsToasterHelper.exe", tmpDir);
                    File cmd = extractFile("CommandLine.dll", tmpDir);
                    logo = extractFile("toastericon.png", tmpDir);

                    // A resource missing from the classpath makes extractFile return null, and any
                    // I/O failure is swallowed. Either case leaves the Swing fallback in use.
                    supportNative = (exe != null) && (logo != null) && (cmd != null);
                } catch (IOException ignored) {}
            }
        }

        SUPPORT_WINTOAST = supportNative;

        WINTOAST_EXE = exe;
        WINTOAST_LOGO = logo;
    }


    private static File extractFile(final String name, final File destFolder) throws IOException {
        final File dest = new File(destFolder.getAbsolutePath() + "/" + name);

        final byte[] buff = new byte[10*1024];
        int in;

        try (InputStream is = ToastTray.class.getResourceAsStream(name)) {
            if (is == null) {
                return null;
            }

            try (OutputStream os = new FileOutputStream(dest)) {
                while((in = is.read(buff)) >= 0) {
                    os.write(buff, 0, in);
                }
            }
        }

        // Files registered for deletion are removed in reverse order of registration. These files
        // therefore go before the temporary directory registered earlier, so the directory is
        // empty when it is deleted.
        dest.deleteOnExit();

        return dest;
    }

    private static File getTempDirectory() throws IOException {
        final File tmp = Files.createTempDirectory("wintoast").toFile();

        tmp.deleteOnExit();

        return tmp;
    }


    private ToastTray() {}

    public static void clearTray() {
        for(ToastPopup p : TOAST){
            p.close();
        }
    }

    private static void showWinToast(String title, String message) {
        final String[] execString = {
                WINTOAST_EXE.getAbsolutePath(),
                "--aumi", "Garrafen.mSignDesktop",
                "--image", WINTOAST_LOGO.getAbsolutePath(),
                "--text", title + "|" + message
        };

        // The helper receives a copy of the current environment as NAME=value strings and runs
        // from the current working directory; failures to start it are ignored.
        String[] envp = new String[System.getenv().size()];
        int i = 0;

        for(Map.Entry<String, String> env : System.getenv().entrySet()){
            envp[i++] = env.getKey() + "=" + env.getValue();
        }

        CommandRunner runner = new CommandRunner(execString, envp, new File("."), false);

        try {
            runner.start();
        } catch (IOException ignored) { }
    }

    public static void showToast(String title, String message) {
        // Boolean.valueOf returns true only for "true" in any case, so any other setting value
        // turns popups off; popups are on by default.
        if(!Boolean.valueOf(Configuration.get("msign.showpopups", "true"))) return;

        if (SUPPORT_WINTOAST) {
            showWinToast(title, message);
        } else {
            final ToastPopup popup = new ToastPopup(title, message);

            final Timer timer = new Timer("Toaster Tray Timer");
            // The timer disposes the popup after 10 seconds. Closing the popup earlier through its
            // button also cancels the timer, in windowClosed.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    popup.dispose();
                    timer.cancel();
                }
            }, TIMEOUT);

            popup.addWindowListener(new WindowListener() {
                @Override
                public void windowOpened(WindowEvent windowEvent) {
                }

                @Override
                public void windowClosing(WindowEvent windowEvent) {
                }

                @Override
                public void windowClosed(WindowEvent windowEvent) {
                    TOAST.remove(popup);

                    ToastTray.reposition();

                    timer.cancel();
                }

                @Override
                public void windowIconified(WindowEvent windowEvent) {
                }

                @Override
                public void windowDeiconified(WindowEvent windowEvent) {
                }

                @Override
                public void windowActivated(WindowEvent windowEvent) {
                }

                @Override
                public void windowDeactivated(WindowEvent windowEvent) {
                }
            });

            TOAST.add(popup);

            reposition();
        }
    }

    private static void reposition() {
        GraphicsDevice primaryScreen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

        DisplayMode dmode = primaryScreen.getDisplayMode();

        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(primaryScreen.getDefaultConfiguration());

        // Worked example: on a 1920×1080 screen with a 40-pixel bottom inset and no right inset,
        // the newest 300×100 popup goes to (1615, 935). The next one up goes to (1615, 830), since
        // each step subtracts the popup height plus the 5-pixel margin.
        int left = dmode.getWidth() - insets.right - MARGIN_RIGHT;
        int bot = dmode.getHeight() - insets.bottom - MARGIN_BOTTOM;

        // Stack popups upwards from the bottom-right corner, newest at the bottom
        for (int i = TOAST.size() - 1; i >= 0; i--) {
            ToastPopup p = TOAST.get(i);

            p.setLocation(left - p.getWidth(), bot - p.getHeight());

            bot -= p.getHeight() + MARGIN_BOTTOM;
        }
    }
}
