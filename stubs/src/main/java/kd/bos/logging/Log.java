package kd.bos.logging;

/** Stand-in: the platform's log. */
public interface Log {
    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);
}
