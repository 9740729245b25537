/*
 * A Spring Boot web application that loads the monitor library's configuration and request filter
 * and offers two POST endpoints. Each endpoint hands a KPI to the injected KpiSendService and
 * answers with the text of what it handed over. Requests to the endpoints also pass through the
 * filter that the servlet component scan registers.
 */
package com.example.orders;

import cn.com.pg.paas.monitor.spring.api.filter.ApiRequestFilter;
import cn.com.pg.paas.monitor.spring.common.ChannelEnum;
import cn.com.pg.paas.monitor.spring.common.MetricTaskEnum;
import cn.com.pg.paas.monitor.spring.common.config.MonitorConfiguration;
import cn.com.pg.paas.monitor.spring.eventhub.kpi.KpiSendService;
import cn.com.pg.paas.monitor.spring.model.OrderMetric;
import cn.com.pg.paas.monitor.spring.model.TaskStatus;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A web application that takes the monitor library in: every request is recorded on the API hub,
 * and the two POST endpoints send KPI metrics on the KPI hub.
 */
@SpringBootApplication
@Import(MonitorConfiguration.class)
@ServletComponentScan(basePackageClasses = ApiRequestFilter.class)
@RestController
public class OrdersApplication {
    private final KpiSendService kpiSendService;

    /**
     * The monitor configuration supplies the only KpiSendService, and the constructor receives it.
     * Because this is the sole constructor, Spring injects the service without an annotation.
     */
    public OrdersApplication(KpiSendService kpiSendService) {
        this.kpiSendService = kpiSendService;
    }

    public static void main(String[] args) {
        SpringApplication.run(OrdersApplication.class, args);
    }

    /**
     * The parameters come from the query string or a form body. Only channel and error may be left
     * out.
     */
    @PostMapping("/orders/kpi")
    public String orderKpi(@RequestParam String service, @RequestParam(required = false) String channel,
            @RequestParam String tenant, @RequestParam String task, @RequestParam(required = false) String error,
            @RequestParam String orderId, @RequestParam String channelOrderId,
            @RequestParam String dimension, @RequestParam String value) {
        // A missing channel becomes WX_MINI through ChannelEnum.fromStr, as ChannelEnumTest shows.
        // The task must be the exact name of a MetricTaskEnum constant, or valueOf throws
        // IllegalArgumentException. Leaving out error gives a successful task status.
        OrderMetric metric = OrderMetric.builder()
                .serviceInfo(service, ChannelEnum.fromStr(channel), tenant)
                .task(MetricTaskEnum.valueOf(task), error == null ? TaskStatus.success() : TaskStatus.error(error))
                .orderId(orderId)
                .channelOrderId(channelOrderId)
                .addDimension(dimension, value)
                .build();
        // When the service name is blank, sendKpi throws IllegalArgumentException and no event is
        // sent, as MonitorJobsTest checks.
        kpiSendService.sendKpi(metric);
        // The reply is the metric's toString, so it echoes what was built and not what reached the
        // hub.
        return metric + "\n";
    }

    @PostMapping("/kpi")
    public String kpi(@RequestBody Map<String, Object> payload) {
        // A map is sent as JSON, and MonitorJobsTest shows its app_name replaced by the configured
        // application name. Nothing is sent when the KPI hub is disabled.
        kpiSendService.sendKpi(payload);
        return payload + "\n";
    }
}
