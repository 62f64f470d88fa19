package kd.bos.exception;

/** Stand-in: the platform's base exception. */
public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause) {
        super(cause);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
