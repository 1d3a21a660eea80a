// Stand-in of the host platform's log.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void warn(String msg);

    void warn(String msg, Throwable e);

    void error(String msg);

    void error(String msg, Throwable e);

    void error(String msg, Object arg);
}
