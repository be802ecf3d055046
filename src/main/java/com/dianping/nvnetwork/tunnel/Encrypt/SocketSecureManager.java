/*
 * Holds the single key state used by every tunnel. requestingCell marks a key request in flight;
 * tid, b2 and b2Key hold the current key once its response has been handled. The calls go in the
 * order init, then handlerSecureProtocol with the key response, then encrypt, which returns false
 * until a key exists. Each new key runs the registered encrypt listeners. The key fields are
 * written together under the object's lock and read as a set in encrypt.
 */
package com.dianping.nvnetwork.tunnel.Encrypt;

import android.util.Base64;

import com.dianping.nvnetwork.tunnel.protocol.SecureProtocol;
import com.dianping.nvnetwork.tunnel.tool.SecureTools;
import com.dianping.nvnetwork.util.Logger;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The process's tunnel key. init sends the server an RSA public key over a registered tunnel
 * (KEY_REQUEST); the server answers (KEY_RESPONSE) with an AES key encrypted with it, the key's id
 * "t" and its index "b". Frames are then AES/CBC encrypted, the IV ahead of the data. A key error
 * from the server drops the key and asks for a new one.
 */
public class SocketSecureManager {

    private static final SocketSecureManager INSTANCE = new SocketSecureManager();

    /**
     * Copy-on-write lists allow init and the listener loop to iterate while other threads add
     * cells or listeners.
     */
    private final List<SocketSecureCell> cells = new CopyOnWriteArrayList<SocketSecureCell>();
    private final List<Runnable> encryptListeners = new CopyOnWriteArrayList<Runnable>();
    /**
     * The RSA pair is made once and reused for later key requests, including those sent after a
     * key error.
     */
    private KeyPair keyPair;
    /**
     * Non-null while a key request is out; it blocks a second request until the response arrives,
     * a key error comes in, or that cell is removed.
     */
    private SocketSecureCell requestingCell;
    private volatile String tid;
    private volatile String b2;
    /**
     * The AES key in Base64; a non-null value is what isEncrypted checks.
     */
    private volatile String b2Key;

    /** One key for the process, shared by the tunnel manager and its tunnels. */
    public static SocketSecureManager newInstance() {
        // Returns the shared instance rather than a new one.
        return INSTANCE;
    }

    public boolean isEncrypted() {
        return b2Key != null;
    }

    public void addSocketSecureHandler(SocketSecureCell cell) {
        cells.add(cell);
    }

    public synchronized void removeSocketSecureHandler(SocketSecureCell cell) {
        cells.remove(cell);
        // Removing the cell that carries the pending request clears it, so the next init can ask
        // over another cell.
        if (requestingCell == cell) {
            requestingCell = null;
        }
    }

    public void addEncryptListener(Runnable listener) {
        encryptListeners.add(listener);
    }

    /** Asks for a key over the first registered tunnel, unless one is there or already asked for. */
    public synchronized void init() {
        // Does nothing while a key exists or a request is pending.
        if (isEncrypted() || requestingCell != null) {
            return;
        }
        try {
            if (keyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // A 2048-bit RSA key, generated on the calling thread and only on the first
                // successful init.
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
            }
            SecureProtocolData data = new SecureProtocolData();
            data.flag = SecureProtocol.DataPacketType.KEY_REQUEST.getType();
            // The public key's encoded bytes are sent in Base64 under "k".
            data.securePayload = new JSONObject().put("k", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP)).toString();
            for (SocketSecureCell cell : cells) {
                // Cells are tried in registration order, and the first one that accepts the write
                // becomes requestingCell. If none accepts, nothing is pending and a later init
                // tries again.
                if (cell.writeSecure(data)) {
                    requestingCell = cell;
                    return;
                }
            }
        } catch (Exception e) {
            Logger.d("key request failed: " + e.getMessage());
        }
    }

    public void handlerSecureProtocol(SocketSecureCell cell, SecureProtocolData data) {
        // Responses are told apart by encryptFlag, not by flag.
        if (data.encryptFlag == SecureProtocol.DataPacketType.KEY_RESPONSE.getType()) {
            try {
                // The decoded JSON carries "k" (the AES key, RSA-encrypted and then
                // Base64-encoded), "t" and "b".
                JSONObject key = new JSONObject(SecureTools.parseData(data.array).secureLoad);
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                synchronized (this) {
                    rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                    // The decrypted key bytes are stored in Base64, the form that encryptData and
                    // decryptData decode.
                    b2Key = Base64.encodeToString(rsa.doFinal(Base64.decode(key.getString("k"), Base64.NO_WRAP)), Base64.NO_WRAP);
                    tid = key.getString("t");
                    b2 = key.getString("b");
                    requestingCell = null;
                }
                // Listeners run outside the lock, on the thread that handled the response.
                for (Runnable listener : encryptListeners) {
                    listener.run();
                }
            } catch (Exception e) {
                Logger.d("bad key response: " + e.getMessage());
            }
        } else if (SecureProtocol.DataPacketType.isSecureException(data.encryptFlag)) {
            // A key error clears the key and any pending request, then init asks again over the
            // first cell that accepts.
            synchronized (this) {
                b2Key = null;
                tid = null;
                b2 = null;
                requestingCell = null;
            }
            init();
        }
    }

    public String getB2keyByB2(String t, String b) {
        String key = b2Key;
        // A key is returned only when both t and b match the current key; any other pair gives
        // null. t and b must not be null.
        return key != null && t.equals(tid) && b.equals(b2) ? key : null;
    }

    /** Encrypts with the current key and names it in the clear header; false without a key. */
    public boolean encrypt(byte[] packed, JSONObject clear, SecureProtocolData data) throws Exception {
        String key;
        String t;
        String b;
        // The three fields are copied under the lock, so the key, t and b all belong to the same
        // key even if a key error clears them meanwhile.
        synchronized (this) {
            key = b2Key;
            t = tid;
            b = b2;
        }
        if (key == null) {
            return false;
        }
        data.array = encryptData(packed, key);
        // t and b go into the clear header to name the key; packed itself is sent only in
        // encrypted form.
        clear.put("t", t).put("b", b);
        return true;
    }

    public byte[] encryptData(byte[] data, String key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        // A fresh random 16-byte IV is made for each call.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        // The output is the IV followed by the ciphertext: for example, 20 bytes of data pad to
        // 32, giving 48 bytes in all.
        byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
        System.arraycopy(encrypted, 0, out, 16, encrypted.length);
        return out;
    }

    public byte[] decryptData(byte[] data, String key) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        try {
            // The first 16 bytes are the IV; a bad IV is rethrown as InvalidKeyException to fit
            // the declared throws.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"),
                    new IvParameterSpec(Arrays.copyOf(data, 16)));
        } catch (java.security.InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e);
        }
        // Decrypts everything after the 16-byte IV.
        return cipher.doFinal(data, 16, data.length - 16);
    }
}
