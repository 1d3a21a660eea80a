// Stand-in of the host platform's log factory: logs go to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg) {
                System.err.println("INFO " + name + ": " + msg);
            }

            @Override
            public void warn(String msg) {
                System.err.println("WARN " + name + ": " + msg);
            }

            @Override
            public void warn(String msg, Throwable e) {
                System.err.println("WARN " + name + ": " + msg + " " + e);
            }

            @Override
            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            @Override
            public void error(String msg, Throwable e) {
                System.err.println("ERROR " + name + ": " + msg + " " + e);
            }

            @Override
            public void error(String msg, Object arg) {
                System.err.println("ERROR " + name + ": " + msg + " " + arg);
            }
        };
    }
}
