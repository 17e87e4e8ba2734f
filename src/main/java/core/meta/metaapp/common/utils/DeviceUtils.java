package core.meta.metaapp.common.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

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
     * Reading stops as soon as one read returns fewer than 512 bytes. Bytes are decoded with the
     * platform charset, and an error returns whatever was read so far.
     */
    private static String readStream(BufferedInputStream bufferedInputStream) {
        if (bufferedInputStream == null) {
            return "";
        }
        byte[] bArr = new byte[512];
        StringBuilder sb = new StringBuilder();
        try {
            int read;
            do {
                read = bufferedInputStream.read(bArr);
                if (read > 0) {
                    sb.append(new String(bArr, 0, read));
                }
            } while (read >= 0);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return sb.toString();
    }

    public static boolean hasBluetooth() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            return false;
        }
        return !TextUtils.isEmpty(defaultAdapter.getName());
    }

    public static boolean hasLightSensor(Context context) {
        Sensor defaultSensor;
        SensorManager sensorManager = (SensorManager) context.getSystemService("sensor");
        if (sensorManager != null) {
            // Sensor type 5 is the light sensor.
            defaultSensor = sensorManager.getDefaultSensor(5);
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
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only directories cpu0 to cpu9 match. A core counts only if all three frequency files parse;
     * an empty or missing file makes parseInt throw and the core is skipped. The result is the
     * largest value across cores, or 0.
     */
    public static int getMaxCpuFreq() {
        File file = new File("/sys/devices/system/cpu");
        if (!file.exists()) {
            return 0;
        }
        File[] listFiles = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file2) {
                return Pattern.matches("cpu[0-9]", file2.getName());
            }
        });
        if (listFiles != null && listFiles.length > 0) {
            ArrayList arrayList = new ArrayList();
            for (File file2 : listFiles) {
                String absolutePath2 = file2.getAbsolutePath();
                try {
                    int parseInt = Integer.parseInt(FileUtils.readFile(absolutePath2 + "/cpufreq/cpuinfo_max_freq"));
                    int parseInt2 = Integer.parseInt(FileUtils.readFile(absolutePath2 + "/cpufreq/scaling_cur_freq"));
                    int parseInt3 = Integer.parseInt(FileUtils.readFile(absolutePath2 + "/cpufreq/cpuinfo_min_freq"));
                    int max = Math.max(Math.max(parseInt, parseInt2), parseInt3);
                    if (max > 0) {
                        arrayList.add(Integer.valueOf(max));
                    }
                } catch (Throwable th) {
                }
            }
            if (arrayList.isEmpty()) {
                return 0;
            }
            // After the ascending sort, the last element is the maximum.
            Collections.sort(arrayList);
            return ((Integer) arrayList.get(arrayList.size() - 1)).intValue();
        }
        return 0;
    }

    public static String getInstalledPackagesInfo(Context context) {
        List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
        StringBuilder sb = new StringBuilder();
        for (PackageInfo packageInfo : installedPackages) {
            sb.append(packageInfo.packageName).append("|").append(packageInfo.versionName).append("&");
        }
        return sb.toString();
    }

    // Runs the command in a "sh" process and returns its output, or null on failure.
    private static String execShell(String str) {
        Process process = null;
        BufferedOutputStream bufferedOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            process = Runtime.getRuntime().exec("sh");
            bufferedOutputStream = new BufferedOutputStream(process.getOutputStream());
            bufferedInputStream = new BufferedInputStream(process.getInputStream());
            bufferedOutputStream.write(str.getBytes());
            bufferedOutputStream.write(10);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            // Read before waiting: a child whose output fills the pipe never exits otherwise.
            String output = readStream(bufferedInputStream);
            process.waitFor();
            return output;
        } catch (Exception e) {
            return null;
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e2) {
                    ThrowableExtension.printStackTrace(e2);
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e3) {
                    ThrowableExtension.printStackTrace(e3);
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
        String execShell = execShell("ps");
        if (execShell == null || execShell.isEmpty()) {
            return false;
        }
        String[] split = execShell.split("\n");
        if (split.length <= 0) {
            return false;
        }
        int i2 = 0;
        while (i < split.length) {
            if (split[i].contains(appUserName)) {
                File file = new File(String.format("/data/data/%s", split[i].substring(split[i].lastIndexOf(" ") > 0 ? split[i].lastIndexOf(" ") + 1 : 0, split[i].length()), Locale.CHINA));
                if (file.exists()) {
                    i2++;
                }
            }
            i++;
        }
        return i2 > 1;
    }

    public static boolean hasGpsProvider(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService("location");
        if (locationManager == null) {
            return false;
        }
        List<String> allProviders = locationManager.getAllProviders();
        if (allProviders == null) {
            return false;
        }
        return allProviders.contains("gps");
    }

    // Builds the Linux user name (u0_aNN) from the uid found in /proc/self/cgroup.
    public static String getAppUserName() {
        String execShell = execShell("cat /proc/self/cgroup");
        if (execShell == null || execShell.length() == 0) {
            return null;
        }
        int lastIndexOf = execShell.lastIndexOf("uid");
        int lastIndexOf2 = execShell.lastIndexOf("/pid");
        if (lastIndexOf < 0) {
            return null;
        }
        if (lastIndexOf2 <= 0) {
            lastIndexOf2 = execShell.length();
        }
        String uid = execShell.substring(lastIndexOf + 4, lastIndexOf2);
        try {
            String replaceAll = uid.replaceAll("\n", "");
            if (!isNumeric(replaceAll)) {
                return null;
            }
            return String.format("u0_a%d", Integer.valueOf(Integer.valueOf(replaceAll).intValue() - 10000));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }

    public static boolean hasMultitouch(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return false;
        }
    }

    public static int getBatteryTemperature(Context context) {
        Intent registerReceiver;
        // A null receiver returns the sticky battery intent without registering anything.
        // Temperature is in tenths of a degree Celsius; -1 means unavailable.
        if (context == null || (registerReceiver = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"))) == null) {
            return -1;
        }
        return registerReceiver.getIntExtra("temperature", -1);
    }

    public static int getBatteryVoltage(Context context) {
        Intent registerReceiver;
        // Voltage is in millivolts; -1 means unavailable.
        if (context == null || (registerReceiver = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"))) == null) {
            return -1;
        }
        return registerReceiver.getIntExtra("voltage", -1);
    }
}
