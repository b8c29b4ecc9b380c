package com.hireal.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /** Deletes the file, or the folder with all that is in it. */
    public static boolean deleteFile(File file) {
        // listFiles gives null for a plain file or an unreadable folder, so the recursion ends
        // there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // Only the top result is returned. A child left behind makes the folder's delete fail, so
        // the answer is false.
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    /** The last part of the path: "a/b/c.txt" gives "c.txt". */
    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /** The folder the path is in: "a/b/c.txt" gives "a/b". */
    public static String getFilePath(String path) {
        // Gives null for a bare name: "c.txt" has no parent.
        return new File(path).getParent();
    }

    /** Unzips every entry of the zip into the folder; false when the zip can't be read or written out. */
    public static boolean unzip(String zipPath, String dir) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // The zip may hold files without entries for their folders, so each file's folder
                // is made here.
                out.getParentFile().mkdirs();
                // An existing file at the path is overwritten.
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    copy(in, os);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A failure partway leaves the entries already written in place.
            return false;
        }
    }

    /** Copies what is left of in to out. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }
}
