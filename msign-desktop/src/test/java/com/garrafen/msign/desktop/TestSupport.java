package com.garrafen.msign.desktop;

import com.garrafen.stubs.MSignServerStub;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import static org.junit.Assert.fail;

/**
 * Runs the program as a user does, in this JVM, against the server stand-in, and looks at what it shows.
 */
public final class TestSupport {
    /**
     * Read once, when the class loads.
     */
    static final File HOME = new File(System.getProperty("user.home"));

    private TestSupport() {
    }

    /**
     * Forgets every setting of earlier test classes; call before the program's classes load. The stand-ins'
     * certificates are self-signed, so the settings allow that, as the user does in Settings.
     */
    static void freshSettings(String... keysAndValues) throws Exception {
        // Both the settings directory and the preferences root are deleted before any value is set
        // again.
        deleteTree(new File(HOME, ".garrafen"));
        deleteTree(new File(System.getProperty("java.util.prefs.userRoot")));
        Configuration.set("msign.selfsignedcerts", "true");
        // Arguments come in key, value pairs, e.g. ("msign.url", ""). An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Configuration.set(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A fixed uuid unless one is given, so the pairing prefix is the same in every run.
        if (Configuration.get("msign.uuid") == null) {
            Configuration.set("msign.uuid", "0badc0de-1234-4321-8765-0123456789ab");
        }
    }

    static MSignServerStub startServer() throws Exception {
        // Port 0 lets the stub pick a free port. The nanoTime file name keeps the keystores of two
        // stubs in one class apart.
        return new MSignServerStub(0, new File(HOME, "msign-server-" + System.nanoTime() + ".p12"));
    }

    /**
     * Starts the program with MSignDesktop.main, pointed at the server.
     */
    static MSignDesktop startProgram(String serverUrl) throws Exception {
        Configuration.set("msign.url", serverUrl);
        // main with no arguments, which is the path without autostart.
        MSignDesktop.main(new String[0]);
        return application();
    }

    static MSignDesktop application() throws Exception {
        return field(MSignDesktop.class, null, "application");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    static <T> T field(Object target, String name) throws Exception {
        // Looks only at the runtime class, so a field declared in a superclass isn't found.
        return field(target.getClass(), target, name);
    }

    /**
     * @return The tray's status line, or null before the program runs.
     */
    static String status() {
        // Also null while application is still unset, because the failed lookup is caught.
        try {
            return TestSupport.<MenuItem>field(application(), "connectionStatus").getLabel();
        } catch (Exception e) {
            return null;
        }
    }

    static boolean active() {
        return "Status: Active".equals(status());
    }

    /**
     * Waits until MSignDesktop.restart has made a new application than this one.
     */
    static void waitForRestart(MSignDesktop before) throws Exception {
        waitFor("the restart", () -> {
            try {
                // A failing lookup counts as not restarted yet.
                return application() != before;
            } catch (Exception e) {
                return false;
            }
        });
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 30 s limit, polled every 100 ms on the calling thread. fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /**
     * Chooses a tray menu item as the user does.
     */
    static void choose(MenuItem item) throws Exception {
        // invokeAndWait, so every listener has finished when this returns, unlike click.
        SwingUtilities.invokeAndWait(() -> {
            for (ActionListener listener : item.getActionListeners()) {
                listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
            }
        });
    }

    /**
     * Clicks the button with that text in a showing window, later on the event thread.
     */
    public static void click(String text) throws Exception {
        // Waits because the button's window may not be showing yet.
        waitFor("button " + text, () -> find(AbstractButton.class, text) != null);
        AbstractButton button = find(AbstractButton.class, text);
        // invokeLater returns at once, so a click that blocks, as opening a modal dialog does,
        // doesn't hold up the test.
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * @return The texts of the labels and text components of every showing window.
     */
    public static List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                // With found null, the type argument is unused and only texts are gathered.
                collect(window, JLabel.class, texts, null);
            }
        }
        return texts;
    }

    public static boolean shows(String text) {
        return shownTexts().stream().anyMatch(t -> t.contains(text));
    }

    public static <T extends Component> T find(Class<T> type, String text) {
        List<String> ignored = new ArrayList<>();
        List<T> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                collect(window, type, ignored, found);
            }
        }
        for (T component : found) {
            // With text null, the first showing component of the type is returned. Otherwise only
            // a button with exactly that text matches.
            if (text == null || (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText()))) {
                return component;
            }
        }
        return null;
    }

    private static <T extends Component> void collect(Container container, Class<T> type, List<String> texts, List<T> found) {
        for (Component component : container.getComponents()) {
            // Labels with null text are skipped. Text components are read through their Document.
            if (component instanceof JLabel && ((JLabel) component).getText() != null) {
                texts.add(((JLabel) component).getText());
            } else if (component instanceof JTextComponent) {
                Document document = ((JTextComponent) component).getDocument();
                try {
                    texts.add(document.getText(0, document.getLength()));
                } catch (BadLocationException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (found != null && type.isInstance(component) && component.isShowing()) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                collect((Container) component, type, texts, found);
            }
        }
    }

    /**
     * Reads the QR code a label shows.
     */
    static String qrText(JLabel qrCode) throws Exception {
        // Assumes the icon is an ImageIcon over a BufferedImage. Anything else throws
        // ClassCastException.
        BufferedImage image = (BufferedImage) ((ImageIcon) qrCode.getIcon()).getImage();
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        // decode throws if it finds no QR code in the image.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /**
     * Children are deleted first because a directory deletes only when empty. A missing path does
     * nothing, and failed deletes are ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
