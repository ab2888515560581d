// Replacement backend for the app's server: writes the small solid-colour PNGs served at /img/<name>.png,
// the colour derived from the name, so the repo holds no binary images.
package com.lorlelio.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {

    private Png() {
    }

    static byte[] solid(String name, int width, int height) {
        int h = name.hashCode() * 0x9E3779B1;
        int r = 48 + ((h >>> 16) & 0xff) * 160 / 255;
        int g = 48 + ((h >>> 8) & 0xff) * 160 / 255;
        int b = 48 + (h & 0xff) * 160 / 255;
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(pixels);
            for (int y = 0; y < height; y++) {
                z.write(0); // filter type None
                for (int x = 0; x < width; x++) {
                    z.write(r);
                    z.write(g);
                    z.write(b);
                }
            }
            z.close();

            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(width);
            d.writeInt(height);
            d.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB, deflate, no filter set, no interlace

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
