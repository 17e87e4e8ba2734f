/*
 * Base class for install strategies: a subclass's execute brings a package's APK into its staging
 * folder. It usually finishes with stage, which copies the APK to base.apk, records the CRCs of
 * its signature files, writes package.ini and then marks the task done. Expected failures are
 * added to the shared Result as flags instead of being thrown. cancel deletes the staging folder,
 * and onInstallDone registers the package with PackageRegistry. create builds an ErrorCollector
 * tagged with the package name and a label.
 */
package com.tencent.ados;

import core.meta.metaapp.common.G.constant.InstallDirs;
import core.meta.metaapp.common.progress.ProgressTracker;
import core.meta.metaapp.common.serialize.item.Result;
import core.meta.metaapp.common.utils.ErrorCollector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import meta.core.server.pm.PackageRegistry;

/**
 * One way of installing a package. Tasks stage their files in InstallDirs.STAGING_DIR/<package>;
 * AppInstaller moves them into the package folder once the install is done.
 */
public abstract class InstallTask {

    public final String packageName;
    protected final ProgressTracker.Callback progress;
    protected final Result result;
    protected final long installSid;
    /**
     * Stays false until a subclass calls markInstallDone. stage sets it only after both ini files
     * are written.
     */
    private boolean installDone = false;

    protected InstallTask(String packageName, ProgressTracker.Callback progress, Result result, long installSid) {
        this.packageName = packageName;
        this.progress = progress;
        this.result = result;
        this.installSid = installSid;
    }

    public abstract Result execute() throws Throwable;

    public String describe() {
        // Example: a LocalFileInstallTask for com.example.app with sid 7 gives
        // "LocalFileInstallTask com.example.app #7".
        return getClass().getSimpleName() + " " + packageName + " #" + installSid;
    }

    protected File getStagingDir() {
        return new File(InstallDirs.STAGING_DIR, packageName);
    }

    public void cancel() {
        FileMover.delete(getStagingDir());
    }

    public boolean isInstallDone() {
        return installDone;
    }

    protected void markInstallDone() {
        installDone = true;
    }

    public void onInstallDone() {
        PackageRegistry.register(packageName);
    }

    /**
     * Stages apk as base.apk beside package.ini and signature.ini (the central directory CRCs of
     * the APK's signature files).
     */
    protected Result stage(File apk) {
        File dir = getStagingDir();
        File base = new File(dir, "base.apk");
        StringBuilder signature = new StringBuilder();
        try {
            // The copy is skipped when the APK already is base.apk, as it is when the download and
            // streaming tasks call stage.
            if (!apk.equals(base)) {
                FileMover.prepareFile(base);
                Files.copy(apk.toPath(), base.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            try (ZipFile zip = new ZipFile(base)) {
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    // Matches only signature files directly inside META-INF, such as
                    // META-INF/CERT.RSA or META-INF/CERT.SF, because [^/]+ excludes nested paths.
                    if (entry.getName().matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) {
                        // Each line is name=crc, with the CRC in lowercase hex, e.g.
                        // META-INF/CERT.SF=1a2b3c4d. getCrc returns -1 when the CRC is unknown,
                        // which prints as ffffffffffffffff.
                        signature.append(entry.getName()).append('=').append(Long.toHexString(entry.getCrc())).append('\n');
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from the copy or from opening the zip ends staging without marking
            // the task done.
            return result.add(Result.SOMETHING_WRONG, "stage " + apk + " failed: " + e);
        }
        // The || short-circuits, so if signature.ini fails, package.ini is not written.
        if (!FileStore.writeText(new File(dir, "signature.ini"), signature.toString())
                || !FileStore.writeText(new File(dir, "package.ini"), "packageName=" + packageName + "\n")) {
            return result.add(Result.SOMETHING_WRONG, "write ini failed");
        }
        markInstallDone();
        return result;
    }

    public static ErrorCollector create(Result result, String packageName, String what) {
        ErrorCollector collector = new ErrorCollector("meta_install_error", result);
        collector.addExtra("packageName", packageName);
        collector.addExtra("what", what);
        return collector;
    }
}
