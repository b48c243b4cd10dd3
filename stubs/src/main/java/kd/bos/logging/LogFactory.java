// Stand-in for the host platform: loggers that write to the console.
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String format, Object... args) {
                String text = format == null ? "null" : format;
                for (Object arg : args) {
                    text = text.contains("{}") ? text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg))) : text;
                }
                System.err.println(level + " [" + name + "] " + text);
                // A Throwable shows only its toString here, without the stack trace a platform
                // logger prints.
                Arrays.stream(args).filter(a -> a instanceof Throwable).forEach(a -> System.err.println("  " + a));
            }

            public void info(String msg) {
                write("INFO", msg);
            }

            public void info(String format, Object... args) {
                write("INFO", format, args);
            }

            public void warn(String format, Object... args) {
                write("WARN", format, args);
            }

            public void error(String msg, Throwable e) {
                write("ERROR", msg, e);
            }

            public void error(String format, Object... args) {
                write("ERROR", format, args);
            }

            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), e);
            }
        };
    }
}
