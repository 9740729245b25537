package cn.com.pg.paas.monitor.spring.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where the application runs; ApiRequestFilter fills it once at start-up.
 */
@Data
@NoArgsConstructor
public class ServerInfo {
    private String podName;

    private String platform;

    private String ipAddress;
}
