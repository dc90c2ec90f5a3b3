// Stand-in for the host platform's log factory: writes through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                // This stub writes info messages at FINE rather than INFO, so java.util.logging,
                // which passes only INFO and above by default, hides them unless the logger's
                // level is lowered.
                write(Level.FINE, message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write(Level.WARNING, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write(Level.SEVERE, message, args);
            }

            @Override
            public void error(Throwable thrown) {
                logger.log(Level.SEVERE, String.valueOf(thrown), thrown);
            }

            private void write(Level level, String message, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
                String text = String.valueOf(message);
                for (Object arg : args) {
                    if (arg != thrown && text.contains("{}")) {
                        text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                }
                logger.log(level, text, thrown);
            }
        };
    }
}
