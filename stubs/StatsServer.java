// Stand-in for the SDK's stats server (https://stats.example/mmsdk/mmsdk), which can't be had here.
// It listens on 127.0.0.1:443 (stubs/hosts maps stats.example there), with the key and certificate
// for stats.example that the build makes in target/stats.p12 (the tests trust that file). Every
// func=mmsdk:post... report is kept and printed and answered {"resultcode":0};
// func=mmsdk:getappparameter answers the parameters of stubs/params.json.
// Runs alone, after mvn test-compile: java stubs/StatsServer.java
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StatsServer {
    // each report as {func, appkey, channel, body}, in the order received
    public static final List<String[]> reports = new CopyOnWriteArrayList<>();

    public static HttpServer start() throws IOException, GeneralSecurityException
    {
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("target/stats.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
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

    public static void main(String[] args) throws IOException, GeneralSecurityException
    {
        start();
        System.out.println("StatsServer: listening on 127.0.0.1:443");
    }
}
