/*
 * Probes the device for hardware and environment signals: Bluetooth, light sensor, GPS provider,
 * multitouch, battery readings, the highest CPU frequency and the installed package list. Clone
 * detection chains isCloneAppRunning to getAppUserName, and both run shell commands through
 * execShell, which hands the child's output to readStream. getMaxCpuFreq reads sysfs files through
 * FileUtils.readFile. The methods share no state, and each call probes afresh.
 */
package core.meta.metaapp.common.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceUtils {
    /**
     * Reads to the end of the stream. Bytes are decoded with the platform charset, and an error
     * returns whatever was read so far.
     */
    private static String readStream(BufferedInputStream inputStream) {
        if (inputStream == null) {
            return "";
        }
        byte[] buffer = new byte[512];
        StringBuilder sb = new StringBuilder();
        try {
            int read;
            // A read of 0 bytes appends nothing and the loop goes on; only -1 at end of stream
            // stops it.
            do {
                read = inputStream.read(buffer);
                if (read > 0) {
                    sb.append(new String(buffer, 0, read));
                }
            } while (read >= 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static boolean hasBluetooth() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            return false;
        }
        // An adapter that exists but has a null or empty name still counts as no Bluetooth.
        return !TextUtils.isEmpty(defaultAdapter.getName());
    }

    public static boolean hasLightSensor(Context context) {
        Sensor defaultSensor;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        } else {
            defaultSensor = null;
        }
        return defaultSensor != null;
    }

    public static boolean isNumeric(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Character.isDigit also accepts non-ASCII Unicode digits, while signs and spaces
            // fail, so "-5" and " 12" return false.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static int getMaxCpuFreq() {
        File cpuDir = new File("/sys/devices/system/cpu");
        if (!cpuDir.exists()) {
            return 0;
        }
        File[] cores = cpuDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File core) {
                // Pattern.matches needs the whole name to match, so only cpu0 to cpu9 are taken;
                // cpu10 and siblings such as cpufreq or cpuidle are left out.
                return Pattern.matches("cpu[0-9]", core.getName());
            }
        });
        if (cores != null && cores.length > 0) {
            List<Integer> freqs = new ArrayList<>();
            for (File core : cores) {
                String corePath = core.getAbsolutePath();
                // A missing file makes readFile return "", which parseInt rejects. Any core
                // lacking one of the three files is therefore skipped entirely.
                try {
                    int maxFreq = Integer.parseInt(FileUtils.readFile(corePath + "/cpufreq/cpuinfo_max_freq"));
                    int curFreq = Integer.parseInt(FileUtils.readFile(corePath + "/cpufreq/scaling_cur_freq"));
                    int minFreq = Integer.parseInt(FileUtils.readFile(corePath + "/cpufreq/cpuinfo_min_freq"));
                    // Each core contributes the largest of its three readings, and only when that
                    // reading is positive.
                    int max = Math.max(Math.max(maxFreq, curFreq), minFreq);
                    if (max > 0) {
                        freqs.add(max);
                    }
                } catch (Throwable ignored) {
                }
            }
            if (freqs.isEmpty()) {
                return 0;
            }
            // The largest value across cores is the result: cores reporting 1800000 and 2400000
            // give 2400000. A result of 0 means nothing could be read.
            Collections.sort(freqs);
            return freqs.get(freqs.size() - 1);
        }
        return 0;
    }

    public static String getInstalledPackagesInfo(Context context) {
        List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
        StringBuilder sb = new StringBuilder();
        for (PackageInfo packageInfo : installedPackages) {
            // Each package becomes name|versionName& with a trailing & after the last one; a null
            // versionName is appended as the text null.
            sb.append(packageInfo.packageName).append("|").append(packageInfo.versionName).append("&");
        }
        return sb.toString();
    }

    // Runs the command in a "sh" process and returns its output, or null on failure.
    private static String execShell(String command) {
        Process process = null;
        BufferedOutputStream bufferedOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            process = Runtime.getRuntime().exec("sh");
            bufferedOutputStream = new BufferedOutputStream(process.getOutputStream());
            bufferedInputStream = new BufferedInputStream(process.getInputStream());
            // The command is sent on the shell's stdin, followed by a newline so that sh runs it.
            bufferedOutputStream.write(command.getBytes());
            bufferedOutputStream.write('\n');
            bufferedOutputStream.flush();
            // Closing stdin gives sh end of input, so it exits after the command and readStream
            // sees end of stream instead of blocking.
            bufferedOutputStream.close();
            // Read before waiting: a child whose output fills the pipe never exits otherwise.
            String output = readStream(bufferedInputStream);
            process.waitFor();
            return output;
        } catch (Exception e) {
            return null;
        } finally {
            // The finally block closes both streams and destroys the process on every path,
            // including after an exception. On the normal path the output stream was already
            // closed above.
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
    }

    // Counts running processes of this app's user whose data directory exists; more than one means a clone.
    public static boolean isCloneAppRunning() {
        int i = 0;
        String appUserName = getAppUserName();
        if (appUserName == null || appUserName.length() == 0) {
            return false;
        }
        String psOutput = execShell("ps");
        if (psOutput == null || psOutput.isEmpty()) {
            return false;
        }
        String[] lines = psOutput.split("\n");
        if (lines.length <= 0) {
            return false;
        }
        int running = 0;
        while (i < lines.length) {
            if (lines[i].contains(appUserName)) {
                // The text after the last space on the line becomes a data directory path: a line
                // ending in pkg.name is checked as /data/data/pkg.name. A line with no space uses
                // the whole line.
                File file = new File(String.format(Locale.CHINA, "/data/data/%s", lines[i].substring(lines[i].lastIndexOf(" ") > 0 ? lines[i].lastIndexOf(" ") + 1 : 0)));
                if (file.exists()) {
                    running++;
                }
            }
            i++;
        }
        // A single match returns false; two or more matches return true.
        return running > 1;
    }

    public static boolean hasGpsProvider(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        List<String> allProviders = locationManager.getAllProviders();
        if (allProviders == null) {
            return false;
        }
        return allProviders.contains(LocationManager.GPS_PROVIDER);
    }

    // Builds the Linux user name (u0_aNN) from the uid found in /proc/self/cgroup.
    public static String getAppUserName() {
        String cgroup = execShell("cat /proc/self/cgroup");
        if (cgroup == null || cgroup.length() == 0) {
            return null;
        }
        // For a cgroup line ending in uid_10123/pid_4567, uidIndex + 4 skips "uid_" and the cut
        // stops before "/pid", leaving 10123.
        int uidIndex = cgroup.lastIndexOf("uid");
        int pidIndex = cgroup.lastIndexOf("/pid");
        if (uidIndex < 0) {
            return null;
        }
        // Without a /pid part, the uid runs to the end of the output, and its trailing newline is
        // stripped below.
        if (pidIndex <= 0) {
            pidIndex = cgroup.length();
        }
        String uid = cgroup.substring(uidIndex + 4, pidIndex);
        try {
            String digits = uid.replaceAll("\n", "");
            if (!isNumeric(digits)) {
                return null;
            }
            // Android app uids start at 10000, so 10123 becomes u0_a123; only the user 0 prefix is
            // ever produced.
            return String.format("u0_a%d", Integer.parseInt(digits) - 10000);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean hasMultitouch(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int getBatteryTemperature(Context context) {
        Intent battery;
        // registerReceiver with a null receiver only returns the last sticky battery broadcast and
        // registers nothing. -1 means there was no context, no broadcast or no such extra.
        if (context == null || (battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED))) == null) {
            return -1;
        }
        return battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
    }

    public static int getBatteryVoltage(Context context) {
        Intent battery;
        if (context == null || (battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED))) == null) {
            return -1;
        }
        return battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
    }
}
