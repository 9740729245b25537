/*
 * Sends KPI events to the client bean qualified as kpiEventHubClient, which may be absent. There
 * are two entry points: a map stamped with the application name from MonitorProperties, or an
 * OrderMetric checked by checkParam. The base class turns either one into a JSON event. When the
 * client is missing, both entry points log a warning instead of sending.
 */
package cn.com.pg.paas.monitor.spring.eventhub.kpi;

import cn.com.pg.paas.monitor.spring.common.properties.MonitorProperties;
import cn.com.pg.paas.monitor.spring.eventhub.AbstractEventHubSendService;
import cn.com.pg.paas.monitor.spring.model.OrderMetric;
import cn.com.pg.paas.monitor.spring.model.ServiceInfo;
import cn.com.pg.paas.monitor.spring.model.TaskInfo;

import com.azure.messaging.eventhubs.EventHubProducerAsyncClient;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
@Slf4j
public class KpiSendService extends AbstractEventHubSendService {
    @Autowired(required = false)
    @Qualifier("kpiEventHubClient")
    EventHubProducerAsyncClient kpiEventHubClient;

    /**
     * Required, unlike the clients, so this service needs a MonitorProperties bean even when KPI
     * sending is off.
     */
    @Autowired
    MonitorProperties monitorProperties;

    public void sendKpi(Map<String, Object> payloadMap) {
        if (kpiEventHubClient != null) {
            // Changes the caller's map and overwrites any existing "app_name" entry. An
            // unmodifiable map, such as one from Map.of, makes put throw
            // UnsupportedOperationException.
            payloadMap.put("app_name", monitorProperties.getApplicationName());
            super.send(payloadMap);
        } else {
            log.warn("paas monitor send kpi is disabled");
        }
    }

    public void sendKpi(OrderMetric orderMetric) {
        // Runs before the client check, so an invalid metric throws IllegalArgumentException even
        // when KPI sending is disabled. A null orderMetric throws NullPointerException inside
        // checkParam.
        checkParam(orderMetric);
        if (kpiEventHubClient != null) {
            // Unlike the map variant, no app_name is added here.
            super.send(orderMetric);
        } else {
            log.warn("paas monitor send kpi is disabled");
        }
    }

    /**
     * Each Assert throws IllegalArgumentException with its message at the first failed check. The
     * service name must contain a non-whitespace character, but the other fields only need to be
     * non-null, so an empty channel name passes.
     */
    private void checkParam(OrderMetric orderMetric) {
        ServiceInfo serviceInfo = orderMetric.getServiceInfo();
        Assert.notNull(serviceInfo, "order metric service info is required");
        Assert.hasText(serviceInfo.getServiceName(), "order metric service name is required");
        Assert.notNull(serviceInfo.getChannelName(), "order metric channel name is required");
        Assert.notNull(serviceInfo.getTenantCode(), "order metric tenant code is required");

        TaskInfo taskInfo = orderMetric.getTaskInfo();
        Assert.notNull(taskInfo, "order metric task  info is required");
        Assert.notNull(taskInfo.getTaskId(), "order metric task id info is required");
        Assert.notNull(taskInfo.getTaskName(), "order metric task name info is required");
        Assert.notNull(taskInfo.getTaskOrder(), "order metric task order info is required");
        Assert.notNull(taskInfo.getSuccess(), "order metric task status result is required");
    }

    @Override
    protected EventHubProducerAsyncClient getEventHubClient() {
        return kpiEventHubClient;
    }
}
