/*
 * Reads the monitor settings from a Spring Environment into an application name and two event hub
 * configs, api and kpi, each with an enabled flag and a connection string. All reading and
 * checking happens once, in the constructor. It throws MonitorException at the first required
 * value that is missing, so a built instance has a non-blank application name and a non-blank
 * connection string for each enabled hub. The Lombok-generated setters can change these values
 * later, and they do not check them again.
 */
package cn.com.pg.paas.monitor.spring.common.properties;

import cn.com.pg.paas.monitor.spring.common.exception.MonitorException;

import lombok.Data;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

@Data
@ToString
public class MonitorProperties {
    private static final String CONFIG_APPLICATION_NAME = "paas.monitor.application.name";

    private static final String CONFIG_EVENTHUB_API_ENABLED = "paas.monitor.eventhub.api.enabled";
    private static final boolean CONFIG_EVENTHUB_API_ENABLED_DEFAULT_VALUE = false;
    private static final String CONFIG_EVENTHUB_API_CONNECTION_STRING = "paas.monitor.eventhub.api.connectionString";

    private static final String CONFIG_EVENTHUB_KPI_ENABLED = "paas.monitor.eventhub.kpi.enabled";
    private static final boolean CONFIG_EVENTHUB_KPI_ENABLED_DEFAULT_VALUE = false;
    private static final String CONFIG_EVENTHUB_KPI_CONNECTION_STRING = "paas.monitor.eventhub.kpi.connectionString";

    /**
     * Appended to a property key to build the error message, for example
     * "paas.monitor.application.name can not be empty ".
     */
    private static final String CONFIG_NOT_EMPTY_DOC = " can not be empty ";

    private Environment environment;

    private String applicationName;

    /**
     * Created up front so that the constructor can call getApi() and getKpi() without a null
     * check. A disabled hub keeps a null connection string.
     */
    private EventHubConfigProperties api = new EventHubConfigProperties();
    private EventHubConfigProperties kpi = new EventHubConfigProperties();

    @Data
    @ToString
    public static class EventHubConfigProperties {
        private boolean enabled = false;
        private String connectionString;
    }

    /**
     * Reads the monitor settings from the environment; a connection string is
     * required for every event hub that is enabled.
     */
    public MonitorProperties(Environment environment) {
        this.environment = environment;
        final String appName = this.environment.getProperty(CONFIG_APPLICATION_NAME);
        // isBlank rejects an absent key (null), an empty value and a value that is only
        // whitespace.
        if (StringUtils.isBlank(appName)) {
            throw new MonitorException(CONFIG_APPLICATION_NAME + CONFIG_NOT_EMPTY_DOC);
        }
        this.applicationName = appName;

        // An absent flag counts as false, as in the Enable*Condition classes, so a hub needs a
        // connection string only when it is explicitly enabled.
        boolean isApiEnabled = this.environment.getProperty(CONFIG_EVENTHUB_API_ENABLED, Boolean.class, CONFIG_EVENTHUB_API_ENABLED_DEFAULT_VALUE);
        // The flag is stored before the connection string is checked. If the check then fails, the
        // constructor throws and no instance is returned.
        this.getApi().setEnabled(isApiEnabled);
        if (isApiEnabled) {
            final String apiConnectionString = this.environment.getProperty(CONFIG_EVENTHUB_API_CONNECTION_STRING);
            if (StringUtils.isBlank(apiConnectionString)) {
                throw new MonitorException(CONFIG_EVENTHUB_API_CONNECTION_STRING + CONFIG_NOT_EMPTY_DOC);
            }
            this.getApi().setConnectionString(apiConnectionString);
        }

        // The kpi hub is checked after the api hub, so when both are misconfigured, only the api
        // key is named in the exception.
        boolean isKpiEnabled = this.environment.getProperty(CONFIG_EVENTHUB_KPI_ENABLED, Boolean.class, CONFIG_EVENTHUB_KPI_ENABLED_DEFAULT_VALUE);
        this.getKpi().setEnabled(isKpiEnabled);
        if (isKpiEnabled) {
            final String kpiConnectionString = this.environment.getProperty(CONFIG_EVENTHUB_KPI_CONNECTION_STRING);
            if (StringUtils.isBlank(kpiConnectionString)) {
                throw new MonitorException(CONFIG_EVENTHUB_KPI_CONNECTION_STRING + CONFIG_NOT_EMPTY_DOC);
            }
            this.getKpi().setConnectionString(kpiConnectionString);
        }
    }
}
