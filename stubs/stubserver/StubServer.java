// Stand-in for the servers the code calls and that can't be had here: the plug-in update API, the
// streaming catalogue and upload-token host, and Qiniu's zone query and upload host. One program
// on loopback: HTTPS on 127.0.0.1:443 (stubs/hosts points the names here, stubs/stub.jks holds
// the certificate) and plain HTTP on a free port. Every answer is computed from the folder of
// APKs it serves (<package>.apk) and the uploads it has stored.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static final String ACCESS_KEY = "stub-access-key";
    private static final String BUCKET = "streaming";

    private final File apkDir;
    private final File uploadDir;
    /**
     * The signing key is taken from the clock when the server is built, so an upload token is
     * valid only for the instance that issued it. A restarted stub answers 401 to tokens it gave
     * out before. Qiniu behaves differently, because its access and secret keys persist.
     */
    private final byte[] secretKey = Long.toHexString(System.nanoTime()).getBytes(StandardCharsets.UTF_8);
    private HttpsServer https;
    private HttpServer http;

    private StubServer(File apkDir, File uploadDir) {
        this.apkDir = apkDir;
        this.uploadDir = uploadDir;
    }

    /**
     * Serves the APKs of apkDir and stores uploads under uploadDir; stubs/stub.jks (or the
     * keystore that stubs.dir names) holds the certificate.
     */
    public static StubServer start(File apkDir, File uploadDir) throws Exception {
        StubServer server = new StubServer(apkDir, uploadDir);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server.http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(System.getProperty("stubs.dir", "stubs"), "stub.jks"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{server.http, server.https}) {
            s.createContext("/", server::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        return server;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public String apkUrl(String packageName) {
        return "http://localhost:" + httpPort() + "/apk/" + packageName + ".apk";
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/apk/")) {
                serveApk(exchange, new File(apkDir, path.substring("/apk/".length())));
            } else if (path.equals("/streaming/info/getListV1")) {
                StringBuilder json = new StringBuilder("[");
                for (String name : packageNames()) {
                    json.append(json.length() > 1 ? "," : "").append('"').append(name).append('"');
                }
                send(exchange, 200, json.append(']').toString());
            } else if (path.equals("/streaming/info/getInfoV1")) {
                send(exchange, 200, streamingInfo(query.get("packageName")));
            } else if (path.equals("/streaming/info/isNeedCollect")) {
                String dir = query.get("packageName") + "/" + query.get("apkHash");
                send(exchange, 200, "{\"requirement\":" + !new File(uploadDir, "requirement_info_v1/" + dir).isDirectory()
                        + ",\"sequence\":" + !new File(uploadDir, "sequence_info_v1/" + dir).isDirectory() + "}");
            } else if (path.equals("/streaming/base/getStreamingApkToken")) {
                String policy = base64(("{\"scope\":\"" + BUCKET + "\",\"deadline\":"
                        + (System.currentTimeMillis() / 1000 + 3600) + "}").getBytes(StandardCharsets.UTF_8));
                send(exchange, 200, ACCESS_KEY + ":" + sign(policy) + ":" + policy);
            } else if (path.equals("/v2/query")) {
                String hosts = "{\"main\":[\"localhost:" + httpPort() + "\"]}";
                send(exchange, 200, "{\"ttl\":86400,\"up\":{\"acc\":" + hosts + ",\"src\":" + hosts
                        + ",\"old_acc\":" + hosts + ",\"old_src\":" + hosts + "}}");
            } else if (path.equals("/") && exchange.getRequestMethod().equals("POST")) {
                upload(exchange);
            } else if (path.equals("/hotfix/plugin/update/getInfo")) {
                send(exchange, 200, needUpdate(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            send(exchange, 500, "{\"error\":\"" + e + "\"}");
        } finally {
            exchange.close();
        }
    }

    private TreeSet<String> packageNames() {
        TreeSet<String> names = new TreeSet<>();
        String[] files = apkDir.list();
        for (String file : files == null ? new String[0] : files) {
            if (file.endsWith(".apk")) {
                names.add(file.substring(0, file.length() - 4));
            }
        }
        return names;
    }

    private String streamingInfo(String packageName) throws IOException {
        File apk = new File(apkDir, packageName + ".apk");
        long[] cd = centralDirectory(apk);
        if (!apk.isFile() || cd == null) {
            return "{\"success\":false}";
        }
        long length = apk.length();
        String url = apkUrl(packageName);
        String segments = segment(apk, 0, cd[0], 7) + segment(apk, cd[0], length - cd[0], 3);
        return "{\"success\":true,\"version\":\"9\",\"packageName\":\"" + packageName + "\",\"metaUrl\":\"" + url
                + "\",\"baseUrl\":\"" + url + "\",\"metaSize\":" + length + ",\"baseSize\":" + length
                + ",\"segments\":\"" + segments + "\",\"icons\":\"[]\"}";
    }

    private static String segment(File apk, long pos, long size, int type) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(readRange(apk, pos, size));
        return "[" + pos + "," + size + "," + type + "," + (int) crc.getValue() + "," + pos + "," + size + "]";
    }

    private String needUpdate(String body) throws Exception {
        StringBuilder json = new StringBuilder();
        Matcher matcher = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        while (matcher.find()) {
            File apk = new File(apkDir, matcher.group(1) + ".apk");
            long[] cd = centralDirectory(apk);
            if (cd == null) {
                continue;
            }
            String sha1 = hex(MessageDigest.getInstance("SHA-1").digest(readRange(apk, cd[0], cd[1])));
            if (!sha1.equals(matcher.group(2))) {
                json.append(json.length() > 0 ? "," : "").append("{\"packageName\":\"").append(matcher.group(1))
                        .append("\",\"centralDirectorySha1\":\"").append(sha1)
                        .append("\",\"url\":\"").append(apkUrl(matcher.group(1))).append("\"}");
            }
        }
        return "{\"needUpdateSet\":[" + json + "]}";
    }

    /**
     * Qiniu's form upload: checks the token's signature and deadline, stores the file under key.
     */
    private void upload(HttpExchange exchange) throws Exception {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!boundary.find()) {
            send(exchange, 400, "{\"error\":\"not multipart\"}");
            return;
        }
        Map<String, byte[]> parts = parseMultipart(readAll(exchange.getRequestBody()), boundary.group(1));
        String[] token = new String(parts.getOrDefault("token", new byte[0]), StandardCharsets.UTF_8).split(":");
        // Only the access key and the HMAC-SHA1 signature over the encoded policy are checked
        // here, plus the deadline below. The policy's scope is never compared with the bucket or
        // the stored key, whereas Qiniu rejects an upload whose bucket or key its scope does not
        // allow.
        if (token.length != 3 || !token[0].equals(ACCESS_KEY) || !sign(token[2]).equals(token[1])) {
            send(exchange, 401, "{\"error\":\"bad token\"}");
            return;
        }
        Matcher deadline = Pattern.compile("\"deadline\":(\\d+)")
                .matcher(new String(Base64.getUrlDecoder().decode(token[2]), StandardCharsets.UTF_8));
        if (!deadline.find() || Long.parseLong(deadline.group(1)) < System.currentTimeMillis() / 1000) {
            send(exchange, 401, "{\"error\":\"token expired\"}");
            return;
        }
        String key = new String(parts.get("key"), StandardCharsets.UTF_8);
        byte[] data = parts.get("file");
        File target = new File(uploadDir, key);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), data);
        exchange.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
        // The hash returned here is the lowercase hex SHA-1 of the stored bytes. Qiniu instead
        // answers with its own etag, a URL-safe Base64 string derived from SHA-1, so a caller that
        // compares this value with a locally computed Qiniu etag will see a mismatch.
        send(exchange, 200, "{\"key\":\"" + key + "\",\"hash\":\"" + hex(MessageDigest.getInstance("SHA-1").digest(data)) + "\"}");
    }

    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, marker, 0);
        while (pos >= 0 && pos + marker.length + 2 <= body.length && body[pos + marker.length] != '-') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"")
                    .matcher(new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            pos = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The APK, honouring a "bytes=a-b" range with 206 and Content-Range.
     */
    private static void serveApk(HttpExchange exchange, File apk) throws IOException {
        if (!apk.isFile()) {
            send(exchange, 404, "{\"error\":\"no such apk\"}");
            return;
        }
        long length = apk.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only a single "bytes=first-" or "bytes=first-last" range is understood. A suffix range
        // such as "bytes=-500", or a comma-separated list of ranges, fails the match and gets the
        // whole file with 200. A server following the HTTP range rules would send just the
        // requested bytes, for example only the last 500.
        Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            end = matcher.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(matcher.group(2)));
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, "");
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(code, end - start + 1);
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r"); OutputStream out = exchange.getResponseBody()) {
            raf.seek(start);
            byte[] buffer = new byte[16384];
            for (long left = end - start + 1; left > 0; ) {
                int read = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    /**
     * {offset, size} of the central directory, from the end record; null when there is none.
     */
    private static long[] centralDirectory(File apk) throws IOException {
        if (!apk.isFile()) {
            return null;
        }
        long length = apk.length();
        long tailStart = Math.max(0, length - 22 - 0xFFFF);
        ByteBuffer tail = ByteBuffer.wrap(readRange(apk, tailStart, length - tailStart)).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = tail.capacity() - 22; i >= 0; i--) {
            if (tail.getInt(i) == 0x06054b50) {
                return new long[]{tail.getInt(i + 16) & 0xFFFFFFFFL, tail.getInt(i + 12) & 0xFFFFFFFFL};
            }
        }
        return null;
    }

    private static byte[] readRange(File file, long pos, long size) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) size];
            raf.seek(pos);
            raf.readFully(bytes);
            return bytes;
        }
    }

    private String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey, "HmacSHA1"));
        return base64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String base64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /**
     * By hand: java -cp target/classes -Dstubs.dir=stubs stubserver.StubServer APK_DIR [UPLOAD_DIR]
     */
    public static void main(String[] args) throws Exception {
        File uploads = new File(args.length > 1 ? args[1] : "target/stub-uploads");
        StubServer server = start(new File(args[0]), uploads);
        System.out.println("stub server: https on 127.0.0.1:443, http on localhost:" + server.httpPort()
                + ", APKs from " + args[0] + ", uploads to " + uploads);
    }
}
