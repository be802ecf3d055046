package com.meituan.android.apksig;

/**
 * An expcetion thrown when failing to apply Apk cert2 signature. 
 * @see ApkSigningBlockEditor
 */
public class ApkSignatureException extends Exception {

    private static final long serialVersionUID = 1L;
        
    /**
     * Only a message is carried; no underlying cause is attached.
     */
    public ApkSignatureException(String msg) {
        super(msg);
    }
}
