/*
 * Stand-in for the app store server that the store download SDK (com.dalvino.downloader) talks to; the real one
 * can't be had. It serves the apps of a folder: a file named <id>_<package>.<ext> is the app <id> of package
 * <package>. Run: java stubs/StoreServer.java <folder> <port>, and point the JVM proxy (http.proxyHost and
 * https.proxyHost=127.0.0.1, http.proxyPort and https.proxyPort=<port>) at it so that the SDK's fixed host names
 * reach it. The SDK asks its own hosts over https: the stub answers a CONNECT with a tunnel to its https side, whose
 * key and certificate for those hosts keytool makes at start in KEY_STORE, which the client then trusts
 * (javax.net.ssl.trustStore). Any other request goes to its plain http side.
 *   /dbapinew/viewdomain.php       its own address as url and urlbk
 *   /dbapinew/sdkview.php?ids=     the asked apps that exist, each a DES-encrypted JSON object (as DesCipher reads it)
 *   /files/<name>                  the file, with Range support
 *   /getdownurl/new.php?s=<url>    a fresh download URL for the file that <url> names
 *   /apinew/sdkdownnum.php         decrypts and prints the download report, answers ok
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreServer {
    // the SDK's DesCipher key (DES takes its first 8 bytes)
    static final String DES_KEY_PLACEHOLDER = "DES_KEY_PLACEHOLDER";
    // the https side's key and certificate (password changeit)
    static final File KEY_STORE = new File(System.getProperty("java.io.tmpdir"), "store-server.p12");

    final File folder;
    final String base;

    StoreServer(File folder, int port) {
        this.folder = folder;
        this.base = "http://127.0.0.1:" + port;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        StoreServer store = new StoreServer(folder, port);
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{plain, tls}) {
            server.createContext("/", exchange -> {
                try {
                    store.handle(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "error");
                } finally {
                    exchange.close();
                }
            });
            server.start();
        }
        ServerSocket front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("store server on " + store.base + " serving " + folder.getAbsolutePath()
                + ", certificate in " + KEY_STORE);
        while (true) {
            Socket client = front.accept();
            new Thread(() -> relay(client, plain.getAddress().getPort(), tls.getAddress().getPort())).start();
        }
    }

    // a new key and certificate for the SDK's https hosts, made by the JDK's keytool
    static SSLContext sslContext() throws Exception {
        Files.deleteIfExists(KEY_STORE.toPath());
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "store", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=down.appstore.example", "-ext", "SAN=dns:down.appstore.example,dns:api.appstore.example",
                "-storetype", "PKCS12", "-keystore", KEY_STORE.getPath(), "-storepass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    // the JVM proxy's part: a CONNECT gets a tunnel to the https side, any other request goes to the plain side
    static void relay(Socket client, int plainPort, int tlsPort) {
        try (Socket from = client) {
            InputStream in = from.getInputStream();
            String first = readLine(in);
            boolean connect = first.startsWith("CONNECT ");
            if (connect) {
                while (!readLine(in).trim().isEmpty()) {
                    // the CONNECT's headers
                }
                from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            try (Socket to = new Socket("127.0.0.1", connect ? tlsPort : plainPort)) {
                if (!connect) {
                    to.getOutputStream().write(first.getBytes(StandardCharsets.ISO_8859_1));
                }
                Thread up = new Thread(() -> copy(in, to));
                up.start();
                copy(to.getInputStream(), from);
                up.join();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != -1; ) {
            line.append((char) b);
            if (b == '\n') {
                break;
            }
        }
        return line.toString();
    }

    static void copy(InputStream in, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (path.endsWith("/dbapinew/viewdomain.php")) {
            send(exchange, 200, "{\"url\":" + quote(base) + ",\"urlbk\":" + quote(base) + "}");
        } else if (path.endsWith("/dbapinew/sdkview.php")) {
            List<String> apps = new ArrayList<>();
            for (String id : param(query, "ids").split(",")) {
                File file = find(id + "_");
                if (file != null) {
                    apps.add(quote(crypt(Cipher.ENCRYPT_MODE, details(file))));
                }
            }
            send(exchange, 200, "[" + String.join(",", apps) + "]");
        } else if (path.startsWith("/files/")) {
            sendFile(exchange, find(path.substring("/files/".length())));
        } else if (path.endsWith("/getdownurl/new.php")) {
            String url = param(query, "s");
            File file = url == null ? null : find(url.substring(url.lastIndexOf('/') + 1));
            send(exchange, 200, file == null ? "{\"code\":0}"
                    : "{\"code\":1,\"url\":" + quote(base + "/files/" + file.getName()) + "}");
        } else if (path.endsWith("/apinew/sdkdownnum.php")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder report = new StringBuilder("download report:");
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                report.append(' ').append(kv[0]).append('=').append(value.isEmpty() ? "" : crypt(Cipher.DECRYPT_MODE, value));
            }
            System.out.println(report);
            send(exchange, 200, "ok");
        } else {
            send(exchange, 404, "not found");
        }
    }

    // the app's details as the SDK reads them: length and md5 computed from the file
    String details(File file) throws Exception {
        String name = file.getName();
        String id = name.substring(0, name.indexOf('_'));
        String pack = name.substring(name.indexOf('_') + 1, name.lastIndexOf('.'));
        String url = base + "/files/" + name;
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            md5.append(String.format("%02x", b & 0xff));
        }
        return "{\"appid\":" + quote(id) + ",\"apptitle\":" + quote(pack.substring(pack.lastIndexOf('.') + 1))
                + ",\"appico\":\"\",\"packname\":" + quote(pack) + ",\"dburl\":" + quote(url)
                + ",\"reurl\":" + quote(url) + ",\"reurl2\":" + quote(url) + ",\"md5v\":" + quote(md5.toString())
                + ",\"content_length\":" + file.length() + "}";
    }

    // the folder's file with this name, or whose name starts with this prefix
    File find(String name) {
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && (file.getName().equals(name) || name.endsWith("_") && file.getName().startsWith(name))) {
                    return file;
                }
            }
        }
        return null;
    }

    static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null) {
            send(exchange, 404, "not found");
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, "");
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = end - start + 1;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String param(String query, String key) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // DES/ECB/PKCS5Padding with Base64 text, as the SDK's DesCipher
    static String crypt(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(DES_KEY_PLACEHOLDER.getBytes(StandardCharsets.UTF_8))));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
