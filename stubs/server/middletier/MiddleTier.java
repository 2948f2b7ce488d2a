/*
 * Stand-in for the app's middle tier (MainActivity.MIDDLETIER_URL, https://apps-backend.example/apps),
 * which can't be had here: its own small program, not built into the app. An HTTPS server on
 * 127.0.0.1:443 that serves with keystore.p12 beside this folder, whose certificate is the app's
 * assets/bratazo.cloud.cer. POST /apps/bdfservlet takes the multipart image upload, keeps its
 * uploaded_file and answers XML whose text is the /ImageServlet/<n> path naming that image;
 * GET /apps/ImageServlet/<n> serves the image back.
 * Start (as root, for port 443): java stubs/server/middletier/MiddleTier.java
 */
package middletier;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MiddleTier {

    private static final Pattern FIELD_NAME = Pattern.compile("; name=\"([^\"]*)\"");

    /** The uploaded images, by their /ImageServlet path. */
    public static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /** The text fields of the last upload. */
    public static volatile Map<String, String> lastFields = Map.of();

    public static void main(String[] args) throws Exception {
        start(Path.of("stubs/server/keystore.p12"));
        System.out.println("Middle tier serving https://apps-backend.example/apps on 127.0.0.1:443");
    }

    public static HttpsServer start(Path keyStoreFile) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/apps/bdfservlet", MiddleTier::upload);
        server.createContext("/apps/ImageServlet/", MiddleTier::image);
        server.start();
        return server;
    }

    private static void upload(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);

        Map<String, String> fields = new HashMap<>();
        String imagePath = null;
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = FIELD_NAME.matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            String headers = part.substring(0, headersEnd);
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(ISO_8859_1);
            if (!headers.contains("filename=")) {
                fields.put(name.group(1), new String(content, UTF_8));
            } else if ("uploaded_file".equals(name.group(1))) {
                imagePath = "/ImageServlet/" + (images.size() + 1);
                images.put(imagePath, content);
            }
        }
        lastFields = fields;

        String xml = imagePath == null
                ? "<?xml version=\"1.0\"?><upload><error>no uploaded_file</error></upload>"
                : "<?xml version=\"1.0\"?><upload><image>" + imagePath + "</image></upload>";
        send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(UTF_8));
    }

    private static void image(HttpExchange exchange) throws IOException {
        byte[] image = images.get(exchange.getRequestURI().getPath().substring("/apps".length()));
        if (image == null) {
            send(exchange, 404, "text/plain", "no such image".getBytes(UTF_8));
        } else {
            send(exchange, 200, "image/jpeg", image);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
