/* Stand-in for the host platform (kd.bos): a log that writes to java.util.logging. */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(Throwable t);

    void error(String message, Throwable t);
}
