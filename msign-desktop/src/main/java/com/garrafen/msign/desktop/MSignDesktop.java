/*
 * Runs a single-instance system-tray client that keeps one server connection alive, shows its
 * state through the tray icon and menu, and hosts the peer, pairing, settings and trouble windows.
 * The static initializer loads icons, version numbers and USB/IP driver availability. main then
 * sets up file logging, the look and feel, a named Windows mutex, configuration defaults and a
 * daily update check, and builds one instance. That instance's initialize builds the tray, starts
 * a five-second reconnect timer and calls reconnect, which fetches connection details over HTTPS
 * and opens an MSignServerConnection with the instance as its listener. The listener callbacks
 * move the tray from disconnected to connected to active, and the timer thread and destroy
 * coordinate through the shuttingDown flag.
 */
package com.garrafen.msign.desktop;

import com.garrafen.autoupdater.AutoUpdater;
import com.garrafen.msign.desktop.dto.ConnectComplete;
import com.garrafen.msign.desktop.dto.ConnectionInformation;
import com.garrafen.msign.desktop.dto.GeneratePairingCodeResponse;
import com.garrafen.msign.desktop.mutex.CreateMutexNative;
import com.garrafen.msign.desktop.resources.Resource;
import com.garrafen.msign.desktop.toaster.ToastTray;
import com.garrafen.usbip.DeviceManager;
import com.garrafen.usbip.USBIPDriverManager;
import com.garrafen.usbip.USBIPListener;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.codec.binary.Base64;

/**
 * One instance at a time is live, held in the static application field; it owns the tray, the
 * windows and the current server connection and receives that connection's callbacks, while the
 * static members hold process-wide setup shared across restarts.
 */
public class MSignDesktop implements MSignConnectionListener {
    private static final Logger LOGGER = Logger.getLogger(MSignDesktop.class.getName());
    private static final String DEFAULT_URL = "https://msign.garrafen.com";
    private static final String DEFAULT_LABEL = "mSign Desktop";
    /**
     * Sent both as a request header on the /config call and inside USER_AGENT.
     */
    private static final int PROTOCOL_VERSION = 1;
    /**
     * The three version parts are assigned in the static initializer from version.properties; any
     * missing key falls back to "0", so a failed load yields version 0.0.0.
     */
    @SuppressWarnings("WeakerAccess")
    static final int VERSION_MAJOR;
    @SuppressWarnings("WeakerAccess")
    static final int VERSION_MINOR;
    @SuppressWarnings("WeakerAccess")
    static final int VERSION_RELEASE;
    /**
     * Defaults to the string "0" when the properties file gives no build date.
     */
    private static final String BUILD_DATE;
    /**
     * True only when the driver manager reports the platform as supported and the installed-driver
     * check returns true without throwing.
     */
    @SuppressWarnings("WeakerAccess")
    static final boolean USBIP_AVAILABLE;

    //System tray menu and its items...
    private final PopupMenu menu = new PopupMenu();
    /**
     * Relabelled by onConnect, onDisconnect and onControlMessage to show Disconnected, Connected
     * or Active.
     */
    private final MenuItem connectionStatus = new MenuItem("Status: Disconnected");
    private final MenuItem peers = new MenuItem("Mobile Connections");
    private final MenuItem pairDevice = new MenuItem("Pair with Mobile Device");
    private final MenuItem settings = new MenuItem("Settings");
    private final MenuItem about = new MenuItem("About mSign");
    private final MenuItem trouble = new MenuItem("Having Trouble?");
    private final MenuItem quit = new MenuItem("Quit");
    /**
     * Created in initializeTrayAndForms; the connection callbacks swap its image, so the tray must
     * be built before the first reconnect.
     */
    private TrayIcon icon;

    //Icons used throughout the application.
    private static final Image DISCONNECTED_IMAGE;
    /**
     * Each image field is null when the loading try block throws before reaching its read, because
     * the locals it copies start as null.
     */
    private static final Image CONNECTED_IMAGE;
    private static final Image ACTIVE_IMAGE;
    @SuppressWarnings("WeakerAccess")
    static final Image LOGO_IMAGE;
    /**
     * The live instance; restart destroys it and replaces it with a fresh one.
     */
    private static MSignDesktop application;

    //mSign Server Connection
    private MSignServerConnection connection;
    /**
     * Stays null unless USB/IP is enabled in configuration, which destroy relies on before closing
     * it.
     */
    private USBIPListener usbIp;

    //Managed Form Instances and Booleans
    private PeersWindow peerWindow;
    private PairingWindow pairingWindow;
    private Settings settingsWindow;
    /**
     * connectedOnce and firstDisconnect together decide which disconnect toast, if any,
     * onDisconnect shows.
     */
    private boolean connectedOnce = false;
    private boolean firstDisconnect = true;
    private TroubleWindow troubleWindow;
    /**
     * Set by destroy and read by the timer thread, which cancels itself on its next tick once it
     * sees true.
     */
    private boolean shuttingDown = false;

    //Assorted items.
    private static File logFile;
    /**
     * Built once in the static initializer from the version numbers and PROTOCOL_VERSION and sent
     * on the /config request.
     */
    private static final String USER_AGENT;

    /**
     * Cleared to null by the timer task itself when it cancels during shutdown.
     */
    private Timer reconnectTimer;
    /**
     * Stays null if the AutoUpdater constructor throws an IOException.
     */
    private static AutoUpdater updater;
    /**
     * A single thread that runs the update check; it is shut down only by the Quit menu item, so
     * restart keeps it running.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);

    static {
        // Locals let the final static fields be assigned exactly once after the try block, even
        // when loading fails part way.
        BufferedImage disconnectedImage = null,
                connectedImage = null,
                activeImage = null,
                logoImage = null;

        //Load all the app icons.
        try {
            // Paths are resolved relative to the Resource class's package, not this class's.
            disconnectedImage = ImageIO.read(Resource.class.getResourceAsStream("disconnected.png"));
            connectedImage = ImageIO.read(Resource.class.getResourceAsStream("connected.png"));
            activeImage = ImageIO.read(Resource.class.getResourceAsStream("active.png"));
            logoImage = ImageIO.read(Resource.class.getResourceAsStream("logo.png"));
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Problem loading icon files.", e);
        }

        //Load version information.
        Properties versionInformation = new Properties();

        // try-with-resources closes the stream after the properties are read.
        try (InputStream in = MSignDesktop.class.getResourceAsStream("version.properties")) {
            versionInformation.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Problem loading version information.", e);
        }

        // getProperty defaults keep Integer.parseInt supplied with "0" when a key is absent.
        VERSION_MAJOR = Integer.parseInt(versionInformation.getProperty("version.major", "0"));
        VERSION_MINOR = Integer.parseInt(versionInformation.getProperty("version.minor", "0"));
        VERSION_RELEASE = Integer.parseInt(versionInformation.getProperty("version.release", "0"));
        BUILD_DATE = versionInformation.getProperty("build.date", "0");
        DISCONNECTED_IMAGE = disconnectedImage;
        CONNECTED_IMAGE = connectedImage;
        ACTIVE_IMAGE = activeImage;
        LOGO_IMAGE = logoImage;
        // For version 2.1.3 this yields a product token ending in /2.1.3 followed by "(protocol 1;
        // ..." in parentheses.
        USER_AGENT = "mSignDesktop/" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_RELEASE + " (protocol " + PROTOCOL_VERSION + "; +http://garrafen.com)";

        //Check to see if the USBIP driver is available.
        boolean usbIpAvailable = false;
        // The availability flag only becomes true on the supported-platform path below; every
        // other branch leaves it false.
        USBIPDriverManager driverManager = USBIPDriverManager.get();

        if (driverManager.supported()) {
            try {
                // An IOException from the installed check is logged and leaves the flag false.
                if (driverManager.isUsbIpDriverInstalled()) {
                    LOGGER.log(Level.INFO, "USB/IP Driver IS detected.");
                    usbIpAvailable = true;
                } else {
                    LOGGER.log(Level.WARNING, "USB/IP Driver is NOT detected.");
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Problem checking for USB/IP driver.", e);
            }
        } else {
            LOGGER.log(Level.SEVERE, "USB/IP Driver not supported on this platform.");
        }

        // Copied from the local so the final field is assigned exactly once.
        USBIP_AVAILABLE = usbIpAvailable;
    }

    ///////////////////////////////////////////////////////
    //  Make sure we open only one instance of the app.  //
    ///////////////////////////////////////////////////////
    private static boolean setupExclusiveMutex() {
        //Instruct Windows to create a named exclusive mutex.
        Pointer mutex = CreateMutexNative.INSTANCE.CreateMutexA(Pointer.NULL, true, "garrafen-msign-desktop");
        // The Windows error code is read right after CreateMutexA, before another native call can
        // change it.
        int lastError = Native.getLastError();

        //If we weren't able to create a mutex, then we have a problem.
        if (mutex.equals(Pointer.NULL)) {
            LOGGER.log(Level.SEVERE, "Problem initializing exclusive mutex: {0}.", lastError);
            // A failed mutex creation is reported as "no other instance", so startup continues
            // instead of stopping.
            return true;
        }

        //If the mutex did not already exist (error 183), then we are the first (and only) instance of mSign.
        return lastError != 183;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //  main() method for the application -- setup the look and feel and exclusive mutex, then    //
    //  try to start the application. Exit with -2 if there is already an instance of mSign open  //
    //  in the user session.                                                                       //
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static void main(String[] args) {
        // Runs first so later messages land in the temp file, and because initializeAutoUpdater
        // reads logFile's path.
        initializeLogging();

        try {
            // Set before any dialog or window is created so they all use the system look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException | IllegalAccessException | InstantiationException |
                ClassNotFoundException e) {
            LOGGER.log(Level.SEVERE, "Problem setting the default look and feel.", e);
        }

        // Checked before touching configuration; a second instance shows a warning and exits with
        // status -2.
        if (!setupExclusiveMutex()) {
            JOptionPane.showMessageDialog(null,
                    "mSign Desktop appears to already be running in this session. Please check your system tray.",
                    "mSign Desktop Already Running",
                    JOptionPane.WARNING_MESSAGE);

            System.exit(-2);
        }

        // Defaults must exist before the checks below, which read msign.enableusbip and
        // msign.startup.
        setConfigurationDefaults();

        // Overwrites the stored setting so a missing driver keeps USB/IP off, and initialize never
        // tries to start the listener.
        if (!USBIP_AVAILABLE && Configuration.isTrue("msign.enableusbip")) {
            LOGGER.log(Level.WARNING, "USB/IP Driver is enabled, but driver not detected.");
            Configuration.set("msign.enableusbip", "false");
        }

        // When launch at startup is turned off, a process started with the "autostart" argument
        // exits with status 0 before building any UI; a manual launch without that argument
        // carries on.
        if (!Configuration.isTrue("msign.startup")) {
            for (String arg : args) {
                if ("autostart".equals(arg)) {
                    System.exit(0);
                }
            }
        }

        // Started before the instance exists so the daily check runs even if initialize later
        // throws.
        initializeAutoUpdater();

        try {
            application = new MSignDesktop();
            // An IOException here, usually from the first /config request, is only logged; the
            // timer started inside initialize keeps retrying.
            application.initialize();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Problem starting the application.", e);
        }
    }

    /**
     * Tears down the current instance, whose own timer then cancels itself, and builds a new one;
     * the updater and update scheduler are reused.
     */
    public static void restart() {
        application.destroy();

        try {
            application = new MSignDesktop();
            application.initialize();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Problem restarting the application.", e);
        }
    }

    ////////////////////////////////////////////////////////////////
    //  Use the server URL given in the environment, or fall      //
    //  back to the default production server.                    //
    ////////////////////////////////////////////////////////////////
    private static String getServerURL() {
        // An environment variable named msignserverurl overrides the built-in default; an empty
        // value is returned as is.
        String serverUrl = System.getenv("msignserverurl");

        if (serverUrl == null) {
            serverUrl = DEFAULT_URL;
        }

        return serverUrl;
    }

    ///////////////////////////////////////////////////////
    //  Set the default configuration for mSign Desktop  //
    ///////////////////////////////////////////////////////
    private static void setConfigurationDefaults() {
        // Each key is written only when absent, so values the user already saved are never
        // replaced.
        if (Configuration.get("msign.url") == null) {
            Configuration.set("msign.url", getServerURL());
        }

        if (Configuration.get("msign.label") == null) {
            Configuration.set("msign.label", DEFAULT_LABEL);
        }

        if (Configuration.get("msign.selfsignedcerts") == null) {
            Configuration.set("msign.selfsignedcerts", "false");
        }

        if (Configuration.get("msign.showpopups") == null) {
            Configuration.set("msign.showpopups", "true");
        }

        if (Configuration.get("msign.startup") == null) {
            Configuration.set("msign.startup", "true");
        }

        if (Configuration.get("msign.enableusbip") == null) {
            Configuration.set("msign.enableusbip", "false");
        }

        if (Configuration.get("msign.persistentmode") == null) {
            Configuration.set("msign.persistentmode", "true");
        }

        if (Configuration.get("msign.timeout.enabled") == null) {
            Configuration.set("msign.timeout.enabled", "false");
        }

        if (Configuration.get("msign.timeout.duration") == null) {
            Configuration.set("msign.timeout.duration", "10000");
        }

        if (Configuration.get("msign.proxy.type") == null) {
            // "No Proxy" matches the lowercase comparison in getProxy.
            Configuration.set("msign.proxy.type", "No Proxy");
        }

        if (Configuration.get("msign.proxy.server") == null) {
            Configuration.set("msign.proxy.server", "");
        }

        if (Configuration.get("msign.proxy.port") == null) {
            Configuration.set("msign.proxy.port", "8080");
        }

        if (Configuration.get("msign.proxy.auth") == null) {
            Configuration.set("msign.proxy.auth", "false");
        }

        if (Configuration.get("msign.proxy.username") == null) {
            Configuration.set("msign.proxy.username", "");
        }

        if (Configuration.get("msign.proxy.password") == null) {
            Configuration.set("msign.proxy.password", "");
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  Get HTTP or SOCKS proxy parameters from the proxy and network tab           //
    //  in the settings window.                                                     //
    //////////////////////////////////////////////////////////////////////////////////
    public static Proxy getProxy() {
        // Lowercasing makes the type match case-insensitive; e.g. "SOCKS5" contains "socks" and
        // becomes a SOCKS proxy, and any value that is neither "no proxy" nor contains "socks"
        // becomes HTTP.
        String type = Configuration.get("msign.proxy.type").toLowerCase();
        boolean authenticate = Configuration.isTrue("msign.proxy.auth");

        if (authenticate) {
            // Replaces the process-wide default Authenticator on every call; the callback reads
            // the credentials when asked, so later changes to the stored username and password
            // apply.
            Authenticator.setDefault(new Authenticator(){
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(
                            Configuration.get("msign.proxy.username"),
                            Configuration.get("msign.proxy.password").toCharArray());
                }
            });
        } else {
            // Removes any authenticator a previous call installed when authentication is off.
            Authenticator.setDefault(null);
        }

        // The authenticator is updated even when no proxy is used, since that step runs before
        // this branch.
        if (type.equals("no proxy")) {
            return Proxy.NO_PROXY;
        } else if (type.contains("socks")) {
            if (authenticate) {
                System.setProperty("java.net.socks.username", Configuration.get("msign.proxy.username"));
                System.setProperty("java.net.socks.password", Configuration.get("msign.proxy.password"));
            }

            // The port must parse as an int; Integer.parseInt throws NumberFormatException
            // otherwise.
            return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(
                    Configuration.get("msign.proxy.server"),
                    Integer.parseInt(Configuration.get("msign.proxy.port"))));
        } else {
            System.setProperty("http.proxyUser", Configuration.get("msign.proxy.username"));
            System.setProperty("http.proxyPassword", Configuration.get("msign.proxy.password"));

            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                    Configuration.get("msign.proxy.server"),
                    Integer.parseInt(Configuration.get("msign.proxy.port"))));
        }
    }

    /////////////////////////////////////////////////////////
    //  Timer runs every 5 seconds to check on the server  //
    //  connection and reconnect if it was lost.           //
    /////////////////////////////////////////////////////////
    private void initTimer() {
        // java.util.Timer(String) creates a non-daemon thread, which runs until the task cancels
        // the timer.
        reconnectTimer = new Timer("Reconnect Timer");

        TimerTask task = new TimerTask() {
            // Starts at -1 so the first run always passes the elapsed-time check.
            private long lastRun = -1;

            //Each time the task runs, we check on status and call the reconnect method.
            @Override
            public void run() {
                // Fixed-rate scheduling fires missed runs back to back after a delay; requiring
                // about 4900 ms since the last action collapses such a burst into one check.
                long now = System.currentTimeMillis();

                //Only act if it has been approximately five seconds since we last checked.
                if (now < 0 || now - lastRun >= 4900) {
                    //But if the application is shutting down, cancel the timer and exit.
                    if (shuttingDown) {
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                        return;
                    }

                    //If the connection is null, or is neither open nor trying to open, reconnect.
                    if (connection == null || (!connection.isOpen() && !connection.isConnecting())) {
                        // reconnect runs on the timer thread and blocks it for as long as the
                        // /config request takes, up to its 10 s connect and 10 s read timeouts.
                        try {
                            reconnect();
                        } catch (IOException e) {
                            LOGGER.log(Level.SEVERE, "Problem attempting to re-establish connection.", e);
                        }
                    } else if (connection.isOpen()) {
                        // Only an open connection is asked to evaluate its timeout; one still
                        // connecting is left alone.
                        connection.evaluateTimeout();
                    }

                    // Updated only when the task acted, so skipped burst runs do not push the next
                    // check back.
                    lastRun = now;
                }
            }
        };

        // First run after 5000 ms, then every 5000 ms.
        reconnectTimer.scheduleAtFixedRate(task, 5000, 5000);
    }

    ////////////////////////////////////////////////////////
    //  Getter for the location of the log file.          //
    ////////////////////////////////////////////////////////
    @SuppressWarnings("WeakerAccess")
    static File getLogFile() {
        // Null if the temp log file could not be created.
        return logFile;
    }

    ////////////////////////////////////////////////////////////
    //  Replace the root logger's handlers so that our logs   //
    //  are diverted into a temporary file.                   //
    ////////////////////////////////////////////////////////////
    private static void initializeLogging() {
        try {
            // The temp file gets a random name between the prefix and the .log suffix and is
            // deleted when the JVM exits normally.
            logFile = File.createTempFile("garrafen-msign-", ".log");
            logFile.deleteOnExit();

            // Logged before the handler swap, so this one line goes to the existing handlers
            // rather than the file.
            LOGGER.log(Level.INFO, "Creating logging file {0} and diverting log messages to it.", logFile.getAbsolutePath());

            // The absolute path is used as the FileHandler pattern, so the handler writes into the
            // temp file just created.
            Handler fileHandler = new FileHandler(logFile.getAbsolutePath());
            fileHandler.setFormatter(new XMLFormatter());
            // Records below INFO are dropped by the file handler.
            fileHandler.setLevel(Level.INFO);
            Logger root = LogManager.getLogManager().getLogger("");
            Handler[] handlers = root.getHandlers();

            // Removing every root handler means later log records go only to the file.
            for (Handler handler : handlers) {
                root.removeHandler(handler);
            }

            root.addHandler(fileHandler);

            LOGGER.info("Started logging.");
            // The version is passed as one dotted string, e.g. 2.1.3, filling placeholder {0}.
            LOGGER.log(Level.INFO, "Starting Garrafen mSign: Version: {0}, Build Date: {1}", new Object[]{VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_RELEASE, BUILD_DATE});
            LOGGER.log(Level.INFO, "Runtime Information:\\nOperating System: {0} ({1})\\nArchitecture: {2}\\nJava Version: {3} - {4}",
                    new Object[]{System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"), System.getProperty("java.vendor"), System.getProperty("java.version")});
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Problem initializing logging.", e);
        }
    }

    ////////////////////////////////////////////////////////////
    //  Read a resource out of this JAR in its embedded form  //
    //  so that it can be Base-64 encoded for the updater.    //
    ////////////////////////////////////////////////////////////
    private static String embeddedResourceToBase64(String filename) {
        // The resource is found relative to the Resource class; a missing resource, where
        // getResourceAsStream gives null, returns an empty string.
        try (InputStream embeddedIcon = Resource.class.getResourceAsStream(filename);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            if (embeddedIcon == null) {
                return "";
            } else {
                // Reads in 4 KB chunks until read returns -1 at end of stream.
                byte[] buf = new byte[4096];
                int len;

                while ((len = embeddedIcon.read(buf)) >= 0) {
                    buffer.write(buf, 0, len);
                }

                // The whole resource is held in memory before encoding.
                return new Base64().encodeAsString(buffer.toByteArray());
            }
        } catch (IOException e) {
            // Read failures also fall back to an empty string, so the updater always gets a value.
            return "";
        }
    }

    ////////////////////////////////////////////////////////////////////////
    //  Calculate the path to a Windows executable that should be run on  //
    //  an update or similar to re-launch the application.                //
    ////////////////////////////////////////////////////////////////////////
    private static String getWindowsExePath() {

        String jarPath = null;

        try {
            // URL-decoding turns escapes such as %20 back into spaces before the path is searched.
            jarPath = URLDecoder.decode(MSignDesktop.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.log(Level.SEVERE, "Problem getting Windows executable path.", e);
        }

        // Only a code source path containing ".exe" is treated as a launcher executable; anything
        // else uses the fallback below.
        if (jarPath != null && jarPath.contains(".exe")) {
            // e.g. "file:/C:/Program Files/App/app.exe!/" loses its six-character prefix to give
            // "C:/Program Files/App/app.exe!/".
            if (jarPath.startsWith("file:///")) {
                jarPath = jarPath.substring(8);
            } else if (jarPath.startsWith("file:/")) {
                jarPath = jarPath.substring(6);
            }

            // Cuts everything after the last ".exe", so the example above ends as "C:/Program
            // Files/App/app.exe".
            String exePath = jarPath.substring(0, jarPath.lastIndexOf(".exe") + 4);
            return new File(exePath).getAbsolutePath();
        } else {
            // Fallback resolves the fixed executable name against the current working directory.
            return new File("SignAndSave.exe").getAbsolutePath();
        }
    }

    //////////////////////////////////////////////////////
    //  Initialize the updater via a background task.   //
    //////////////////////////////////////////////////////
    private static void initializeAutoUpdater() {
        //Define the project properties that should be sent to the autoupdate server.
        Properties properties = new Properties();
        properties.setProperty("service.url", "https://services.garrafen.com/releases");
        properties.setProperty("project.name", "msign-desktop");
        properties.setProperty("project.icon", embeddedResourceToBase64("icon.png"));
        properties.setProperty("project.license", embeddedResourceToBase64("license.rtf"));
        // Reads logFile, which initializeLogging must have set first.
        properties.setProperty("project.log", logFile.getAbsolutePath());
        properties.setProperty("friendly.name", "Garrafen mSign Desktop");
        properties.setProperty("friendly.description", "This software allows you to use a mobile device as a ScripTouch Signature digitizer.");
        properties.setProperty("version.major", Integer.toString(VERSION_MAJOR));
        properties.setProperty("version.minor", Integer.toString(VERSION_MINOR));
        properties.setProperty("version.release", Integer.toString(VERSION_RELEASE));
        properties.setProperty("version.date", BUILD_DATE);
        properties.setProperty("artifact.name", "garrafen-msign-desktop-x64.exe");
        // The command the updater runs to relaunch, computed by getWindowsExePath.
        properties.setProperty("restart.command", getWindowsExePath());

        LOGGER.log(Level.INFO, "Detected artifact name: {0}", properties.getProperty("artifact.name"));
        LOGGER.log(Level.INFO, "Detected restart command: {0}", properties.getProperty("restart.command"));

        //Define the libraries used as properties (to be parsed by auto-update server).
        properties.setProperty("library.0.name", "Java Websockets");
        // Libraries are listed as numbered library.N.* keys starting at 0, one group of five keys
        // each.
        properties.setProperty("library.0.version", "1.3.8");
        properties.setProperty("library.0.website", "https://github.com/TooTallNate/Java-WebSocket");
        properties.setProperty("library.0.license", "MIT");
        properties.setProperty("library.0.description", "Facilitates communication with mSign Server.");

        properties.setProperty("library.1.name", "Google Gson");
        properties.setProperty("library.1.version", "2.8.5");
        properties.setProperty("library.1.website", "https://github.com/google/gson");
        properties.setProperty("library.1.license", "Apache 2.0 License");
        properties.setProperty("library.1.description", "Allows ScripTouch Sign and Save to understand JSON.");

        properties.setProperty("library.2.name", "Launch4j");
        properties.setProperty("library.2.version", "3.9");
        properties.setProperty("library.2.website", "http://launch4j.sourceforge.net/");
        properties.setProperty("library.2.license", "MIT License");
        properties.setProperty("library.2.description", "Launches ScripTouch Sign and Save on Windows.");

        properties.setProperty("library.3.name", "Apache Commons Codec");
        properties.setProperty("library.3.version", "1.11");
        properties.setProperty("library.3.website", "https://commons.apache.org/proper/commons-codec/");
        properties.setProperty("library.3.license", "Apache License");
        properties.setProperty("library.3.description", "Encodes data in different formats.");

        properties.setProperty("library.4.name", "Zxing");
        properties.setProperty("library.4.version", "3.2.0");
        properties.setProperty("library.4.website", "https://github.com/zxing/zxing/");
        properties.setProperty("library.4.license", "Apache License");
        properties.setProperty("library.4.description", "Generates QR codes scannable by mSign Mobile.");

        //Initialize the updater, passing local information to the server.
        try {
            // getProxy also installs or clears the default Authenticator as a side effect.
            updater = new AutoUpdater(properties, getProxy());
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to start autoupdater.", e);
        }

        //A runnable that gets called on a periodic basis to look for updates.
        Runnable updateCheck = () -> {
            try {
                if (getUpdater().shouldCheckForUpdates()) {
                    LOGGER.log(Level.INFO, "Checking for updates.");

                    if (getUpdater().checkForUpdates()) {
                        LOGGER.log(Level.INFO, "Update available.");

                        // The dialog is shown only when the updater says this version should be
                        // offered to the user.
                        if (getUpdater().shouldShowUpdateDialog()) {
                            LOGGER.log(Level.INFO, "Showing update");
                            getUpdater().showUpdateDialog(null);
                        } else {
                            LOGGER.log(Level.INFO, "Not supposed to notify user for this version.");
                        }
                    } else {
                        LOGGER.log(Level.INFO, "No updates available.");
                    }
                } else {
                    LOGGER.log(Level.INFO, "Skipping update check, since we''re not supposed to check yet.");
                }
            } catch (IOException e) {
                // Only IOException is caught; under ScheduledExecutorService rules, a run that
                // throws any other exception cancels all later runs.
                LOGGER.log(Level.WARNING, "There was a problem checking for updates.", e);
            }
        };

        //Schedule that runnable to be run once per day.
        SCHEDULER.scheduleAtFixedRate(updateCheck, 0L, 1L, TimeUnit.DAYS);
    }

    /////////////////////////////////////////////////////////
    //  Get a trust manager for the mSign server --        //
    //  this will help us bypass self-signed certificates  //
    //  when configured to do so.                          //
    /////////////////////////////////////////////////////////
    private static SSLSocketFactory getSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        TrustManager[] trustAllCerts = new TrustManager[] {
            new X509TrustManager() {
                public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                    //Check client trusted.
                }

                public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                    //Check server trusted.
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }
        };

        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustAllCerts, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    //////////////////////////////////////////////////////////////////////
    //  Procedure makes an HTTP connection to the mSign URL + /config   //
    //  to ask for information on the location of the websocket server. //
    //////////////////////////////////////////////////////////////////////
    private static ConnectionInformation getConnectionInformation() throws IOException {
        // Reads the configured server URL, which setConfigurationDefaults guarantees is present.
        String url = Configuration.get("msign.url");

        // Trailing slashes are stripped so the path joins cleanly, e.g. ".../base//" becomes
        // ".../base" and then ".../base/config".
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        // The cast means the URL must be https; a plain http URL makes the cast throw
        // ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url + "/config").openConnection(getProxy());

        connection.addRequestProperty("x-garrafen-protocol-version", Integer.toString(PROTOCOL_VERSION));
        connection.addRequestProperty("x-garrafen-app-version", VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_RELEASE);
        connection.addRequestProperty("x-garrafen-type", "desktop");
        connection.addRequestProperty("User-Agent", USER_AGENT);
        // Connect and read each time out after 10 s, which bounds how long reconnect can block the
        // timer thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        if (Configuration.isTrue("msign.selfsignedcerts")) {
            try {
                connection.setSSLSocketFactory(getSocketFactory());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                LOGGER.log(Level.SEVERE, "Problem setting trust manager", e);
            }

            connection.setHostnameVerifier((s, sslSession) -> true);
        }

        // An HTTP error status makes getInputStream throw an IOException, which reaches
        // reconnect's caller.
        connection.connect();

        // The UTF-8 JSON body is mapped onto ConnectionInformation by the shared Gson instance
        // from Configuration.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            return Configuration.getGson().fromJson(reader, ConnectionInformation.class);
        }
    }

    //////////////////////////////////////////////////////
    //  Main initialization method for the class       //
    //////////////////////////////////////////////////////
    private void initialize() throws IOException {
        // Paired with DeviceManager.close in destroy.
        DeviceManager.open();
        // The tray and windows must exist before reconnect, because connection callbacks update
        // the icon and the windows.
        initializeTrayAndForms();

        // When enabled, a listener that fails to start shows an error and ends the process with
        // status -1.
        if (Configuration.isTrue("msign.enableusbip")) {
            try {
                initializeUsbIp();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Unable to start usb/ip listener.", e);

                JOptionPane.showMessageDialog(null,
                        "Unable to start USB listener. This usually happens if you try to run two copies of Garrafen mSign simultaneously.\nPlease close any open copies of mSign and try again.",
                        "Problem Starting USB Listener",
                        JOptionPane.ERROR_MESSAGE);
                System.exit(-1);
            }
        }

        // A name-based UUID of the host name's bytes gives the same ID each time on the same
        // machine; it is stored once and reused, and pairing uses its first 8 characters.
        if (Configuration.get("msign.uuid") == null) {
            Configuration.set("msign.uuid", UUID.nameUUIDFromBytes(InetAddress.getLocalHost().getHostName().getBytes()).toString());
        }

        // The first connection attempt; an IOException propagates to main or restart, and the
        // timer retries five seconds later.
        reconnect();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //  Method connects the form events and actions to the tray object and initializes    //
    //  the timer.
    ////////////////////////////////////////////////////////////////////////////////////////
    private void initializeTrayAndForms() {
        // Menu order: status, separator, peers, pairing, settings, separator, about, trouble,
        // quit.
        menu.add(connectionStatus);
        menu.addSeparator();
        menu.add(peers);
        menu.add(pairDevice);
        menu.add(settings);
        menu.addSeparator();
        menu.add(about);
        menu.add(trouble);
        menu.add(quit);

        // The icon starts in the disconnected state until onConnect runs.
        icon = new TrayIcon(DISCONNECTED_IMAGE);
        icon.setImageAutoSize(true);
        icon.setPopupMenu(menu);

        try {
            SystemTray.getSystemTray().add(icon);
        } catch (AWTException e) {
            LOGGER.log(Level.SEVERE, "Unable to add system tray icon.", e);
        }

        //Creates the peer window that shows connected peers.
        peerWindow = new PeersWindow();
        //Pairing window used to display pairing codes.
        pairingWindow = new PairingWindow();
        //Settings allows users to configure the desktop software.
        settingsWindow = new Settings();
        //Trouble window prompts user to take actions that might solve their problem.
        troubleWindow = new TroubleWindow();

        // Both stay disabled until a ConnectComplete control message arrives, and onDisconnect
        // disables them again.
        peers.setEnabled(false);
        pairDevice.setEnabled(false);

        //User has indicated that they'd like to pair with a mobile device.
        pairDevice.addActionListener(evt -> {
            // Persistent mode builds the code locally from the first 8 characters of the stored
            // UUID, then "!," and the label, with no server request, and allows printing.
            if (Configuration.isTrue("msign.persistentmode")) {
                pairingWindow.setPairingCode(Configuration.get("msign.uuid").substring(0, 8) + "!," + Configuration.get("msign.label"));
                pairingWindow.setPrintVisible(true);
                pairingWindow.setVisible(true);
            } else {
                pairingWindow.setPrintVisible(false);
                pairingWindow.setVisible(true);
                // Non-persistent mode asks the server for a code; it arrives later as a
                // GeneratePairingCodeResponse handled in onControlMessage.
                connection.sendPairingCodeRequest();
            }
        });

        //Make sure that the peer window is accessible when the bubble is clicked.
        peers.addActionListener(evt -> peerWindow.setVisible(true));
        //Make sure that the settings window is accessible when the bubble is clicked.
        settings.addActionListener(evt -> settingsWindow.setVisible(true));
        //Create the about dialog when the menu item is clicked.
        about.addActionListener(evt -> updater.showAboutDialog());
        //Make sure that the trouble window is accessible when the bubble is clicked.
        trouble.addActionListener(evt -> troubleWindow.setVisible(true));
        //Quit the software when the menu item is clicked.
        quit.addActionListener(evt -> {
            // destroy stops the timer on its next tick and closes the connection; shutting down
            // the scheduler ends the daily update checks.
            destroy();
            SCHEDULER.shutdownNow();
        });

        // The timer starts here, so the reconnect loop runs even if the first reconnect in
        // initialize throws.
        initTimer();
    }

    //////////////////////////////////////////////////////////////////////////
    //  Places we go when the application is exiting -- cleanup resources!  //
    //////////////////////////////////////////////////////////////////////////
    private void destroy() {
        // The tray icon goes first so the user sees the app close immediately.
        SystemTray.getSystemTray().remove(icon);
        // Set before closing the connection so a disconnect callback raised by that close skips
        // the lost-connection toast, and the timer stops.
        shuttingDown = true;
        peerWindow.dispose();
        pairingWindow.dispose();
        settingsWindow.dispose();
        troubleWindow.dispose();

        // Null when no reconnect ever got far enough to create a connection.
        if (connection != null) {
            connection.close();
        }

        if (usbIp != null) {
            try {
                usbIp.close();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Problem closing USB/IP Listener.", e);
            }
        }

        // ToastTray.clearTray is called before DeviceManager.close, releasing what initialize
        // opened.
        ToastTray.clearTray();
        DeviceManager.close();
    }

    /////////////////////////////////////////////////////////////
    //  Bring up a USB/IP server so that mobile devices that   //
    //  are connected to us can be automatically               //
    //  attached by the software at the appropriate time.      //
    /////////////////////////////////////////////////////////////
    private void initializeUsbIp() throws IOException {
        // Called only when USB/IP is enabled; an IOException from start reaches initialize, which
        // exits the process.
        usbIp = new USBIPListener();
        usbIp.start();
    }

    /////////////////////////////////////////////////////////////////////////////
    //  This helper procedure is called when the application is first run,    //
    //  as well as by our timer to periodically ensure that we are connected  //
    //  to the mSign server.                                                  //
    /////////////////////////////////////////////////////////////////////////////
    private void reconnect() throws IOException {
        // Runs the blocking /config request first; its IOException leaves the old connection field
        // unchanged.
        ConnectionInformation connectionInformation = getConnectionInformation();

        try {
            // A new connection object replaces the field each time; the timer only calls this when
            // the old one is neither open nor connecting.
            connection = new MSignServerConnection(new URI(connectionInformation.getUrl()));
            connection.setProxy(getProxy());

            // Installs a process-wide ProxySelector on every reconnect; each select calls getProxy
            // afresh, so proxy settings changed later apply to new connections.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    List<Proxy> proxies = new ArrayList<>();
                    proxies.add(getProxy());
                    return proxies;
                }

                @Override
                public void connectFailed(URI sock, SocketAddress address, IOException ioe) {
                    //If we couldn't connect to the linked address successfully.
                }
            });
        } catch (URISyntaxException e) {
            // A malformed server-supplied URL is rethrown as IOException so callers handle one
            // exception type.
            throw new IOException(e);
        }

        if (Configuration.isTrue("msign.selfsignedcerts")) {
            try {
                SSLSocketFactory factory = getSocketFactory();
                connection.setSocket(factory.createSocket());
            } catch (NoSuchAlgorithmException | KeyManagementException | IOException e) {
                LOGGER.log(Level.SEVERE, "Problem handling trust store.", e);
            }
        }

        // The listener is registered before connect so no early event is missed.
        connection.addListener(this);
        connection.connect();
        // Both windows are pointed at the newest connection after every reconnect.
        peerWindow.setConnection(connection);
        settingsWindow.setConnection(connection);
    }

    /////////////////////////////////////////////////////////////////////
    //  Provided by the mSign Connection Listener interface -- this is //
    //  the method the listener calls when we've reconnected.          //
    /////////////////////////////////////////////////////////////////////
    @Override
    public void onConnect() {
        // Resets both toast flags so the next drop shows the lost-connection toast once.
        ToastTray.showToast("Connected to mSign", "Successfully connected to configured mSign server.");
        connectedOnce = true;
        firstDisconnect = true;
        icon.setImage(CONNECTED_IMAGE);
        connectionStatus.setLabel("Status: Connected");
        // The status reads Connected but the menu items stay disabled until the server answers
        // this request with ConnectComplete.
        connection.sendConnectRequest();
    }

    /////////////////////////////////////////////////////////////////////
    //  Provided by the mSign Connection Listener interface -- this is //
    //  the method the listener calls when we've disconnected.         //
    /////////////////////////////////////////////////////////////////////
    @Override
    public void onDisconnect() {
        // Reverts every connected or active state and hides the peer and pairing windows, since
        // they depend on the live connection.
        icon.setImage(DISCONNECTED_IMAGE);
        connectionStatus.setLabel("Status: Disconnected");
        peers.setEnabled(false);
        pairDevice.setEnabled(false);

        peerWindow.setVisible(false);
        pairingWindow.setVisible(false);

        // Before any success, the first failure shows the problem toast and clears
        // firstDisconnect, so the second check below is skipped.
        if (!connectedOnce && firstDisconnect) {
            ToastTray.showToast("Problem Connecting to mSign", "We're having problems connecting to mSign, we'll keep trying to reconnect.");
            firstDisconnect = false;
        }

        // After a success, the first drop shows this toast once; later drops stay silent until
        // onConnect resets the flag, and none show during shutdown.
        if (firstDisconnect && !shuttingDown) {
            ToastTray.showToast("Lost Connection to mSign", "We just lost the connection to mSign, we'll try to reconnect.");
            firstDisconnect = false;
        }
    }

    //////////////////////////////////////////////////////////////////////
    //  Provided by the mSign Connection Listener interface -- this is  //
    //  the method the listener calls when a peer connects to us.       //
    //////////////////////////////////////////////////////////////////////
    @Override
    public void onPeerConnect(String peerId, String label, String model, String platform, boolean trusted) {
        // The label is shown when present, otherwise the raw peer ID.
        ToastTray.showToast("Mobile Device Connected", "Successfully connected to mobile device " + (label != null ? label : peerId) + ".");

        // A false result is treated as the peer not being listed, so it is added in full;
        // otherwise only its label is refreshed.
        if (!peerWindow.setPeerStatus(peerId, true)) {
            peerWindow.addPeer(peerId, label, model, platform, trusted);
        } else {
            peerWindow.setPeerLabel(peerId, label);
        }
    }

    //////////////////////////////////////////////////////////////////////
    //  Provided by the mSign Connection Listener interface -- this is  //
    //  the method the listener calls when a peer disconnects from us.  //
    //////////////////////////////////////////////////////////////////////
    @Override
    public void onPeerDisconnect(String peerId) {
        ToastTray.showToast("Mobile Device Disconnected", "Disconnected from mobile device " + peerId + ".");
        // A disconnected peer stays listed but is marked offline with its model shown as "N/A".
        peerWindow.setPeerStatus(peerId, false);
        peerWindow.setPeerModel(peerId, "N/A");
    }

    @Override
    public void onPeerUnpair(String peerId) {
        // Unpairing removes the peer from the list entirely, unlike a disconnect.
        peerWindow.removePeer(peerId);
    }

    @Override
    public void onPeerPair(String peerId) {
        // Hides the pairing window once a device completes pairing.
        pairingWindow.setVisible(false);
    }

    @Override
    public void onControlMessage(Object objMessage) {
        // ConnectComplete, the answer to sendConnectRequest, is the point where the app becomes
        // Active and pairing and peer browsing are enabled.
        if (objMessage instanceof ConnectComplete) {
            icon.setImage(ACTIVE_IMAGE);
            connectionStatus.setLabel("Status: Active");
            peers.setEnabled(true);
            pairDevice.setEnabled(true);
        } else if (objMessage instanceof GeneratePairingCodeResponse) {
            // Delivers the code requested by the non-persistent branch of the pairing menu action.
            GeneratePairingCodeResponse response = (GeneratePairingCodeResponse) objMessage;
            pairingWindow.setPairingCode(response.getCode());
        }
    }

    ///////////////////////////////////////
    //  Getter for the AutoUpdater link. //
    ///////////////////////////////////////
    private static AutoUpdater getUpdater() {
        // May return null if AutoUpdater construction failed.
        return updater;
    }

    @Override
    public void onPeerUpdate(String peerId, String label, boolean trusted) {
        // Passes label and trust changes straight to the peer window.
        peerWindow.updatePeer(peerId, label, trusted);
    }

}
