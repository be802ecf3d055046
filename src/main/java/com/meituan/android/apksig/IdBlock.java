package com.meituan.android.apksig;

import java.nio.ByteBuffer;

/**
 * APK Signing Block 中的一个 id-value 对
 */
final class IdBlock {
    final int id;
    final ByteBuffer value;

    IdBlock(int id, ByteBuffer value) {
        this.id = id;
        // The buffer is kept, not copied. Its remaining bytes form the value.
        this.value = value;
    }
}
