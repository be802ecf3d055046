package com.meituan.android.apksig;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 组成 APK Signing Block 的 id-value 对，按加入顺序写出：
 * size(8) + 多个 [pair length(8) + id(4) + value] + size(8) + magic(16)，size 不含开头的 8 字节
 */
final class BlockSet {
    private final List<IdBlock> blocks = new ArrayList<>();

    void addBlock(IdBlock block) {
        blocks.add(block);
    }

    /**
     * 在文件当前位置写出整个 APK Signing Block
     *
     * @return 块的 size 字段，即写出的字节数减 8
     */
    long writeTo(RandomAccessFile raf) throws IOException {
        long pairsSize = 0;
        for (IdBlock block : blocks) {
            // Each pair takes its 8-byte length, 4-byte id and value.
            pairsSize += 8 + 4 + block.value.remaining();
        }
        // size covers the pairs, the trailing size and the magic, but not the leading size. One
        // 10-byte value gives 22 + 8 + 16 = 46, and 54 bytes are written.
        long size = pairsSize + 8 + SigningBlockReader.MAGIC.length;
        // The whole block is built in memory, so size + 8 must fit in an int.
        ByteBuffer out = ByteBuffer.allocate((int) (size + 8)).order(ByteOrder.LITTLE_ENDIAN);
        out.putLong(size);
        for (IdBlock block : blocks) {
            // duplicate leaves the stored buffer's position unchanged. The value is its bytes from
            // position to limit.
            ByteBuffer value = block.value.duplicate();
            out.putLong(4 + value.remaining());
            out.putInt(block.id);
            out.put(value);
        }
        out.putLong(size);
        out.put(SigningBlockReader.MAGIC);
        raf.write(out.array());
        return size;
    }
}
