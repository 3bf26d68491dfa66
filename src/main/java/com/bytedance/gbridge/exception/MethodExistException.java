/*
 * Unchecked, so callers of registerModule need not declare it; it only carries the message it is
 * given.
 */
package com.bytedance.gbridge.exception;

/**
 * Thrown by registerModule when a call name is already registered.
 */
public class MethodExistException extends RuntimeException {
    public MethodExistException(String message) {
        super(message);
    }
}
