/*
 * Runs background pre-downloads of installed streaming packages over Wi-Fi, fetching each
 * package's data chunk by chunk through NativeBridge. start schedules tick on AsyncExecutor once.
 * tick spends any wait added by waitTime, sleeps while Wi-Fi is off, and otherwise runs tick0, a
 * two-state machine. In IDLE it fills the queue with up to three randomly picked packages and
 * switches to IN_TASK. In IN_TASK it works on current, taking from the queue when current is
 * empty, backing off while NetworkGuard reports busy, and returning to IDLE once the queue is
 * empty. insert puts one package ahead of the queue by making it current.
 */
package core.meta.metaapp.streaming;

import com.tencent.ados.AsyncExecutor;
import com.tencent.ados.InstallLog;
import com.tencent.ados.NativeBridge;
import com.tencent.ados.NetworkGuard;
import com.tencent.ados.Singleton;

import core.meta.metaapp.clvoc.server.extension.AppService;
import core.meta.metaapp.clvoc.server.override.MAppManagerService;
import core.meta.metaapp.common.utils.MiscUtils;
import core.meta.metaapp.setting.Mode;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import meta.core.os.AppPaths;

public class PreDownloadManager {

    public static final Singleton<PreDownloadManager> INSTANCE = new Singleton<PreDownloadManager>() {
        @Override
        protected PreDownloadManager create() {
            return new PreDownloadManager();
        }
    };

    private enum State {
        IN_TASK, IDLE
    }

    private State state = State.IDLE;

    /**
     * Capacity 10, but IDLE stops adding once more than five tasks are queued, so add stays under
     * the bound.
     */
    private LinkedBlockingQueue<PreDownloadTask> queue = new LinkedBlockingQueue<>(10);

    /**
     * Task being worked on; kept across ticks until downloadNext returns true.
     */
    private PreDownloadTask current = null;

    /**
     * Remaining back-off in milliseconds, spent 256 ms per tick and capped at 8192 by waitTime.
     */
    private long waitMillis = 0L;

    private boolean started = false;

    class PreDownloadTask {

        private boolean inited;

        private String packageName;

        PreDownloadTask(String packageName) {
            this.inited = false;
            this.packageName = packageName;
        }

        /**
         * Downloads base.apk, sequence.bytes and streaming.bytes once per task. A missing base URL
         * or a non-zero native result returns false and leaves inited false.
         */
        private boolean init() {
            if (inited) return true;
            String baseUrl = BaseUrlReader.getBaseUrl(packageName);
            if (baseUrl == null) return false;
            File dir = AppPaths.getPackageDir(packageName);
            int ret = NativeBridge.downloadBase(
                    baseUrl,
                    new File(dir, "base.apk"),
                    new File(dir,"sequence.bytes"),
                    new File(dir, "streaming.bytes"));
            if (ret != 0) return false;
            inited = true;
            return true;
        }

        /**
         * Returns true when the task can be dropped: init failed, the package is no longer
         * installed, or the package was just marked complete. A false from downloadNextChunk
         * returns false, so the task stays current and the next tick asks for another chunk.
         */
        boolean downloadNext() {
            if (!init()) return true;
            sleep(80L);
            if (!MAppManagerService.get().isAppInstalled(packageName)) return true;
            if (!NativeBridge.downloadNextChunk()) return false;
            CompleteFlag.INSTANCE.makeComplete(packageName);
            return true;
        }
    }

    private static Random random = new Random();

    private void set(State newState) {
        InstallLog.log("PreDownload", "set state to", newState);
        state = newState;
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Throwable ignored) {

        }
    }

    private void tick() {
        if (waitMillis > 0) {
            // The wait is spent in 256 ms steps over several ticks; for example, 1000 ms takes
            // four ticks and ends at -24, which stops the waiting and which waitTime later resets
            // to 0.
            waitMillis -= 256L;
            sleep(256L);
            return;
        }

        if (!MiscUtils.isWifiConnected(false)) {
            sleep(512L);
            return;
        }

        tick0();
    }

    private void tick0() {
        switch (state) {
            case IDLE:
                List<String> packageNameList = MAppManagerService.get().getInstalledStreamingNeedPreDownloadPackageNames();
                if (packageNameList.size() == 0) {
                    sleep(2048);
                    return;
                }
                // Keeps sweeping the list until three packages are picked or the list is empty.
                // Each remaining package gets a coin flip per sweep, and each picked one is
                // removed so it is not queued twice in this pass.
                for (int count = 3;;) {
                    if (count <= 0 || packageNameList.size() <= 0) break;
                    for (Iterator<String> it = packageNameList.iterator();;) {
                        if (!it.hasNext() || count <= 0) break;
                        String item = it.next();
                        if (!random.nextBoolean()) continue;
                        count -= 1;
                        // More than five queued ends the whole fill: count -1 breaks both loops,
                        // and the package just counted is not queued.
                        if (queue.size() > 5) {
                            count = -1;
                            break;
                        }
                        it.remove();
                        queue.add(new PreDownloadTask(item));
                    }
                }
                if (queue.size() > 0) {
                    set(State.IN_TASK);
                }
                break;
            case IN_TASK:
                // A task is taken from the queue only when none is in progress, so a task set by
                // insert or left unfinished is resumed first.
                if (current == null) {
                    current = queue.poll();
                }
                if (current == null) {
                    set(State.IDLE);
                    return;
                }
                // check if occupied
                if (NetworkGuard.isBusy()) {
                    // While the network is busy, the code calls AppService pauseDownload and
                    // retries after 512 ms, leaving current untouched.
                    AppService.get().pauseDownload();
                    sleep(512L);
                    return;
                }
                // download
                if (current.downloadNext()) {
                    current = null;
                }
                break;
        }
    }

    public void insert(String packageName) {
        try {
            // Keeps the current task and its inited state when it is already for this package;
            // otherwise replaces it, and the replaced task is not put back in the queue.
            if (current == null || !current.packageName.equals(packageName)) {
                current = new PreDownloadTask(packageName);
            }
            set(State.IN_TASK);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public synchronized void start() {
        if (started) return;
        // Runs only when Mode.CURRENT is 3; the started flag, set under the lock, turns repeat
        // calls into no-ops.
        if (Mode.CURRENT != 3) return;
        NativeBridge.setDebug(Mode.CURRENT != 3);
        started = true;
        AsyncExecutor.schedule(this::tick);
    }

    public void waitTime(long millis) {
        // A negative leftover from tick's 256 ms steps is cleared before adding, and the sum is
        // capped at 8192 ms.
        if (this.waitMillis < 0) this.waitMillis = 0L;
        this.waitMillis += millis;
        if (this.waitMillis > 8192) this.waitMillis = 8192L;
    }

}
