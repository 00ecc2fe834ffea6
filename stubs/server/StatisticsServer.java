/*
 * Stand-in for the statistics server (StatisticsUrl's transport.keyservice.example), which the
 * project cannot have. It serves the two paths that SeosDeviceEligibility and EventThrottleLoader
 * ask for over HTTPS on 127.0.0.1:443, from a data file: the device's statistics, and the event
 * names. A device the data file does not list, and any other path, get 404.
 *
 * It runs as its own process, from the project root (ExampleHost starts it so):
 *   java stubs/server/StatisticsServer.java stubs/server/statistics.properties target/stub-server/server.p12
 * The build makes that key store (pom.xml, execution stub-server-certificate); the tests' hosts file
 * (stubs/server/hosts) and trust store point the fixed host at it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StatisticsServer {

    private static final String ROOT = "/mobile-statistics/";
    private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();

    public static void main(String[] args) throws Exception {
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(args[1]))) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(ROOT, exchange -> answer(exchange, data));
        server.start();
        System.out.println("statistics stand-in: listening on 127.0.0.1:443");
    }

    private static void answer(HttpExchange exchange, Properties data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = respond(path.substring(ROOT.length()), data);
        int status = body == null ? 404 : 200;
        System.out.println("statistics stand-in: " + exchange.getRequestMethod() + " " + path + " -> " + status);
        byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The JSON for {manufacturer}/{model}/{release}/ (ThunderhoofStatistics) or for
     * event-names/{manufacturer}/{model}/{release}/{appId}/ (EventThrottle); null for a device
     * the data file does not list, or another path.
     */
    private static String respond(String path, Properties data) {
        String[] parts = path.split("/");
        boolean eventNames = parts.length == 5 && parts[0].equals("event-names");
        if (!eventNames && parts.length != 3) {
            return null;
        }
        String device = eventNames ? parts[1] + '/' + parts[2] : parts[0] + '/' + parts[1];
        String performance = data.getProperty(device + ".performance");
        if (performance == null) {
            return null;
        }
        if (eventNames) {
            StringBuilder names = new StringBuilder();
            for (String name : data.getProperty("event-names", "").split(",")) {
                names.append(names.length() == 0 ? "" : ",").append(quote(name.trim()));
            }
            return "{\"events\":[" + names + "]}";
        }
        StringBuilder features = new StringBuilder();
        for (String feature : performance.split(",")) {
            String[] nameAndValue = feature.split(":");
            features.append(features.length() == 0 ? "" : ",")
                    .append(quote(nameAndValue[0].trim())).append(':').append(quote(nameAndValue[1].trim()));
        }
        return "{\"performance\":{" + features + "},\"rssiCompensation\":"
                + quote(data.getProperty(device + ".rssiCompensation", "NORMAL")) + "}";
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
