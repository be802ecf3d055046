/*
 * An unchecked exception that callers need not declare, built with or without a message.
 */
package com.sankuai.error;

public class SdkException extends RuntimeException {

    public SdkException() {
    }

    public SdkException(String message) {
        super(message);
    }
}
