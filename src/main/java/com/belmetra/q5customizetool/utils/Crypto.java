/*
 * Encrypts and decrypts whole files with AES in CBC mode. encryptFile writes a fresh random IV
 * first and then streams the ciphertext. decryptFile reads that IV back from the first 16 bytes
 * and streams the rest through the same transform, so the two methods only invert each other with
 * this layout.
 */
package com.belmetra.q5customizetool.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The .dat format: a 16-byte IV followed by the zip encrypted with AES/CBC/PKCS5Padding under
 * the tool's key.
 */
public class Crypto {
    private static final byte[] KEY = "Q5CustomizeTool!".getBytes();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static void encryptFile(File in, File out) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        try (InputStream input = new FileInputStream(in);
             OutputStream output = new FileOutputStream(out)) {
            output.write(iv);
            transform(Cipher.ENCRYPT_MODE, iv, input, output);
        }
    }

    public static void decryptFile(File in, File out) throws Exception {
        try (InputStream input = new FileInputStream(in);
             OutputStream output = new FileOutputStream(out)) {
            transform(Cipher.DECRYPT_MODE, input.readNBytes(16), input, output);
        }
    }

    private static void transform(int mode, byte[] iv, InputStream input, OutputStream output)
            throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        byte[] buffer = new byte[64 * 1024];
        int count;
        // Streams the data in 64 KiB chunks, so large files are never held whole in memory. update
        // may return fewer bytes than it was given, and the remainder is held back for doFinal.
        while ((count = input.read(buffer)) > 0) {
            output.write(cipher.update(buffer, 0, count));
        }
        // doFinal adds padding when encrypting and checks and strips it when decrypting, so
        // corrupted or truncated input usually throws here.
        output.write(cipher.doFinal());
    }
}
