package cn.com.pg.paas.monitor.spring.common.exception;

/**
 * Thrown when the paas.monitor settings are missing or invalid.
 */
public class MonitorException extends RuntimeException {

    public MonitorException(String message) {
        super(message);
    }
}
