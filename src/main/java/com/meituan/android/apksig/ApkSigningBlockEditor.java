package com.meituan.android.apksig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Apk Signature Editor for Signacure Scheme V2.
 * It can write, update or remove blocks with a specified id to APK Signing Block.
 * @see SigningBlockReader
 */
public final class ApkSigningBlockEditor {
    
    /**
     * Update or add a string to body of the block with the specified id, then update APK Signing Block of an APK file with this block 
     * @see ApkSigningBlockEditor#writeBuffer
     */
    public static final void writeString(File apkFile, int id, String content, boolean isConcise)  throws ApkSignatureException, IOException { 
        // The whole string is encoded as UTF-8 and becomes the block body; an empty string gives
        // an empty body.
        byte[] bytes = content.getBytes("UTF-8");
        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes, 0, bytes.length);
        // flip sets position 0 and limit to the byte count, so writeBuffer reads the full content.
        buffer.flip();
        writeBuffer(apkFile, id, buffer, isConcise);
    }
    
    /**
     * Update or add a buffer to body of the block with the specified id, then update APK Signing Block of an APK file with this block 
     *
     *@param apkFile The APK File.
     *@param id The block id that will be updated or added.
     *@param buffer The block buffer that will be appended to block body.
     *@param isConcise Whether the data following the APK Signing Block is buffered in a temporary file instead of memory while rewriting
     *@throws ApkSignatureException if fail to find APK Signing Block or fail to get e Central Directory from ApkFile,
     *@throws IOException if there are any I/O expcetion thrown while writting bytes to Apk File
     */
    public static final void writeBuffer(File apkFile, int id, ByteBuffer buffer, boolean isConcise)  throws ApkSignatureException, IOException {
        // Wraps the single id in a map so it goes through the batch path; the buffer replaces any
        // existing block with that id.
        Map<Integer, ByteBuffer> blocks = new HashMap<Integer, ByteBuffer>();
        blocks.put(id, buffer);
        writeBuffers(apkFile, blocks, isConcise);
    }

    /**
     * Update or add a batch of block then update APK Signing Block of an APK file with these blocks 
     * 
     *@see {@link #writeBuffer}
     */
    public static final void writeBuffers(File apkFile, final Map<Integer, ByteBuffer> buffers, boolean isConcise) 
        throws ApkSignatureException, IOException {
        // Existing blocks with the same ids are overwritten; a null or empty map rewrites the
        // signing block with its current blocks.
        rewriteBlocks(apkFile, new BlockTransform() {
            public BlockSet transform(Map<Integer, ByteBuffer> blocks) {
                if (buffers != null && !buffers.isEmpty()) {
                    blocks.putAll(buffers);
                }
                BlockSet blockSet = new BlockSet();
                for (Map.Entry<Integer, ByteBuffer> entry : blocks.entrySet()) {
                    blockSet.addBlock(new IdBlock(entry.getKey(), entry.getValue()));
                }
                return blockSet;
            }
        }, isConcise);
    }
    
    /**
     * remove a specoified block from  APK Signing Block then update APK Signing Block of an APK file with these blocks 
     * 
     *@param apkFile The APK file the signing block of which will be updated 
     *@param isConcise Whether the data following the APK Signing Block is buffered in a temporary file instead of memory while rewriting
     * @see {@link #writeBuffer}
     */
    public static final void removeBlock(File apkFile, final int id, boolean isConcise) 
            throws ApkSignatureException, IOException {
        rewriteBlocks(apkFile, new BlockTransform() {
            public BlockSet transform(Map<Integer, ByteBuffer> blocks) {
                BlockSet blockSet = new BlockSet();
                for (Map.Entry<Integer, ByteBuffer> entry : blocks.entrySet()) {
                    // Integer is unboxed here, so ids match by value. An id that is not present
                    // still causes the file to be rewritten unchanged.
                    if (entry.getKey() != id) {
                        blockSet.addBlock(new IdBlock(entry.getKey(), entry.getValue()));
                    }
                }
                return blockSet;
            }
        }, isConcise);
    }

    /**
     * Receives the parsed id-to-body map and returns the complete set to write; any block left out
     * is dropped from the file.
     */
    interface BlockTransform {
        BlockSet transform(Map<Integer, ByteBuffer> blocks);
    }

    /**
     * Add or write some blocks from APK Signing Block body, then update APK Signing Block of specified APK File
     *
     *@param apkFile APK file where APK Signing Block will be added or updated
     *@param transform with which we can modify block set 
     *@param isConcise whether the data following the APK Signing Block is buffered in a temporary file instead of memory while rewriting
     *@throws ApkSignatureException if fail to find APK Signing Block or fail to get e Central Directory from ApkFile,
     *@throws IOException if there are any I/O expcetion thrown while writting bytes to Apk File
     *@hide
     */
    static final void rewriteBlocks(File apkFile, BlockTransform transform, boolean isConcise) throws ApkSignatureException, IOException {
        //XXX APK file could be Read Only? 
        RandomAccessFile raf = null;
        FileChannel channel = null;
        try {
            // Opened read-write because the signing block, central directory and end record are
            // rewritten in place.
            raf = new RandomAccessFile(apkFile, "rw");
            channel = raf.getChannel();
            // 1. Locate the ZIP comment length and the Central Directory Offset (CD)
            long commentLength = SigningBlockReader.findCommentLength(channel);
            long centralDirOffset = SigningBlockReader.findCentralDirOffset(channel, commentLength);
            // 2. Locate APK signing block, which ends where the CD starts
            Pair<ByteBuffer, Long> result = SigningBlockReader.findSigningBlock(channel, centralDirOffset);
            ByteBuffer signingBlock = result.getFirst();
            long signingBlockStartOffset = result.getSecond().longValue();
            //3. Map<Id, Block>
            Map<Integer, ByteBuffer> blocks = SigningBlockReader.parseBlocks(signingBlock);
            //4. Find the APK Signature Scheme v2 block, must exist
            ByteBuffer sigBlockV2 = blocks.get(1896449818);
            // Checked before the transform runs, so an APK without this block is never modified;
            // this case surfaces as IOException.
            if (sigBlockV2 == null) {
                throw new IOException("No APK Signature Scheme v2 block in APK Signing Block");
            }
            //5. Update
            BlockSet blockSet = transform.transform(blocks);
            //6. Rewrite blocks to APK signing Block
            if (signingBlockStartOffset == 0 || centralDirOffset == 0) {
                // no signing block
                return;
            }
            //Temp buffer,file or unchanged bufer
            byte[] tailBuffer = null;
            File tailBufferFile = null;
            // The tail saved from here is the central directory plus the end record, everything
            // after the signing block.
            raf.seek(centralDirOffset);
            //Write the remainig buffer when rewriting 
            if (isConcise) {
                //Temp file,can be deleted once rewriting is finished
                tailBufferFile = new File(apkFile.getParent(), UUID.randomUUID().toString());
                //Writing unchanged part to temp file
                FileOutputStream tempFileOutputStream = null;
                // The tail is copied in 1 KB chunks to a file beside the APK, or in the working
                // directory when the path has no parent.
                try {
                    tempFileOutputStream = new FileOutputStream(tailBufferFile);
                    byte[] buf = new byte[1024];
                    int read = 0;
                    while((read = raf.read(buf)) > 0) {
                        tempFileOutputStream.write(buf, 0, read);
                    }
                } finally {
                    if(tempFileOutputStream != null) {
                        tempFileOutputStream.close();
                    } 
                }
            } else {
                // Holds the whole tail in memory, so its length must fit in an int.
                tailBuffer = new byte[(int)(channel.size() - centralDirOffset)]; 
                raf.read(tailBuffer);
            }
            // The channel shares its position with raf, so this moves raf's file pointer to where
            // the old signing block began and the new blocks overwrite it.
            channel.position(signingBlockStartOffset);
            //Write Updated Blocks
            long blockSetSize = blockSet.writeTo(raf);
            // The saved tail is written directly after the new blocks, shifting the central
            // directory by the size difference.
            if (isConcise) {
                FileInputStream tempFileInputStream = null;
                try {
                    tempFileInputStream = new FileInputStream(tailBufferFile);
                    int read = 0;
                    byte[] buf = new byte[1024];
                    while((read = tempFileInputStream.read(buf)) > 0) {
                        //Restore remaining buffer from file
                        raf.write(buf, 0, read);
                    }
                } finally {
                    if(tempFileInputStream!=null) {
                        tempFileInputStream.close();
                    }
                    //Delete temp file
                    tailBufferFile.delete();
                }
            } else {
                raf.write(tailBuffer);
            }
            // Truncates leftover bytes when the new signing block is shorter than the old one;
            // when it is longer, the writes have already grown the file.
            raf.setLength(raf.getFilePointer());
            //7. Update the CD offset in the End of Central Directory record
            //the new CD starts right after the rewritten signing block (block set size + 8)
            long blockSize = (centralDirOffset  + blockSetSize + 8 - (centralDirOffset - signingBlockStartOffset));
            // The end record is 22 bytes plus the comment, and its 4-byte CD offset field starts
            // at byte 16, so the field lies 6 bytes before the comment. The size is read after
            // truncation.
            raf.seek((channel.size() - commentLength - 6));
            ByteBuffer newCDStartOffset = ByteBuffer.allocate(4);
            newCDStartOffset.order(ByteOrder.LITTLE_ENDIAN);
            // Written as a little-endian 32-bit value, the width of the ZIP field.
            newCDStartOffset.putInt((int)blockSize);
            newCDStartOffset.flip();
            raf.write(newCDStartOffset.array());
        } finally {
            // The channel is closed before its RandomAccessFile; both are closed even when a step
            // throws.
            if(channel != null) {
                channel.close();
            } 
            if(raf != null) {
                raf.close();
            }
        }
    }
}
