/*
 * Stores the channel and extra info in an APK by building one JSON object and passing its text to
 * ApkSigningBlockEditor under CHANNEL_BLOCK_ID; isConcise is passed through unchanged.
 */
package com.meituan.android.apksig;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * 把渠道与附加信息写入 APK Signing Block：id 为 {@link #CHANNEL_BLOCK_ID} 的块，内容为 UTF-8 的 JSON 对象，
 * "channel" 为渠道，其余键为附加信息
 */
public final class ApkChannelWriter {

    public static final int CHANNEL_BLOCK_ID = 0x43484e4c;

    public static void write(File apkFile, String channel, Map<String, String> extraInfo, boolean isConcise)
            throws ApkSignatureException, IOException {
        JSONObject json = extraInfo == null ? new JSONObject() : new JSONObject(extraInfo);
        try {
            // "channel" is put after the extras, so an extra key named "channel" is replaced by
            // the channel argument.
            json.put("channel", channel);
        } catch (org.json.JSONException e) {
            // The JSON error is rethrown as IOException so callers handle only the two declared
            // exceptions.
            throw new IOException(e);
        }
        ApkSigningBlockEditor.writeString(apkFile, CHANNEL_BLOCK_ID, json.toString(), isConcise);
    }
}
