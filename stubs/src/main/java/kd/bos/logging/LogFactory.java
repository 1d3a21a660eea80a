// Stand-in of the host platform's log factory: logs go to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return (level, msg) -> System.err.println(level + " " + type.getSimpleName() + ": " + msg);
    }
}
