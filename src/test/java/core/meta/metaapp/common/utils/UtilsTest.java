/*
 * Exercises the common utility helpers under Robolectric: digests, timers and byte ranges, ABI
 * choice, array, collection and file helpers, reflective field reads, file IO, activity tracking,
 * device facts and shell output. Before each test, setUp takes a fresh context from the fixture
 * startup. Files are written under that context's cache directory. Some tests change process-wide
 * state inside the test, such as Build ABI fields, wifi state, sensors, sticky broadcasts and
 * installed packages.
 */
package core.meta.metaapp.common.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import com.tencent.ados.Fixtures;
import com.tencent.ados.ReflectionErrors;

import core.meta.metaapp.common.serialize.item.ByteArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Set before every test and used for the cache directory and for system services.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Fixtures.startup();
    }

    @Test
    public void digestsStringsFilesAndRanges() throws Exception {
        // These known digests of "abc" require digest to return lowercase hex text.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtils.MD5.digest("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DigestUtils.SHA1.digest("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", DigestUtils.SHA256.digest("abc"));
        File file = new File(context.getCacheDir(), "digest");
        // The file holds "abc" at offset 2, with two padding bytes on each side.
        Files.write(file.toPath(), "xxabcyy".getBytes());
        // digestRange takes an offset and a length, so (2, 3) covers bytes 2 to 4, which hold
        // "abc".
        assertEquals(DigestUtils.MD5.digest("abc"), DigestUtils.MD5.digestRange(file, 2, 3));
        // ByteRange takes a start and an exclusive end, so (2, 5) covers the same three bytes and
        // both range forms must agree.
        assertEquals(DigestUtils.SHA1.digest("abc"), DigestUtils.SHA1.digest(file, new ByteRange(2, 5)));
        assertEquals(DigestUtils.SHA512.digest("xxabcyy"), DigestUtils.SHA512.digest(file));
        // A missing file yields null rather than an exception.
        assertNull(DigestUtils.SHA1.digest(new File(context.getCacheDir(), "missing")));
    }

    @Test
    public void measuresTimeAndRanges() {
        ElapsedTimer timer = new ElapsedTimer().start();
        // A lap reports total time t and the time since the previous lap, dt, both in whole
        // milliseconds.
        assertTrue(timer.lap(), timer.lap().matches("\\[t : \\d+ ms \\| dt : \\d+ ms]"));
        assertFalse(timer.hasElapsed(60_000));

        // Start and end are equal, so the length is zero and the range is invalid.
        ByteRange range = new ByteRange(100, 100);
        assertFalse(range.isValid());
        range.setLength(50);
        // setLength(50) moves the end to 150; the Range header uses the inclusive last byte, 149.
        assertEquals("bytes=100-149", range.toRangeHeader());
        ByteArray bytes = new ByteArray();
        // The round trip through ByteArray must restore both end 150 and length 50.
        range.serialize(bytes);
        ByteRange read = new ByteRange();
        read.deserialize(new ByteArray(bytes.toByteArray()));
        assertEquals(150, read.getEnd());
        assertEquals(50, read.getLength());
    }

    @Test
    public void choosesAnAbiTheDeviceRuns() {
        // The device ABIs are set by reflection; an empty CPU_ABI2 means there is no second ABI.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "");
        // On an arm64 device, x86 is skipped and armeabi-v7a wins over armeabi even though armeabi
        // comes first, so the choice follows ABI preference, not list order.
        assertEquals("armeabi-v7a", MiscUtils.pickSupportedAbi(Arrays.asList("x86", "armeabi", "armeabi-v7a")));
        // With no runnable ABI, or an empty list, the result is null.
        assertNull(MiscUtils.pickSupportedAbi(Arrays.asList("x86", "mips")));
        assertNull(MiscUtils.pickSupportedAbi(new ArrayList<>()));
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi");
        // An armeabi device is not given a 64-bit ABI.
        assertNull(MiscUtils.pickSupportedAbi(Arrays.asList("arm64-v8a")));
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        // An x86 device picks x86 even when arm64-v8a is listed first.
        assertEquals("x86", MiscUtils.pickSupportedAbi(Arrays.asList("arm64-v8a", "x86")));
    }

    @Test
    public void helpsWithArraysCollectionsFilesAndTasks() throws Exception {
        // Output is "len = n | " followed by at most limit elements, each with ", " after it, then
        // " ..." when cut short; nulls print as "null" and a non-array gives null.
        assertEquals("len = 3 | 1, 2,  ...", MiscUtils.arrayToString(new int[]{1, 2, 3}, 2));
        assertEquals("len = 2 | a, null, ", MiscUtils.arrayToString(new String[]{"a", null}, 5));
        assertNull(MiscUtils.arrayToString("no array", 5));
        List<Integer> numbers = new ArrayList<>(Arrays.asList(1, 2, 3, 4));
        // Removal happens in place, and the return value tells whether anything was removed.
        assertTrue(MiscUtils.removeMatching(numbers, n -> n % 2 == 0));
        assertEquals(Arrays.asList(1, 3), numbers);
        assertFalse(MiscUtils.removeMatching(numbers, n -> n > 10));
        assertTrue(MiscUtils.isBlank(" \t"));
        // A blank path counts as a missing file.
        assertTrue(MiscUtils.isMissingFile(" "));
        File nested = new File(context.getCacheDir(), "a/b/c.bin");
        // In "rw" mode the missing parent directories a/b are created; in "r" mode a missing file
        // gives null, as checked below.
        RandomAccessFile raf = MiscUtils.openRandomAccessFile(nested, "rw");
        // closeQuietly accepts null among its arguments.
        MiscUtils.closeQuietly(raf, null);
        assertFalse(MiscUtils.isMissingFile(nested.getPath()));
        assertNull(MiscUtils.openRandomAccessFile(new File(context.getCacheDir(), "x/none"), "r"));
        // The test only passes if runQuietly swallows the exception thrown by the task.
        MiscUtils.runQuietly(() -> {
            throw new IllegalStateException("swallowed");
        });
        // In both cases the result follows the real connection state, whichever flag is passed.
        Fixtures.wifi(context, true);
        assertTrue(MiscUtils.isWifiConnected(false));
        Fixtures.wifi(context, false);
        assertFalse(MiscUtils.isWifiConnected(true));
    }

    /**
     * Read back through reflection with a null receiver, since the field is static.
     */
    private static final String SECRET = "hidden";

    @Test
    public void readsDeclaredFieldsAndFiles() throws Exception {
        assertEquals("hidden", ReflectUtils.getField(UtilsTest.class, null, "SECRET"));
        try {
            // An unknown field raises AccessFailedException, whose message names the field.
            ReflectUtils.getField(UtilsTest.class, null, "NONE");
            throw new AssertionError("no such field");
        } catch (ReflectionErrors.AccessFailedException expected) {
            assertTrue(expected.getMessage().contains("NONE access failed"));
        }

        File file = new File(context.getCacheDir(), "dir/text.txt");
        // The first write replaces the file and creates its directory; the second appends. Reading
        // back gives "onetwo", so readFile joins lines without line breaks.
        FileUtils.writeFile("one\n", file, false);
        FileUtils.writeFile("two", file, true);
        assertEquals("onetwo", FileUtils.readFile(file.getPath()));
        // A missing file reads as an empty string.
        assertEquals("", FileUtils.readFile(new File(context.getCacheDir(), "none").getPath()));
        File async = new File(context.getCacheDir(), "async.txt");
        FileUtils.writeFileAsync("later", async, false);
        // The write happens in the background, so the test polls until the content appears.
        assertTrue(Fixtures.await(5, () -> "later".equals(FileUtils.readFile(async.getPath()))));
        // getCacheDir returns a path ending in /MetaApp, and that directory exists afterwards.
        assertTrue(FileUtils.getCacheDir().endsWith("/MetaApp"));
        assertTrue(new File(FileUtils.getCacheDir()).isDirectory());

        Map<String, Object> info = new HashMap<>();
        // In the test environment versionCode is 0 and isBigApk is false; channelId only has to be
        // present as a key.
        VersionInfo.current.putInfo(info);
        assertEquals(0, info.get("versionCode"));
        assertEquals(false, info.get("isBigApk"));
        assertTrue(info.containsKey("channelId"));
    }

    @Test
    public void tracksTheActivityWithTheLastMatcher() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<Activity> first = new ArrayList<>();
        List<Activity> seen = new ArrayList<>();
        // This first callback is registered but must never fire.
        ActivityTracker.getInstance(first::add);

        // Calling getInstance again replaces the callback, so track reaches only the newest one.
        ActivityTracker.getInstance(a -> seen.add(a)).track(new WeakReference<>(activity));
        // A null reference is ignored, so no second activity is recorded.
        ActivityTracker.getInstance(seen::add).track(null);

        assertEquals(1, seen.size());
        assertSame(activity, seen.get(0));
        assertTrue(first.isEmpty());
    }

    @Test
    public void readsDeviceFacts() {
        assertFalse(DeviceUtils.hasLightSensor(context));
        // The light sensor appears only after it is added to the shadow sensor manager.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertTrue(DeviceUtils.hasLightSensor(context));
        assertTrue(DeviceUtils.hasGpsProvider(context));

        // hasBluetooth depends on the adapter name: an empty name means no Bluetooth.
        BluetoothAdapter.getDefaultAdapter().setName("");
        assertFalse(DeviceUtils.hasBluetooth());
        BluetoothAdapter.getDefaultAdapter().setName("phone");
        assertTrue(DeviceUtils.hasBluetooth());

        // With no battery broadcast the result is -1; after the sticky broadcast, the extras are
        // returned as they are.
        assertEquals(-1, DeviceUtils.getBatteryTemperature(context));
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 305).putExtra("voltage", 4200));
        assertEquals(305, DeviceUtils.getBatteryTemperature(context));
        assertEquals(4200, DeviceUtils.getBatteryVoltage(context));

        assertFalse(DeviceUtils.hasMultitouch(context));
        // Multitouch is read from the package manager feature flag.
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.touchscreen.multitouch", true);
        assertTrue(DeviceUtils.hasMultitouch(context));

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.versionName = "1.2";
        shadowOf(context.getPackageManager()).installPackage(game);
        // Each package is listed as "name|version&".
        assertTrue(DeviceUtils.getInstalledPackagesInfo(context).contains("com.example.game|1.2&"));
        // Leading zeros are accepted; any non-digit is rejected.
        assertTrue(DeviceUtils.isNumeric("0123"));
        assertFalse(DeviceUtils.isNumeric("12a"));
    }

    /**
     * The timeout ends the test if execShell never finishes on a large output.
     */
    @Test(timeout = 30000)
    public void readsTheWholeOutputOfALongShellCommand() {
        // execShell is private, so it is called by reflection; all 200000 lines must come back,
        // each ending in a newline.
        String out = ReflectionHelpers.callStaticMethod(DeviceUtils.class, "execShell",
                ReflectionHelpers.ClassParameter.from(String.class, "seq 200000"));
        assertTrue(out.endsWith("\n199999\n200000\n"));
    }
}
