package com.garrafen.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for Garrafen's release service (services.garrafen.com/releases), serving the releases in a folder over
 * HTTPS on localhost. Each release of a project is a file FOLDER/PROJECT/NAME.properties with version (a.b.c), date
 * (yyyy-MM-dd), urgency, urgencyComment, notes, artifact (the artifact name the release is for) and file (the
 * installer beside it).
 * GET /releases/PROJECT answers the project's releases, newest first; GET /releases/PROJECT/FILE answers the file
 * with its name in Content-disposition and its hex SHA-512 in x-garrafen-file-sha512.
 */
public final class ReleaseServiceStub {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    private final HttpsServer server;
    private final File folder;

    /**
     * Starts the service.
     *
     * @param port     The port on localhost, 0 for any.
     * @param folder   The folder of releases.
     * @param keyStore Where the service's self-signed certificate is written.
     */
    public ReleaseServiceStub(int port, File folder, File keyStore) throws IOException, GeneralSecurityException {
        this.folder = folder;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(StubTls.create(keyStore)));
        server.createContext("/releases/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/releases/".length()).split("/");
        File project = new File(folder, parts[0]);

        try {
            if (!project.isDirectory() || parts.length > 2) {
                answer(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 1) {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                answer(exchange, 200, listReleases(parts[0], project).getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(project, parts[1]);
                if (!file.isFile() || parts[1].endsWith(".properties")) {
                    answer(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-disposition", "attachment; filename=" + file.getName());
                exchange.getResponseHeaders().set("x-garrafen-file-sha512", sha512(bytes));
                answer(exchange, 200, bytes);
            }
        } catch (IOException | ParseException e) {
            answer(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String listReleases(String name, File project) throws IOException, ParseException {
        List<Properties> releases = new ArrayList<>();
        File[] files = project.listFiles((dir, file) -> file.endsWith(".properties"));

        for (File file : files == null ? new File[0] : files) {
            Properties release = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                release.load(in);
            }
            releases.add(release);
        }

        releases.sort(Comparator.comparing((Properties r) -> version(r, 0)).thenComparing(r -> version(r, 1))
                .thenComparing(r -> version(r, 2)).reversed());

        JsonArray list = new JsonArray();
        for (Properties release : releases) {
            JsonObject json = new JsonObject();
            json.addProperty("versionMajor", version(release, 0));
            json.addProperty("versionMinor", version(release, 1));
            json.addProperty("versionRelease", version(release, 2));
            json.addProperty("date", new SimpleDateFormat(DATE_FORMAT).format(new SimpleDateFormat("yyyy-MM-dd").parse(release.getProperty("date"))));
            json.addProperty("urgency", release.getProperty("urgency"));
            json.addProperty("urgencyComment", release.getProperty("urgencyComment"));
            json.addProperty("notes", release.getProperty("notes", "").replace("\\n", "\n"));
            JsonObject file = new JsonObject();
            file.addProperty("name", release.getProperty("file"));
            file.addProperty("path", release.getProperty("artifact"));
            JsonArray fileList = new JsonArray();
            fileList.add(file);
            json.add("files", fileList);
            list.add(json);
        }

        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.add("releases", list);
        return new Gson().toJson(json);
    }

    private static int version(Properties release, int part) {
        return Integer.parseInt(release.getProperty("version").split("\\.")[part]);
    }

    private static String sha512(byte[] bytes) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the service: PORT FOLDER KEYSTORE.
     */
    public static void main(String[] args) throws Exception {
        ReleaseServiceStub stub = new ReleaseServiceStub(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Release service stand-in on https://localhost:" + stub.getPort() + "/releases/ serving " + args[1]);
    }
}
