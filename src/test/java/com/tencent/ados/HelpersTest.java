/*
 * Unit tests for small helpers: RunnableTask's single run, error handler, finish callback and
 * dependencies; PluginFileUtils' copy filtered by top-level folder; TimeoutConfig's cached client
 * and its longer timeouts after rebuilds; the fixed package groups; and AppContext.IntStringMap.
 */
package com.tencent.ados;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void runsATaskOnceWithItsErrorHandlerAndOnFinish() throws Throwable {
        List<String> events = new ArrayList<>();
        // The body throws on purpose so the error handler and the finish callback both show up in
        // events.
        RunnableTask failing = new RunnableTask("failing", () -> {
            events.add("run");
            throw new IllegalStateException("boom");
        }).onError(error -> events.add("error " + error.getMessage()));
        failing.setOnFinish(() -> events.add("finish"));
        RunnableTask waiting = new RunnableTask("waiting", () -> events.add("waiting"));
        // waiting depends on failing, so it reports unfinished dependencies until failing has run.
        waiting.waitFor(failing);
        assertFalse(waiting.allDependenciesFinished());

        failing.run();
        // The second run must add no events, since a task runs its body at most once.
        failing.run();

        // Order matters: body, then the error handler with the thrown message, then the finish
        // callback.
        assertEquals("[run, error boom, finish]", events.toString());
        assertTrue(failing.isFinished());
        assertTrue(waiting.allDependenciesFinished());
        try {
            // A task waiting on itself must throw with exactly this message.
            waiting.waitFor(waiting);
            throw new AssertionError("a task waited for itself");
        } catch (Throwable expected) {
            assertEquals("can not wait for task its self", expected.getMessage());
        }
    }

    @Test
    public void copiesTheFilesWhoseTopFolderIsNotExcluded() throws Exception {
        File src = Files.createTempDirectory("src").toFile();
        File dst = Files.createTempDirectory("dst").toFile();
        for (String path : new String[]{"lib/a.so", "cache/x/b.dat", "main.js", "assets/c.txt"}) {
            File file = new File(src, path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), path.getBytes());
        }

        // Exclusions apply to the first folder below src: cache and assets are skipped with all
        // their contents, while lib and the top-level main.js are copied.
        assertTrue(PluginFileUtils.copyFiltered(src, dst, "cache", "assets"));

        assertEquals("lib/a.so", new String(Files.readAllBytes(new File(dst, "lib/a.so").toPath())));
        assertTrue(new File(dst, "main.js").exists());
        assertFalse(new File(dst, "cache").exists());
        assertFalse(new File(dst, "assets").exists());
        // relativeTopDir gives the first path component below the root, and null for a file
        // outside it.
        assertEquals("lib", PluginFileUtils.relativeTopDir(src, new File(src, "lib/deep/a.so")));
        assertNull(PluginFileUtils.relativeTopDir(dst, new File("/elsewhere/a")));
    }

    @Test
    public void rebuildsAClientWithLongerTimeoutsUpToTheMaximum() throws Exception {
        // The test reads a first argument of 1 as a 1000 ms connect timeout.
        HttpClientConfigs.TimeoutConfig config = new HttpClientConfigs.TimeoutConfig(1, 2, 2, 2);
        OkHttpClient first = config.getClient();
        // getClient hands back the same cached client until a rebuild.
        assertSame(first, config.getClient());
        assertEquals(1000, first.connectTimeoutMillis());
        // Rebuild calls are spaced 120 ms apart; after two of them the client is new and both
        // timeouts are 2000 ms.
        Thread.sleep(120);
        config.rebuild();
        Thread.sleep(120);
        config.rebuild();
        assertNotSame(first, config.getClient());
        assertEquals(2000, config.getClient().connectTimeoutMillis());
        assertEquals(2000, config.getClient().readTimeoutMillis());
    }

    @Test
    public void groupsPackagesAndMapsIds() {
        // Fixed package sets: one package is in group 3 but not group 1, and one name is not
        // excluded.
        assertTrue(PackageGroups.GROUP_3.contains("com.mediocre.pinout"));
        assertTrue(PackageGroups.GROUP_3.contains("com.tencent.tmgp.xsqs"));
        assertFalse(PackageGroups.GROUP_1.contains("com.mediocre.pinout"));
        assertFalse(PackageGroups.EXCLUDED.contains("com.tf.sse"));

        Map<Integer, String> map = new HashMap<>();
        // register returns the key it stored; lookup gives null for a key never registered.
        assertEquals(7, AppContext.IntStringMap.register(7, "seven", map));
        assertEquals("seven", AppContext.IntStringMap.lookup(7, map));
        assertNull(AppContext.IntStringMap.lookup(8, map));
    }
}
