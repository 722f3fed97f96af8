// Stand-in for the SDK's stats server (http://stats.example/mmsdk/mmsdk), which can't be had here.
// It listens on 127.0.0.1:80 (stubs/hosts maps stats.example there). Every func=mmsdk:post... report
// is kept and printed and answered {"resultcode":0}; func=mmsdk:getappparameter answers the
// parameters of stubs/params.json. Runs alone: java stubs/StatsServer.java
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsServer {
    // each report as {func, appkey, channel, body}, in the order received
    public static final List<String[]> reports = new CopyOnWriteArrayList<>();

    public static HttpServer start() throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/mmsdk/mmsdk", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String func = query.get("func");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            if ("mmsdk:getappparameter".equals(func)) {
                answer = Files.readString(Paths.get("stubs/params.json"));
            } else {
                String[] report = {func, query.get("appkey"), query.get("channel"), body};
                reports.add(report);
                System.out.println("StatsServer: " + String.join(" | ", report));
                answer = "{\"resultcode\":0}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        start();
        System.out.println("StatsServer: listening on 127.0.0.1:80");
    }
}
