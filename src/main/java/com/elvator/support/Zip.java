/*
 * Packs a flat set of files into a zip and unpacks a zip into a folder, both streaming through
 * copy's 8 KB buffer. Every stream opened is closed in a finally block, so a failure midway still
 * releases the files. The partly written output stays on disk.
 */
package com.elvator.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives of plain files.
 */
public class Zip {

    /**
     * Writes the files into zipFile, each under its own name.
     */
    public static void zipFiles(File[] files, File zipFile) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (File file : files) {
                // Each entry carries only the file's name, so folders are flattened; two files
                // with the same name make putNextEntry throw ZipException for the duplicate.
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }

    /**
     * Unpacks zipFile into the folder dir (created when missing).
     */
    public static void upZipFile(File zipFile, String dir) throws IOException {
        File target = new File(dir);
        target.mkdirs();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Creates the folders named in the entry path, such as a/b for a/b/c.txt, since an
                // archive need not list them as separate entries; an existing file of the same
                // name is overwritten.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    // copy reads the ZipInputStream only to the end of the current entry, and
                    // getNextEntry moves on to the next one, so one stream serves every entry.
                    copy(in, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }
}
