/*
 * Checks the bytes an EscPrinter produces for tagged text, images, control commands and buffer
 * handling by writing into an in-memory device stream and comparing byte arrays. Output stays in
 * the printer until clearBuffer is called, so each test reads it through sent(). That helper
 * flushes the printer and strips the 1024 zero bytes that clearBuffer appends. The input stream is
 * empty because none of these calls waits for a reply.
 */
package comm.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class EscPrinterTest {
    private static final int BLACK = 0xff000000;
    private static final int WHITE = 0xffffffff;

    /** The device end: it keeps what reaches it and whether it was closed. */
    private static class Device extends ByteArrayOutputStream {
        boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }

    private final Device device = new Device();
    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh printer
     * and an empty device.
     */
    private final EscPrinter printer = new EscPrinter(new ByteArrayInputStream(new byte[0]), device);

    /** Sends what the printer holds and returns it without the 1024 trailing zero bytes. */
    private byte[] sent() throws IOException {
        printer.clearBuffer();
        byte[] all = device.toByteArray();
        // If clearBuffer ever wrote fewer than 1024 bytes, the size would be negative and copyOf
        // would throw.
        return Arrays.copyOf(all, all.length - 1024);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void printTextTurnsTagsIntoCommands() throws IOException {
        printer.printText("{b}Hi{/b}{br}{CENTER}X{reset}");
        printer.printText("a{xyz}");
        // Each printText call starts with the same six bytes (0x1b 0x21 0, 0x1b 0x49 0), so they
        // appear twice. {CENTER} is matched in upper case, {reset} repeats the six bytes, and the
        // unknown {xyz} goes out as literal text.
        assertArrayEquals(bytes(0x1b, 0x21, 0, 0x1b, 0x49, 0,
                0x1b, 0x21, 0x08, 'H', 'i', 0x1b, 0x21, 0, 0x0a, 0x1b, 0x61, 1, 'X',
                0x1b, 0x21, 0, 0x1b, 0x49, 0,
                0x1b, 0x21, 0, 0x1b, 0x49, 0, 'a', '{', 'x', 'y', 'z', '}'), sent());
    }

    @Test
    public void printImageSendsBandsOf24Rows() throws IOException {
        int w = 10, h = 30;
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = i % w < 5 ? BLACK : WHITE;
        }
        printer.printImage(argb, w, h, 1, false);

        byte[] out = sent();
        // A band is an 8-byte header, three bytes per column (24 vertical dots) and a closing
        // 0x0a. That is 8 + 30 + 1 = 39 bytes, so 30 rows make two bands and 3 + 78 = 81 bytes in
        // all.
        int band = 8 + 3 * w + 1;
        assertEquals(3 + 2 * band, out.length);
        assertArrayEquals(bytes(0x1b, 0x33, 0x18), Arrays.copyOf(out, 3));
        // The second band holds only rows 24 to 29, so a dark column there has just its top six
        // bits set: 0xfc, 0, 0.
        int[][] dark = {{0xff, 0xff, 0xff}, {0xfc, 0, 0}};
        for (int n = 0; n < 2; n++) {
            int at = 3 + n * band;
            // Align 1 shows as 0x1b 0x61 1 before each band, and width 10 appears low byte first
            // as 0x0a, 0.
            assertArrayEquals(bytes(0x1b, 0x61, 1, 0x1b, 0x2a, 0x21, 0x0a, 0),
                    Arrays.copyOfRange(out, at, at + 8));
            for (int x = 0; x < w; x++) {
                for (int k = 0; k < 3; k++) {
                    assertEquals(x < 5 ? dark[n][k] : 0, out[at + 8 + 3 * x + k] & 0xff);
                }
            }
            assertEquals(0x0a, out[at + band - 1]);
        }
    }

    @Test
    public void ditheringPrintsSomeDotsOfMidGray() throws IOException {
        int w = 8, h = 24;
        int[] argb = new int[w * h];
        Arrays.fill(argb, 0xff808080);
        printer.printImage(argb, w, h, 0, true);

        byte[] out = sent();
        int dots = 0;
        // Skips the prefix and the band header and stops before the closing 0x0a, counting set
        // bits over 8 columns × 3 bytes. Any count strictly between none and all 192 shows mixed
        // dots.
        for (int i = 3 + 8; i < out.length - 1; i++) {
            dots += Integer.bitCount(out[i] & 0xff);
        }
        assertTrue(dots > 0 && dots < w * h);
    }

    @Test
    public void printImageRejectsIllegalAlignAndSize() throws IOException {
        // Each row is {align, width, height}, reordered in the call below: align 3, width 0 and
        // height 0 must each be rejected.
        int[][] calls = {{3, 1, 1}, {0, 0, 1}, {0, 1, 0}};
        for (int[] c : calls) {
            try {
                printer.printImage(new int[1], c[1], c[2], c[0], false);
                fail("accepted " + Arrays.toString(c));
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void printerControlCommands() throws IOException {
        printer.resetPrinter();
        printer.feedLines(3);
        printer.cancelPageMode();
        printer.writeBytes(bytes(1, 2));
        // Offset 1 and length 2 send only 4 and 5.
        printer.writeRange(bytes(3, 4, 5, 6), 1, 2);
        assertArrayEquals(bytes(0x1b, 0x40, 0x1b, 0x32, 0x1b, 0x49, 0, 0x1b, 0x21, 0, 0x1d, 0x4c, 0, 0,
                0x1b, 0x4a, 3, 0x1b, 0x2e, 1, 2, 4, 5), sent());
        for (int n : new int[]{256, -1}) {
            try {
                printer.feedLines(n);
                fail("accepted " + n);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void clearBufferSendsHeldOutputAndReleaseCloses() throws IOException {
        printer.feedLines(1);
        // Nothing reaches the device before clearBuffer.
        assertEquals(0, device.size());
        printer.clearBuffer();
        byte[] expected = new byte[3 + 1024];
        System.arraycopy(bytes(0x1b, 0x4a, 1), 0, expected, 0, 3);
        assertArrayEquals(expected, device.toByteArray());

        printer.release();
        assertTrue(device.closed);
    }
}
