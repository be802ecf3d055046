package com.meituan.android.apksig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the zip end record and the APK Signing Block that stands in front of the central directory.
 */
public final class SigningBlockReader {

    static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
    private static final int END_RECORD_SIGNATURE = 0x06054b50;
    private static final int END_RECORD_SIZE = 22;

    private static ByteBuffer read(FileChannel channel, long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        channel.read(buffer, position);
        buffer.flip();
        return buffer;
    }

    /**
     * The length of the zip comment, found by looking back from the end for the end record whose comment length
     * reaches exactly to the end of the file.
     */
    static long findCommentLength(FileChannel channel) throws IOException, ApkSignatureException {
        long size = channel.size();
        if (size < END_RECORD_SIZE) {
            throw new ApkSignatureException("Not a zip file: too short");
        }
        // A zip comment is at most 65535 bytes, so the end record starts within the last 22 +
        // 65535 bytes.
        int maxComment = (int) Math.min(0xffff, size - END_RECORD_SIZE);
        ByteBuffer tail = read(channel, size - END_RECORD_SIZE - maxComment, END_RECORD_SIZE + maxComment);
        // Scanning from the shortest comment finds the record nearest the end first. A signature
        // inside a comment matches only if its length field reaches exactly to the end.
        for (int comment = 0; comment <= maxComment; comment++) {
            int start = maxComment - comment;
            // Bytes 20 and 21 of the end record hold the comment length.
            if (tail.getInt(start) == END_RECORD_SIGNATURE && (tail.getShort(start + 20) & 0xffff) == comment) {
                return comment;
            }
        }
        throw new ApkSignatureException("Not a zip file: no end of central directory record");
    }

    /** The central directory offset held in the end record. */
    static long findCentralDirOffset(FileChannel channel, long commentLength) throws IOException {
        ByteBuffer record = read(channel, channel.size() - commentLength - END_RECORD_SIZE, END_RECORD_SIZE);
        // Bytes 16 to 19 hold the central directory offset, read unsigned.
        return record.getInt(16) & 0xffffffffL;
    }

    /**
     * The whole APK Signing Block and the offset where it starts.
     *
     * @throws ApkSignatureException when no signing block ends where the central directory starts
     */
    static Pair<ByteBuffer, Long> findSigningBlock(FileChannel channel, long centralDirOffset)
            throws IOException, ApkSignatureException {
        // There must be room for the leading size, the trailing size and the magic: 8 + 16 + 8 =
        // 32 bytes.
        if (centralDirOffset < 8 + MAGIC.length + 8) {
            throw new ApkSignatureException("No APK Signing Block: central directory starts too early");
        }
        // The footer is the 8-byte size and the 16-byte magic just before the central directory.
        ByteBuffer footer = read(channel, centralDirOffset - 8 - MAGIC.length, 8 + MAGIC.length);
        byte[] magic = new byte[MAGIC.length];
        footer.position(8);
        footer.get(magic);
        if (!java.util.Arrays.equals(MAGIC, magic)) {
            throw new ApkSignatureException("No APK Signing Block before the central directory");
        }
        long size = footer.getLong(0);
        // size excludes the leading 8 bytes. Size 46 before offset 4096 puts the start at 4042.
        long start = centralDirOffset - size - 8;
        // size must cover the trailing size and the magic, keep the start inside the file, and fit
        // an int buffer with the leading 8 bytes.
        if (size < 8 + MAGIC.length || start < 0 || size > Integer.MAX_VALUE - 8) {
            throw new ApkSignatureException("APK Signing Block size out of range: " + size);
        }
        ByteBuffer block = read(channel, start, (int) (size + 8));
        // The leading and trailing size copies must agree.
        if (block.getLong(0) != size) {
            throw new ApkSignatureException("APK Signing Block sizes differ");
        }
        return new Pair<>(block, start);
    }

    /**
     * The id-value pairs of a signing block, in file order.
     *
     * @throws ApkSignatureException when a pair runs past the block
     */
    public static Map<Integer, ByteBuffer> parseBlocks(ByteBuffer signingBlock) throws ApkSignatureException {
        // duplicate leaves the caller's buffer position untouched.
        ByteBuffer pairs = signingBlock.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        pairs.position(8);
        // Pairs end before the trailing size and the magic. capacity must equal the block length,
        // as in the buffer findSigningBlock returns.
        int end = signingBlock.capacity() - 8 - MAGIC.length;
        Map<Integer, ByteBuffer> blocks = new LinkedHashMap<>();
        while (pairs.position() < end) {
            if (end - pairs.position() < 8) {
                throw new ApkSignatureException("APK Signing Block pair is truncated");
            }
            long length = pairs.getLong();
            // length counts the id and the value, so it must hold the 4-byte id and stay inside
            // the pairs area.
            if (length < 4 || length > end - pairs.position()) {
                throw new ApkSignatureException("APK Signing Block pair length out of range: " + length);
            }
            int id = pairs.getInt();
            // Each value is a view on the block, not a copy, limited to length minus 4 bytes.
            ByteBuffer value = pairs.slice().order(ByteOrder.LITTLE_ENDIAN);
            value.limit((int) length - 4);
            // A repeated id keeps its first place in the map but takes the later value.
            blocks.put(id, value);
            pairs.position(pairs.position() + (int) length - 4);
        }
        return blocks;
    }
}
