// Stand-in of the host platform's log.
package kd.bos.logging;

public interface Log {
    void print(String level, String msg);

    default void info(String msg) {
        print("INFO", msg);
    }

    default void warn(String msg) {
        print("WARN", msg);
    }

    /**
     * The throwable is appended only as its toString, so no stack trace is logged, unlike the
     * platform's log.
     */
    default void warn(String msg, Throwable e) {
        print("WARN", msg + " " + e);
    }

    default void error(String msg) {
        print("ERROR", msg);
    }

    default void error(String msg, Throwable e) {
        print("ERROR", msg + " " + e);
    }

    default void error(String msg, Object arg) {
        print("ERROR", msg + " " + arg);
    }
}
