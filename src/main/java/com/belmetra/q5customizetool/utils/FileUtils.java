/*
 * File helpers for a configuration tree: copying a file over an existing one, emptying a directory
 * recursively, zipping a directory under its own name, and unzipping into a destination. copyFile
 * throws unchecked, clearDir ignores delete failures, zipDirectory reports failure through its
 * return value, and unzipFile throws IOException.
 */
package com.belmetra.q5customizetool.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    public static void copyFile(File from, File to) {
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Deletes everything inside dir and keeps dir itself.
     */
    public static void clearDir(File dir) {
        // listFiles returns null when dir is missing or is not a directory, and then nothing is
        // deleted.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Children are removed first because File.delete only removes empty directories; a
                // failed delete is ignored.
                clearDir(file);
            }
            file.delete();
        }
    }

    /**
     * Zips dir with its entries under dir's own name, so unzipping restores dir itself.
     */
    public static boolean zipDirectory(File dir, File zip) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entry names use forward slashes, e.g. a directory config holding a.xml gives the
            // entries config/ and config/a.xml.
            addToZip(dir, dir.getName() + "/", out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void addToZip(File dir, String prefix, ZipOutputStream out) throws IOException {
        // An explicit directory entry keeps empty directories in the archive.
        out.putNextEntry(new ZipEntry(prefix));
        out.closeEntry();
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                addToZip(file, prefix + file.getName() + "/", out);
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
    }

    public static void unzipFile(File zip, File destDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent directories are created even when the zip has no directory entries
                    // for them.
                    file.getParentFile().mkdirs();
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
