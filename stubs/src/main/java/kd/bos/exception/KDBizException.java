package kd.bos.exception;

/** Stand-in: a business error; thrown by a plug-in it fails the operation with its message. */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
