package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in: logs through java.util.logging. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger l = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message) {
                l.info(message);
            }

            public void warn(String message) {
                l.warning(message);
            }

            public void error(String message) {
                l.severe(message);
            }

            public void error(String message, Throwable t) {
                l.log(Level.SEVERE, message, t);
            }

            public void error(Throwable t) {
                l.log(Level.SEVERE, String.valueOf(t), t);
            }
        };
    }
}
