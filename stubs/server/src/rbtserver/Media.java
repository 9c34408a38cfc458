/*
 * Stand-in for the app's backend server, which can't be had: its media. Album, music box and plan
 * banner images are plain solid-colour PNGs made here; every tone's audio is the same few MP3
 * frames of silence, made here too.
 */
package rbtserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class Media {

    /** Distinct, mid-dark colours, so white text on them stays readable. */
    private static final int[] COLOURS = {
            0x1E5AA8, 0xB8322E, 0x2E8B57, 0x8E44AD, 0xD35400, 0x16807F, 0x5D4037, 0x34495E
    };

    /** A solid PNG whose colour follows the name, so different tones and boxes look different. */
    static byte[] png(int width, int height, String name) throws IOException {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, COLOURS[Math.floorMod(name.hashCode(), COLOURS.length)]);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Silent MPEG-1 Layer III frames: 128 kbit/s, 44.1 kHz, mono, 417 bytes each (26 ms). A header
     * followed by zeros is a valid frame that decodes to silence.
     */
    static byte[] mp3(int frames) {
        byte[] bytes = new byte[frames * 417];
        for (int i = 0; i < frames; i++) {
            bytes[i * 417] = (byte) 0xFF;
            bytes[i * 417 + 1] = (byte) 0xFB;
            bytes[i * 417 + 2] = (byte) 0x90;
            bytes[i * 417 + 3] = (byte) 0xC4;
        }
        return bytes;
    }
}
