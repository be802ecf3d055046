/*
 * Builds a one-entry zip in memory and, for the signed case, splices an APK Signing Block holding
 * one v2 pair in front of the central directory, then fixes the end record to match. The first
 * test runs ApkSigningBlockEditor's write, replace and remove on that file. After each edit it
 * reads the pairs back through SigningBlockReader and checks that the zip still opens with its
 * entry unchanged. The second test gives the editor a plain zip and expects an
 * ApkSignatureException with the file bytes left as they were.
 */
package com.meituan.android.apksig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ApkSigningBlockEditorTest {

    /**
     * Id under which the fixture stores its single pair; the tests check that this pair survives
     * every edit of other ids.
     */
    static final int V2_ID = 0x7109871a;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A zip with one entry, and, when signed, an APK Signing Block holding a v2 pair before its central directory. */
    public static byte[] apk(boolean signed) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write("manifest".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        byte[] bytes = zip.toByteArray();
        if (!signed) {
            return bytes;
        }
        // With no archive comment set, the end-of-central-directory record is exactly the last 22
        // bytes, and the central directory offset is its little-endian int at offset 16.
        ByteBuffer end = ByteBuffer.wrap(bytes, bytes.length - 22, 22).slice().order(ByteOrder.LITTLE_ENDIAN);
        int cdOffset = end.getInt(16);
        byte[] v2 = "v2 signature".getBytes(StandardCharsets.UTF_8);
        // Counts everything after the leading size field: pair length 8, id 4, the 12-byte value,
        // trailing size 8 and magic 16, so size is 48 and the whole block is 48 + 8 = 56 bytes.
        long size = 8 + 4 + v2.length + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        // Layout is size, pair length (id plus value, 4 + 12 = 16), id, value, size again, then
        // the 16-byte magic.
        block.putLong(size).putLong(4 + v2.length).putInt(V2_ID).put(v2).putLong(size)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        // The block goes right after the entries and before the central directory, which is where
        // the reader looks for it.
        apk.write(bytes, 0, cdOffset);
        apk.write(block.array());
        apk.write(bytes, cdOffset, bytes.length - cdOffset);
        byte[] result = apk.toByteArray();
        // The central directory has moved by the block's length, so the offset field at +16 of the
        // end record is rewritten, for example cdOffset + 56.
        ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).putInt(result.length - 22 + 16, cdOffset + block.capacity());
        return result;
    }

    /** The id-value pairs of the APK's signing block. */
    public static Map<Integer, ByteBuffer> blocks(File apk) throws Exception {
        // Goes from the end record's comment length to the central directory offset, then to the
        // signing block just before it, and parses the first element of that result into id-value
        // pairs.
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r")) {
            FileChannel channel = raf.getChannel();
            long comment = SigningBlockReader.findCommentLength(channel);
            long cd = SigningBlockReader.findCentralDirOffset(channel, comment);
            return SigningBlockReader.parseBlocks(SigningBlockReader.findSigningBlock(channel, cd).getFirst());
        }
    }

    /**
     * Reads a duplicate, so the map's buffer keeps its position and can be read again by a later
     * assertion.
     */
    static String text(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Opening through ZipFile and reading the entry back only succeeds if the editor kept every
     * zip offset consistent after moving the central directory.
     */
    private static void assertStillAZip(File apk) throws Exception {
        try (ZipFile zip = new ZipFile(apk)) {
            assertNotNull(zip.getEntry("AndroidManifest.xml"));
            assertArrayEquals("manifest".getBytes(StandardCharsets.UTF_8),
                    zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes());
        }
    }

    @Test
    public void writesReplacesAndRemovesPairsKeepingTheZip() throws Exception {
        File apk = folder.newFile("app.apk");
        Files.write(apk.toPath(), apk(true));

        // Adds a new id next to the existing v2 pair; the last argument false is the mode that
        // does not buffer the tail in a file.
        ApkSigningBlockEditor.writeString(apk, 0x1234, "first", false);
        assertStillAZip(apk);
        Map<Integer, ByteBuffer> blocks = blocks(apk);
        assertEquals("v2 signature", text(blocks.get(V2_ID)));
        assertEquals("first", text(blocks.get(0x1234)));

        // Replacing with a longer value, buffering the tail in a file.
        ApkSigningBlockEditor.writeString(apk, 0x1234, "a longer second value", true);
        assertStillAZip(apk);
        blocks = blocks(apk);
        // Exactly two pairs, so replacing an id swaps its value rather than adding a second pair
        // with the same id.
        assertEquals(2, blocks.size());
        assertEquals("a longer second value", text(blocks.get(0x1234)));
        // After the file-buffered replace, the temporary folder holds only the APK, so nothing was
        // left beside it.
        assertEquals(Arrays.asList(apk.getName()), Arrays.asList(folder.getRoot().list()));

        ApkSigningBlockEditor.removeBlock(apk, 0x1234, false);
        assertStillAZip(apk);
        blocks = blocks(apk);
        // The removed id is gone while the v2 pair is still readable, so removal touches only the
        // requested pair.
        assertFalse(blocks.containsKey(0x1234));
        assertEquals("v2 signature", text(blocks.get(V2_ID)));
    }

    @Test
    public void apkWithoutSigningBlockIsRefusedAndLeftAlone() throws Exception {
        File apk = folder.newFile("plain.apk");
        byte[] plain = apk(false);
        Files.write(apk.toPath(), plain);
        try {
            // A zip without a signing block has nowhere to put a pair, so the editor must throw
            // before reaching fail().
            ApkSigningBlockEditor.writeString(apk, 0x1234, "x", false);
            fail();
        } catch (ApkSignatureException expected) {
            // Identical bytes show that the refusal happens before anything is written.
            assertArrayEquals(plain, Files.readAllBytes(apk.toPath()));
        }
    }
}
