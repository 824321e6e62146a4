/*
 * Checked exception that carries only a message.
 */
package com.solravex.tesalocklibrary;

class TesaLockException extends Exception {
    TesaLockException(String message) {
        super(message);
    }
}
