package com.valnera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small stand-in for the firmware server that the app's OtaUtil asks (plain Java, no Android).
 * It answers from the firmware files in a folder, named <clientCode>_<model>_<version>.bin
 * (version: dot-separated numbers), read on every request:
 *   GET /firmware?clientCode=..&model=..       -> {"fileVersion":"..","fileName":".."} of the newest
 *                                                 version for that light, 404 when there is none
 *   GET /firmware/file?clientCode=..&model=..  -> the bytes of that file
 * Start: java -cp target/classes com.valnera.stubs.FirmwareServer <folder> [port, default 8070]
 * (listens on 127.0.0.1); tests call start(folder, 0) for a free port.
 */
public class FirmwareServer {
    private static final Pattern FILE_NAME = Pattern.compile("([^_]+)_([^_]+)_(\\d+(?:\\.\\d+)*)\\.bin");

    private final File mFolder;
    private final HttpServer mServer;

    private FirmwareServer(File folder, HttpServer server) {
        mFolder = folder;
        mServer = server;
    }

    public static FirmwareServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        FirmwareServer firmwareServer = new FirmwareServer(folder, server);
        server.createContext("/firmware", firmwareServer::handle);
        server.start();
        return firmwareServer;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String clientCode = query.get("clientCode");
            String model = query.get("model");
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
            } else if (clientCode == null || model == null) {
                send(exchange, 400, "text/plain", "clientCode and model are needed".getBytes(StandardCharsets.UTF_8));
            } else {
                File newest = findNewest(clientCode, model);
                if (newest == null) {
                    send(exchange, 404, "text/plain", "no firmware".getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/firmware")) {
                    Matcher m = FILE_NAME.matcher(newest.getName());
                    m.matches();
                    String json = "{\"fileVersion\":\"" + m.group(3) + "\",\"fileName\":\""
                            + newest.getName().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                    send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/firmware/file")) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(newest.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private File findNewest(String clientCode, String model) {
        File[] files = mFolder.listFiles();
        File newest = null;
        String newestVersion = null;
        if (files == null) {
            return null;
        }
        for (File file : files) {
            Matcher m = FILE_NAME.matcher(file.getName());
            if (file.isFile() && m.matches() && m.group(1).equals(clientCode) && m.group(2).equals(model)
                    && (newestVersion == null || compareVersion(m.group(3), newestVersion) > 0)) {
                newest = file;
                newestVersion = m.group(3);
            }
        }
        return newest;
    }

    /**
     * Compares dot-separated numbers; missing parts count as 0.
     */
    static int compareVersion(String version1, String version2) {
        String[] a = version1.split("\\.");
        String[] b = version2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? Long.parseLong(a[i]) : 0;
            long y = i < b.length ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: FirmwareServer <folder> [port]");
            System.exit(2);
        }
        File folder = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8070;
        FirmwareServer server = start(folder, port);
        System.out.println("Firmware server on http://127.0.0.1:" + server.getPort() + "/firmware serving "
                + folder.getAbsolutePath());
    }
}
