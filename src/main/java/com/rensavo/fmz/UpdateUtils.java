package com.rensavo.fmz;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * File helpers of the DLL hot update (UpdateActivity).
 */
public class UpdateUtils {
    private static final String TAG = "FMZ UpdateUtils";

    /**
     * Creates the file where it does not exist yet.
     */
    public static File createFile(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    /**
     * Replaces the file's content with the text (UTF-8); a failure is logged.
     */
    public static void writeFile(String content, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "write " + file + " failed: " + e.getMessage());
        }
    }

    /**
     * The file's text, its lines joined without line breaks.
     */
    public static String readFile(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * The file's MD5 as 32 lower-case hex digits (the form of md5.txt), or null when it can't be read.
     */
    public static String getMd5ByFile(File file) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    md5.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e(TAG, "md5 of " + file + " failed: " + e.getMessage());
            return null;
        }
    }
}
