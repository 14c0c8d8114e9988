// Stand-in for the pass servers (open.moyegame.com and h5.moyegame.com), which can't be reached here:
// HTTPS on this machine's port 443, with the key pair the build makes. It records each device activation
// and serves the files of a folder it is given (the games to download).
package com.torsavo.pass;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PassServer {

    private final HttpsServer server;
    private final File folder;
    private final BlockingQueue<Map<String, String>> activations = new LinkedBlockingQueue<>();

    public PassServer(File folder) throws Exception {
        this.folder = folder;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/UCenter/Device/index", this::activate);
        server.createContext("/", this::serveFile);
        server.start();
    }

    /** The next activation posted, waiting up to ten seconds; null when none came. */
    public Map<String, String> nextActivation() throws InterruptedException {
        return activations.poll(10, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void activate(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        System.out.println("PassServer: activation " + fields);
        activations.add(fields);
        answer(exchange, 200, "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws java.io.IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (file.isFile() && "GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
