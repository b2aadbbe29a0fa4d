/*
 * Computes SHA-1 hashes incrementally. update packs incoming bytes four at a time into big-endian
 * words in Wt, and every 16 words trigger transform. transform expands the words to 80 and mixes
 * them into the chaining values h0 to h4. digest pads the message, appends its bit length, runs
 * the final transform, writes the 20-byte hash and resets, so one instance can be reused for the
 * next message.
 */
package app.crypto;

public final class Sha1Digest {
    /**
     * Counts the bytes fed since reset; digest uses it for the length field.
     */
    public long byteCount;
    public byte[] wordBuffer = new byte[4];
    public int wordBufferOffset = 0;
    public int h0;
    public int h1;
    public int h2;
    public int h3;
    public int h4;
    /**
     * Slots 0 to 15 are filled by processWord and slots 16 to 79 by transform. wordOffset counts
     * the filled block slots.
     */
    public int[] Wt = new int[80];
    public int wordOffset;

    public Sha1Digest() {
        reset();
    }

    public final int digest(byte[] out) {
        // The length is taken before padding, because the padding bytes also pass through update
        // and raise byteCount.
        long lengthInBits = byteCount << 3;
        // Padding: a single 0x80 byte, then zeros up to a word boundary
        byte b = Byte.MIN_VALUE;
        do {
            update(b);
            b = 0;
        } while (wordBufferOffset != 0);
        // The length needs slots 14 and 15. If padding already filled slot 14, that block is
        // processed first and the length goes into a fresh zeroed block.
        if (wordOffset > 14) {
            transform();
        }
        Wt[14] = (int) (lengthInBits >>> 32);
        // For example, a 3-byte message puts 24 in Wt[15] and 0 in Wt[14].
        Wt[15] = (int) (lengthInBits & -1);
        transform();
        writeInt(h0, out, 0);
        writeInt(h1, out, 4);
        writeInt(h2, out, 8);
        writeInt(h3, out, 12);
        writeInt(h4, out, 16);
        reset();
        return 20;
    }

    public final void update(byte b) {
        this.wordBuffer[this.wordBufferOffset++] = b;
        if (this.wordBufferOffset == this.wordBuffer.length) {
            processWord(this.wordBuffer, 0);
            this.wordBufferOffset = 0;
        }
        this.byteCount++;
    }

    /**
     * Completes any partial word byte by byte, then passes whole words straight to processWord,
     * then buffers the tail. Because the test is strict, an exact final word takes the byte path,
     * which gives the same result.
     */
    public final void update(byte[] in, int inOff, int len) {
        while (this.wordBufferOffset != 0 && len > 0) {
            update(in[inOff]);
            inOff++;
            len--;
        }
        while (len > this.wordBuffer.length) {
            processWord(in, inOff);
            inOff += this.wordBuffer.length;
            len -= this.wordBuffer.length;
            this.byteCount += this.wordBuffer.length;
        }
        while (len > 0) {
            update(in[inOff]);
            inOff++;
            len--;
        }
    }

    public final void reset() {
        this.byteCount = 0;
        this.wordBufferOffset = 0;
        int i = 0;
        while (i < this.wordBuffer.length) {
            this.wordBuffer[i] = 0;
            i++;
        }
        // These are the standard SHA-1 initial chaining values, written as signed ints.
        this.h0 = 1732584193;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.h3 = 271733878;
        this.h4 = -1009589776;
        this.wordOffset = 0;
        i = 0;
        while (i < this.Wt.length) {
            this.Wt[i] = 0;
            i++;
        }
    }

    public final void processWord(byte[] in, int inOff) {
        this.Wt[this.wordOffset++] = (((((in[inOff] & 255) << 24) | ((in[inOff + 1] & 255) << 16)) | ((in[inOff + 2] & 255) << 8)) | (in[inOff + 3] & 255));
        if (this.wordOffset == 16) {
            transform();
        }
    }

    public final void transform() {
        // Expands the 16 block words into 80 following the SHA-1 message schedule.
        for (int i = 16; i <= 79; i++) {
            this.Wt[i] = rotateLeft(((this.Wt[i - 3] ^ this.Wt[i - 8]) ^ this.Wt[i - 14]) ^ this.Wt[i - 16], 1);
        }
        int a = this.h0;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;
        // Four rounds of 20 steps follow, each with its own SHA-1 constant and mixing function:
        // choose, parity, majority, then parity.
        for (int i = 0; i <= 19; i++) {
            int t = 1518500249 + (rotateLeft(a, 5) + ((b & c) | (~b & d)) + e + this.Wt[i]);
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }
        for (int i = 20; i <= 39; i++) {
            int t = 1859775393 + (rotateLeft(a, 5) + ((b ^ c) ^ d) + e + this.Wt[i]);
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }
        for (int i = 40; i <= 59; i++) {
            int t = -1894007588 + (rotateLeft(a, 5) + (((b & c) | (b & d)) | (c & d)) + e + this.Wt[i]);
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }
        for (int i = 60; i <= 79; i++) {
            int t = -899497514 + (rotateLeft(a, 5) + ((b ^ c) ^ d) + e + this.Wt[i]);
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }
        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;
        // Clears the schedule so the next block starts at slot 0 with zeros, which the length
        // placement in digest relies on.
        this.wordOffset = 0;
        int i = 0;
        while (i < this.Wt.length) {
            this.Wt[i] = 0;
            i++;
        }
    }

    public static int rotateLeft(int x, int n) {
        // It is called only with n of 1, 5 or 30, so the shift by 32 - n stays within range.
        return (x << n) | (x >>> (32 - n));
    }

    public static void writeInt(int value, byte[] out, int outOff) {
        out[outOff] = (byte) (value >>> 24);
        out[outOff + 1] = (byte) (value >>> 16);
        out[outOff + 2] = (byte) (value >>> 8);
        out[outOff + 3] = (byte) value;
    }
}
