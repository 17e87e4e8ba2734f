package com.tencent.ados;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class FileMover {

    public interface CopyFilter {
        boolean accept(File src, File dst);
    }

    public static void prepareFile(File file) {
        // The result of mkdirs is ignored; a failure shows up when the file is written.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Deletes a file, or a folder with everything below it.
     */
    public static boolean delete(File file) {
        // Null for a plain file or unreadable folder; children go first since only empty folders
        // delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // True also when the file was already gone.
        return file.delete() || !file.exists();
    }

    /**
     * Every regular file below dir, recursively; empty when dir is missing.
     */
    public static File[] listFiles(File dir) {
        List<File> files = new ArrayList<>();
        collect(dir, files);
        return files.toArray(new File[0]);
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else if (child.isFile()) {
                files.add(child);
            }
        }
    }

    /**
     * Moves the content of folder from into folder to, replacing files that are there.
     */
    public static void move(File from, File to) throws IOException {
        for (File src : listFiles(from)) {
            // Path relative to from; the +1 drops the separator. From /a/b, src /a/b/c/d.txt gives
            // c/d.txt. Emptied folders stay under from.
            File dst = new File(to, src.getAbsolutePath().substring(from.getAbsolutePath().length() + 1));
            prepareFile(dst);
            Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies the files of the tree src that the filter accepts to the same places under dst.
     */
    public static boolean copy(File src, File dst, CopyFilter filter) throws IOException {
        for (File file : listFiles(src)) {
            File target = new File(dst, file.getAbsolutePath().substring(src.getAbsolutePath().length() + 1));
            // The filter sees the computed target before any folder is made.
            if (filter.accept(file, target)) {
                prepareFile(target);
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return true;
    }
}
