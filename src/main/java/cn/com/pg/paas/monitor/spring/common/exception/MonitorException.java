package cn.com.pg.paas.monitor.spring.common.exception;

/**
 * Thrown when the paas.monitor settings are missing or invalid, and reported when an event does
 * not fit in a batch of its own.
 */
public class MonitorException extends RuntimeException {

    public MonitorException(String message) {
        super(message);
    }
}
