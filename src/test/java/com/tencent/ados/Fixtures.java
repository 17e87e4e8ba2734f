/*
 * Gives the tests shared setup: a stub server started on first use and then reused, serving two
 * generated APKs; a startup that brings up the library with Wi-Fi off; a shortcut install; a
 * stored-zip generator; a Wi-Fi switch on Robolectric's connectivity shadow; and a polling wait.
 * apkDir and uploadDir stay null until server has run, which startup does first.
 */
package com.tencent.ados;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import core.meta.metaapp.common.serialize.item.AppInfo;
import core.meta.metaapp.common.serialize.item.Result;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stub server, started once for all tests, and the APKs it serves.
 */
public class Fixtures {
    /** Served by the stub: listed in the streaming catalogue. */
    public static final String STREAMED = "com.example.streamed";
    /**
     * Served with an 8192-byte classes.dex.
     */
    public static final String PLUGIN = "com.example.plugin";

    /**
     * Null until the first call to server; the synchronized method keeps two callers from starting
     * two servers.
     */
    private static StubServer server;
    public static File apkDir;
    public static File uploadDir;

    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            File root = Files.createTempDirectory("stub").toFile();
            apkDir = new File(root, "apks");
            uploadDir = new File(root, "uploads");
            apkDir.mkdirs();
            // STREAMED's classes.dex is 1536 KiB and PLUGIN's 8192 bytes; seeds 1 and 2 make their
            // contents differ.
            Files.write(new File(apkDir, STREAMED + ".apk").toPath(), apk(1, 1536 * 1024));
            Files.write(new File(apkDir, PLUGIN + ".apk").toPath(), apk(2, 8192));
            server = StubServer.start(apkDir, uploadDir);
        }
        return server;
    }

    /** Starts the library on Robolectric's application, with the stub server up and no Wi-Fi. */
    public static Context startup() throws Exception {
        // Starting the server first sets apkDir and uploadDir before any test reads them.
        server();
        Context context = RuntimeEnvironment.getApplication();
        AppContext.startup(context);
        // Every test that starts here sees Wi-Fi as disconnected.
        wifi(context, false);
        return context;
    }

    /** Installs the package from path (or, when null, from wherever the strategies find it). */
    public static Result install(String packageName, String path) throws Throwable {
        AppInfo info = new AppInfo();
        info.packageName = packageName;
        info.path = path;
        // Callback results are dropped; only the returned Result is given back.
        return AppInstaller.INSTANCE.install(info, result -> { }, new Result("install"));
    }

    /** A stored zip whose entries hold size bytes of content made from seed. */
    public static byte[] apk(int seed, int size) throws IOException {
        // A fixed seed makes the entry contents repeat from call to call, and every zip has the
        // same three entry names.
        Random random = new Random(seed);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String[] names = {"AndroidManifest.xml", "classes.dex", "META-INF/CERT.RSA"};
            for (int i = 0; i < names.length; i++) {
                // Only classes.dex gets size bytes; the manifest and certificate entries always
                // get 512. Example: apk(2, 8192) holds 8192 + 512 + 512 bytes of entry data.
                byte[] data = new byte[i == 1 ? size : 512];
                random.nextBytes(data);
                ZipEntry entry = new ZipEntry(names[i]);
                // ZipOutputStream needs a STORED entry's size and CRC before putNextEntry, so both
                // are set here; the data stays uncompressed in the file.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        // Read only after the try block has closed the stream, since closing writes the central
        // directory and end record.
        return bytes.toByteArray();
    }

    public static File writeApk(File file, int seed, int size) throws IOException {
        // Creates missing parent folders, so a path inside a package folder not yet made still
        // works.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), apk(seed, size));
        return file;
    }

    public static void wifi(Context context, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces Robolectric's Wi-Fi NetworkInfo with one whose detailed and plain states both
        // match connected.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * A boolean check that may throw, so conditions can read files or logs directly.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to seconds for the condition; false when it never held. */
    public static boolean await(int seconds, Condition condition) throws Exception {
        // Polls every 50 ms until the deadline, then checks once more, so a condition that turns
        // true during the last sleep still counts. Example: 5 seconds give a 5000 ms window and
        // about 100 polls.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < deadline) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.holds();
    }
}
