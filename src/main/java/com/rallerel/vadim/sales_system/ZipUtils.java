package com.rallerel.vadim.sales_system;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Helpers for unpacking and packing zip archives.
 */
final class ZipUtils {

    /**
     * Entry bytes are copied to outputStream one byte at a time. The input is closed here, and the
     * output after an entry was written. A read or write error reaches the caller.
     */
    static void extractZip(FileInputStream inputStream, FileOutputStream outputStream) throws IOException {
        ZipEntry entry;
        try (ZipInputStream zipStream = new ZipInputStream(inputStream)) {
            while ((entry = zipStream.getNextEntry()) != null) {
                try (FileOutputStream fileOutputStream = outputStream) {
                    int buffer;
                    while ((buffer = zipStream.read()) != -1) {
                        fileOutputStream.write(buffer);
                    }
                    zipStream.closeEntry();
                }
            }
        }
    }

    /**
     * Each entry is named by the text after the last '/'. Two paths with the same file name give
     * duplicate entry names, which ZipOutputStream rejects with a ZipException.
     */
    static void zipFiles(String[] filesToZip, FileOutputStream outputStream) throws IOException {
        try (ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(outputStream))) {
            byte[] data = new byte[6 * 1024]; // 6KB local buffer to hold bytes while zipping
            for (String aFile : filesToZip) {
                FileInputStream input = new FileInputStream(aFile);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(input, data.length);
                try {
                    output.putNextEntry(new ZipEntry(aFile.substring(aFile.lastIndexOf("/") + 1)));
                    int count;
                    while ((count = bufferedInputStream.read(data, 0, data.length)) != -1) {
                        output.write(data, 0, count);
                    }
                } finally {
                    // Each input file is closed even when writing its entry fails. The archive
                    // stream is closed by the enclosing try.
                    bufferedInputStream.close();
                }
            }
        }
    }
}
