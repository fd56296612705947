/*
 * Checks, produces and checksums the boot logo. isBootLogo tests a BMP header, convertToBootLogo
 * redraws any ImageIO-readable image into a 3-byte BGR raster and writes it as BMP, and
 * createCrcFile stores the CRC32 of a file as eight lowercase hex digits.
 */
package com.belmetra.q5customizetool.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * The boot logo format: an uncompressed 24-bit BMP, with its CRC32 in a text file beside it.
 */
public class BootLogo {
    public static boolean isBootLogo(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // A file shorter than 34 bytes gives a buffer limit below 34, which fails the first
            // test before any read past the end.
            ByteBuffer header = ByteBuffer.wrap(in.readNBytes(34)).order(ByteOrder.LITTLE_ENDIAN);
            // "BM", then 24 bits per pixel at offset 28 and compression 0 (BI_RGB) at offset 30
            return header.limit() == 34 && header.get(0) == 'B' && header.get(1) == 'M'
                    && header.getShort(28) == 24 && header.getInt(30) == 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void convertToBootLogo(File src, File dst) {
        try {
            // For an unsupported format ImageIO.read returns null, and the getWidth call then
            // throws a NullPointerException.
            BufferedImage image = ImageIO.read(src);
            BufferedImage bgr = new BufferedImage(image.getWidth(), image.getHeight(),
                    BufferedImage.TYPE_3BYTE_BGR);
            // The drawing converts any colour model to 24-bit BGR; transparent areas end up black,
            // because the new raster starts out all black.
            bgr.createGraphics().drawImage(image, 0, 0, null);
            ImageIO.write(bgr, "bmp", dst);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void createCrcFile(File file, File crcFile) {
        try {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(file.toPath()));
            // %08x zero-pads, e.g. a CRC of 0x1a2b is written as 00001a2b.
            Files.writeString(crcFile.toPath(), String.format("%08x", crc.getValue()),
                    StandardCharsets.US_ASCII);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
