/*
 * Checked exception for failed decoding or cryptography, carrying a message and its cause.
 */
package com.miterio.core.error;

public class CryptoException extends Exception {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
