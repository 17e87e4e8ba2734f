/*
 * Wraps file access: a cache directory under external storage built on first request, whole-file
 * reads returned as text, and UTF-8 writes that can run on a background executor. Errors never
 * reach callers: reads fall back to "" and writes only print the exception.
 */
package core.meta.metaapp.common.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.tencent.ados.AsyncExecutor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtils {
    private static String cacheDir = "";
    private static final File externalDir = Environment.getExternalStorageDirectory();
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static String getCacheDir() {
        // The empty string marks a path not yet computed. Once the path is set, later calls return
        // it without checking again that the directory exists.
        if ("".equals(cacheDir)) {
            cacheDir = externalDir.getAbsolutePath() + "/MetaApp";
            File file = new File(cacheDir);
            if (!file.exists()) {
                // The mkdirs result is not checked, so the path is returned even if the directory
                // could not be created.
                file.mkdirs();
            }
        }
        return cacheDir;
    }

    public static String readFile(String path) {
        File file = new File(path);
        StringBuilder sb = new StringBuilder();
        // A missing file and a read error both give "", the same result as an empty file.
        if (!file.exists()) {
            return "";
        }
        try (FileInputStream fileInputStream = new FileInputStream(file);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream))) {
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine != null) {
                    // readLine strips line terminators, so lines are joined with nothing between
                    // them: a file holding a, newline, b reads as "ab".
                    sb.append(readLine);
                } else {
                    return sb.toString();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void writeFileAsync(final String text, final File file, final boolean append) {
        // Null or empty text, or a null file, is dropped silently and nothing is written.
        if (TextUtils.isEmpty(text) || file == null) {
            return;
        }
        AsyncExecutor.execute(() -> {
            writeFile(text, file, append);
        });
    }

    /**
     * append selects append (true) or overwrite (false). Missing parent directories and the file
     * are created first. Text is written as UTF-8 and every failure is only printed.
     */
    public static void writeFile(String text, File file, boolean append) {
        try {
            // For a bare file name with no parent, getParentFile returns null; the outer catch
            // then prints the exception and nothing is written.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            BufferedWriter bufferedWriter = null;
            try {
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8"));
                bufferedWriter.write(text);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
