/*
 * Turns text with brace tags and ARGB images into printer byte commands, and keeps a background
 * thread that drains the input stream. Text goes through expandTags, which swaps recognised tags
 * for escape sequences. Images are made grey, optionally dithered, then packed into 24-row bands.
 * All writes go through the synchronized writeBytes/writeRange on one buffered stream. Data is
 * sent on only when clearBuffer flushes it, the buffer fills, or release closes the stream.
 */
package comm.channel;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public class EscPrinter {
    /**
     * Read only by the reader thread and closed by release.
     */
    private InputStream input;
    private OutputStream output;

    /**
     * Ring-like store of the bytes received, guarded by locking this array rather than the
     * printer; readPos is the oldest byte, available the count after it.
     */
    private byte[] buffer;
    private int readPos;
    private int available;
    /**
     * Holds the exception that ended the reader thread, or the one release sets.
     */
    private IOException readError;

    /**
     * 初始化热敏机预设的设置
     */
    private HeatSettings settings;

    public EscPrinter(InputStream in, OutputStream out) {
        Objects.requireNonNull(in, "The in is null");
        Objects.requireNonNull(out, "The out is null");
        input = in;
        // Writes collect in a 2048-byte buffer, so small commands are not sent until it fills or
        // is flushed or closed.
        output = new BufferedOutputStream(out, 2048);
        buffer = new byte[2048];

        initDefaults();

        // The reader blocks on single-byte reads until end of stream or an IO error, which it
        // stores in readError and then stops.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for(; ; ) {
                        int i = input.read();
                        if (i == -1) {
                            throw new IOException("The end of the stream is reached");
                        }

                        synchronized (buffer) {
                            // When everything has been consumed, restart at the front so the data
                            // stays packed low.
                            if (available == 0) {
                                readPos = 0;
                            }

                            // The buffer is full up to its end; if the data already starts at 0,
                            // the oldest byte is dropped so the newest 2048 bytes are kept, then
                            // the rest is shifted down to index 0.
                            if (readPos + available == buffer.length) {
                                if (readPos == 0) {
                                    readPos++;
                                    available--;
                                }
                                System.arraycopy(buffer, readPos, buffer, 0, available);
                                readPos = 0;
                            }
                            buffer[readPos + available] = (byte)i;
                            available++;
                        }
                    }
                } catch (IOException e) {
                    readError = e;
                }
            }
        }).start();
    }

    /**
     * Replaces each pixel in place with a 0–255 grey level; the weights 19+38+7 sum to 64, so >>6
     * divides back, e.g. white gives 255*64>>6 = 255 and pure red gives 4845>>6 = 75.
     */
    private static void toGrayscale(int[] argb, int w, int h) {
        int c = w * h;
        for (int i = 0; i < c; i++) {
            argb[i] = ((argb[i] >> 16 & 255) * 19 +
                    (argb[i] >> 8 & 255) * 38 +
                    (argb[i] & 255) * 7) >> 6 & 255;
        }
    }

    /**
     * Thresholds each grey value at 128 to 0 or 255 and spreads the error to neighbours not yet
     * visited, in place and row-major, clamping each to 0–255.
     */
    private static void ditherFloydSteinberg(int[] rgb, int w, int h) {
        int current, toDistribute;
        int index = 0;
        int maxX = w - 1;
        int maxY = h - 1;
        // Shares of the error in sixteenths for the pixels below-left, below and below-right; with
        // 7 to the right they total 16.
        int[] matrix = new int[]{3, 5, 1};
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                current = rgb[index];
                if (current < 128) {
                    rgb[index] = 0;
                } else {
                    rgb[index] = 255;
                    // Error is now negative for a pixel rounded up, e.g. 200 becomes 255 with
                    // error -55, and the right neighbour gets -55*7/16 = -24.
                    current -= 255;
                }
                if (x != maxX) {
                    toDistribute = current * 7 / 16;// Right
                    int v = rgb[index + 1] + toDistribute;
                    rgb[index + 1] = (v < 0) ? 0 : ((v > 255) ? 255 : v);
                }
                if (y != maxY) {
                    int startX = x - 1;
                    for (int x2 = startX; x2 <= x + 1; x2++) {
                        if ((x2 >= 0) && (x2 < w)) {
                            // Next row
                            toDistribute = matrix[x2 - startX] * current / 16;
                            int v = rgb[index + w + x2 - x] + toDistribute;
                            rgb[index + w + x2 - x] = (v < 0) ? 0 : ((v > 255) ? 255 : v);
                        }
                    }
                }
                index++;
            }
        }
    }

    private void initDefaults() {
        settings = new HeatSettings();
        settings.maxHeatDots = 0;
        settings.heatTime = 3;
        settings.heatInterval = 162;
        settings.density = 0;
        settings.mode = 0;
    }

    /**
     * Builds a new array that starts with the print mode and italic turned off, so every call
     * begins in plain style. It then copies the text, rewriting each recognised {tag} or {/tag} in
     * place. Unrecognised tags stay as literal text.
     */
    private void expandTags(byte[] b) throws IOException {
        Objects.requireNonNull(b, "The b is null");

        byte[] escPrintMode = {27, '!', 0};
        byte[] escItalic = {27, 'I', 0,};

        int l = b.length;
        byte[] data = new byte[l + escPrintMode.length + escItalic.length];
        int i = 0, j = 0, mark = 0, hash = 0;
        byte flag = 0, ch;
        System.arraycopy(escPrintMode, 0, data, j, escPrintMode.length);
        j += escPrintMode.length;
        System.arraycopy(escItalic, 0, data, j, escItalic.length);
        j += escItalic.length;
        while (i < l) {
            ch = b[i];
            data[j++] = ch;
            // mark is the output index just after the brace, where the tag name starts.
            if (ch == '{') {
                mark = j;
            } else if (ch == '}') {
                if (mark >= 1 && j - 1 - (escPrintMode.length + escItalic.length) <= mark) {
                    int end = j - 1;
                    int start = mark;
                    // an opening tag switches the style on, a closing "/" tag switches it off
                    boolean enable = true;
                    // A leading slash is skipped so that opening and closing tags hash the same.
                    if (data[mark] == '/') {
                        start++;
                        enable = false;
                    }

                    // Hashes the name the way String.hashCode would, after lowercasing ASCII
                    // letters, so tag names are case-insensitive.
                    for (int k = start; k < end; k++) {
                        int o = data[k] & 0xff;
                        if (o >= 'A' && o <= 'Z') {
                            o += 0x20;
                        }
                        hash = 31 * hash + o;
                    }

                    if (hash == 0xc50) { // \n
                        data[mark - 1] = '\n';
                        j = mark;
                    } else if (hash == 's') {
                        // Style tags toggle one bit in the shared mode byte and overwrite the tag,
                        // from its opening brace, with ESC ! and the new byte. Setting j back to
                        // mark+2 drops the rest of the tag text. For example {b} then {u} gives 8
                        // and then 0x88.
                        flag = (byte) (enable ? (flag | 1) : (flag & ~1));
                        data[mark - 1] = 27;
                        data[mark] = '!';
                        data[mark + 1] = flag;
                        j = mark + 2;
                    } else if (hash == 'b') {
                        flag = (byte) (enable ? (flag | 8) : (flag & ~8));
                        data[mark - 1] = 27;
                        data[mark] = '!';
                        data[mark + 1] = flag;
                        j = mark + 2;
                    } else if (hash == 'h') {
                        flag = (byte) (enable ? (flag | 0x10) : (flag & ~0x10));
                        data[mark - 1] = 27;
                        data[mark] = '!';
                        data[mark + 1] = flag;
                        j = mark + 2;
                    } else if (hash == 'w') {
                        flag = (byte) (enable ? (flag | 0x20) : (flag & ~0x20));
                        data[mark - 1] = 27;
                        data[mark] = '!';
                        data[mark + 1] = flag;
                        j = mark + 2;
                    } else if (hash == 'u') {
                        flag = (byte) (enable ? (flag | 0x80) : (flag & ~0x80));
                        data[mark - 1] = 27;
                        data[mark] = '!';
                        data[mark + 1] = flag;
                        j = mark + 2;
                    } else if (hash == 'i') {
                        data[mark - 1] = 27;
                        data[mark] = 'I';
                        data[mark + 1] = (byte) (enable ? 1 : 0);
                        j = mark + 2;
                    } else if (hash == 108404047) {
                        data[mark - 1] = 27;
                        data[mark] = '!';
                        data[mark + 1] = 0;
                        data[mark + 2] = 27;
                        data[mark + 3] = 'I';
                        data[mark + 4] = 0;
                        j = mark + 5;
                        flag = 0;
                    } else if (hash == 3317767) { // align_left
                        data[mark - 1] = 27;
                        data[mark] = 97;
                        data[mark + 1] = 0;
                        j = mark + 2;
                    } else if (hash == -1364013995) { // align_center
                        data[mark - 1] = 27;
                        data[mark] = 97;
                        data[mark + 1] = 1;
                        j = mark + 2;
                    } else if (hash == 108511772) { // align_right
                        data[mark - 1] = 27;
                        data[mark] = 97;
                        data[mark + 1] = 2;
                        j = mark + 2;
                    }

                }

            }
            i++;
            hash = 0;
        }
        // Only the first j bytes are sent, since removed tag text shrank the output below the
        // array length.
        synchronized (this) {
            writeRange(data, 0, j);
        }
    }

    public void cancelPageMode() throws IOException {
        synchronized (this) {
            writeBytes(new byte[]{0x1B, 0x2E});
        }
    }

    /**
     * Sends a fixed 14-byte command sequence in one locked write. It includes the same
     * print-mode-off and italic-off commands that start each printText output.
     */
    public void resetPrinter() throws IOException {
        byte[] b = new byte[14];
        b[0] = 27;
        b[1] = 64;
        b[2] = 27;
        b[3] = 50;
        b[4] = 27;
        b[5] = 'I';
        b[6] = 0;
        b[7] = 27;
        b[8] = '!';
        b[9] = 0;
        b[10] = 29;
        b[11] = 76;
        b[12] = 0;
        b[13] = 0;
        synchronized (this) {
            writeBytes(b);
        }
    }

    public void printText(String s) throws IOException {
        Objects.requireNonNull(s, "The s is null");
        // getBytes uses the platform default charset, so non-ASCII text depends on the running
        // system.
        expandTags(s.getBytes());
    }

    /**
     * @param n ESC J
     */
    public void feedLines(int n) throws IOException {
        // The count is sent as a single unsigned byte, hence 0 to 255.
        if (n < 0 || n > 255) {
            throw new IllegalArgumentException("The lines is out of range");
        }
        byte[] b = new byte[]{27, 74, (byte) n};
        synchronized (this) {
            writeBytes(b);
        }
    }

    /**
     * The caller's argb array is overwritten with grey (and dithered) values. A pixel below 128 is
     * printed as a dark dot.
     */
    public void printImage(int[] argb, int w, int h, int align, boolean dithering) throws IOException {
        Objects.requireNonNull(argb, "The argb is null");
        if (align < 0 || align > 2) {
            throw new IllegalArgumentException("The align is illegal");
        }
        if (w < 1 || h < 1) {
            throw new IllegalArgumentException("The size of image is illegal");
        }

        toGrayscale(argb, w, h);
        if (dithering) {
            ditherFloydSteinberg(argb, w, h);
        }

        // Line buffer layout: bytes 0–2 for alignment, 3–7 the image command and width, three
        // bytes per column from index 8, and a closing newline at len-1. For example, w = 384
        // gives len = 1161.
        int len = w * 3 + 9;
        byte[] data = new byte[len];
        int start = 8, last = len - 1, pixelIndex = 0;

        // Holding the lock for the whole image keeps other writers from interleaving with its
        // bands.
        synchronized (this) {
            data[0] = 27;
            data[1] = 51;
            data[2] = 24;
            // Sets the line spacing to 24 before any band, so consecutive 24-row bands stack
            // without gaps.
            writeRange(data, 0, 3);
            data[0] = 27;
            data[1] = 97;
            data[2] = (byte) align;

            data[3] = 27;
            data[4] = 42;
            data[5] = 33;
            // Width as low byte then high byte, e.g. 384 gives 128 and 1.
            data[6] = (byte) (w % 256);
            data[7] = (byte) (w / 256);
            data[len - 1] = 10;
            for (int y = 0; y < h; y++) {
                // Each full band of 24 rows is written, then only the column bytes are cleared;
                // the alignment, header and newline are reused.
                if (y > 0 && y % 24 == 0) {
                    writeBytes(data);
                    for (int i = start; i < last; i++) {
                        data[i] = 0;
                    }
                }
                for (int x = 0; x < w; x++) {
                    // Each column holds 24 vertical dots in three bytes; (y%24)/8 picks the byte
                    // and 7 - y%8 the bit, so the top row of each byte is its high bit.
                    int p = x * 3 + start + ((y % 24) / 8);
                    int v = data[p];
                    v |= ((argb[pixelIndex++] < 128) ? 1 : 0) << (7 - y % 8);
                    data[p] = (byte) v;
                }
            }
            // The last band is sent here; if h is not a multiple of 24, its unused rows stay
            // blank.
            writeBytes(data);
        }
    }

    public synchronized void writeBytes(byte[] b) throws IOException {
        output.write(b);
    }

    public synchronized void writeRange(byte[] b, int off, int len) throws IOException {
        output.write(b, off, len);
    }

    /**
     * 清除输出数据缓冲区
     *
     * @throws IOException 如果输出流已经关闭或者读取写入操作时发生了IO错误。
     */
    public synchronized void clearBuffer() throws IOException {
        // Pads the stream with 1024 zero bytes and then forces everything buffered out to the
        // device.
        byte[] b = new byte[1024];
        output.write(b);
        output.flush();
    }

    /**
     * Marks the object as released and closes both streams, ignoring close errors. Closing the
     * buffered output also flushes what is left.
     */
    public synchronized void release() {
        readError = new IOException("The object is released");
        try {
            input.close();
        } catch (IOException e) {
            // Just continue execution
        }
        try {
            output.close();
        } catch (IOException e) {
            // Just continue execution
        }
    }

    /**
     * Plain holder for the defaults set in initDefaults; nothing shown here sends these values.
     */
    private class HeatSettings {
        public int maxHeatDots;
        public int heatTime;
        public int heatInterval;
        public int density;
        public int mode;
    }
}
