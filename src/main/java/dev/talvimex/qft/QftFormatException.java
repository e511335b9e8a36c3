package dev.talvimex.qft;

/**
 * Exception thrown when a .qft file is malformed or corrupted.
 */
public class QftFormatException extends Exception {
    
    /**
     * fromBytes throws this for bad magic, size or qubit count.
     */
    public QftFormatException(String message) {
        super(message);
    }

    public QftFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
