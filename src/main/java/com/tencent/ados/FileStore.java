/*
 * Saves and loads files, either as BytesSer objects or as UTF-8 text, and creates any missing
 * parent folders before it writes. Each method catches its own failures. Writes report a failure
 * as false, readObject as null and readLines as an empty list, so callers check return values
 * instead of handling exceptions.
 */
package com.tencent.ados;

import core.meta.metaapp.common.serialize.base.BytesSer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileStore {

    public static boolean writeObject(File file, BytesSer object) {
        try {
            FileMover.prepareFile(file);
            Files.write(file.toPath(), object.toBytes());
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills object from the file; null when the file is missing or can't be read back.
     */
    public static <T extends BytesSer> T readObject(File file, T object) {
        // A folder or a missing path returns null before any read is tried.
        if (!file.isFile()) {
            return null;
        }
        try {
            object.fromBytes(Files.readAllBytes(file.toPath()));
            return object;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeText(File file, String text) {
        try {
            FileMover.prepareFile(file);
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public static List<String> readLines(File file) {
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            // A missing file and a decoding error both give an empty list, and no stack trace is
            // printed.
            return new ArrayList<>();
        }
    }
}
