/*
 * Stand-in for the mediation server, an outside ad service that is not part of this SDK. It runs
 * on this machine's loopback, answers each action with the reply that its replies file holds for
 * that action code ("{}" where it holds none), serves the files of a folder under /files/, and
 * prints every request that it gets.
 *
 * Run: java com.peltabex.server.MediationServer REPLIES.json [FOLDER] [PORT]
 */
package com.peltabex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MediationServer {
    private final Map<String, String> mReplies = new TreeMap<>();
    private final File mFolder;
    private final List<Map<String, String>> mRequests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer mServer;

    /**
     * The replies file is one JSON object whose keys are action codes and whose values are the
     * replies, for example {"0": {"adAdapterConfigs": [...]}, "25": {"autoFetchAdsDelay": 100}}.
     */
    public MediationServer(File replies, File folder) throws IOException, JSONException {
        mFolder = folder;
        if (replies != null) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(replies.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> codes = json.keys(); codes.hasNext(); ) {
                String code = codes.next();
                mReplies.put(code, json.get(code).toString());
            }
        }
    }

    public int start() throws IOException {
        return start(0);
    }

    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The values of every action request so far, in order, each with its "endpoint" path. */
    public List<Map<String, String>> requests() {
        return mRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                System.out.println("[server] " + exchange.getRequestMethod() + " " + path);
                File file = mFolder == null ? null : new File(mFolder, path.substring("/files/".length()));
                if (file == null || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else if ("HEAD".equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
                return;
            }
            Map<String, String> values = new TreeMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String printed = values.toString();
            System.out.println("[server] " + path + " action " + values.get("action") + " "
                    + (printed.length() > 400 ? printed.substring(0, 400) + "..." : printed));
            values.put("endpoint", path);
            mRequests.add(values);
            byte[] reply = mReplies.getOrDefault(values.get("action"), "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException, JSONException {
        MediationServer server = new MediationServer(new File(args[0]), args.length > 1 ? new File(args[1]) : null);
        int port = server.start(args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("[server] listening on 127.0.0.1:" + port);
    }
}
