/*
 * Runs the monitor library inside a real Spring web context built from MonitorConfiguration, with
 * settings taken from a MockEnvironment. Every EventHubClientBuilder created during a test is
 * intercepted. Each producer client it builds remembers its connection string and hands out a
 * batch that records each added event body under that string in the sent map. The tests drive the
 * configuration, the request filter and KpiSendService, then parse the recorded bodies as JSON and
 * check their fields. Settings validation, conditional beans, API request metrics, order KPIs and
 * KPI maps are each covered.
 */
package cn.com.pg.paas.monitor.spring;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

import cn.com.pg.paas.monitor.spring.api.filter.ApiRequestFilter;
import cn.com.pg.paas.monitor.spring.common.ChannelEnum;
import cn.com.pg.paas.monitor.spring.common.MetricTaskEnum;
import cn.com.pg.paas.monitor.spring.common.config.MonitorConfiguration;
import cn.com.pg.paas.monitor.spring.common.exception.MonitorException;
import cn.com.pg.paas.monitor.spring.eventhub.api.ApiSendService;
import cn.com.pg.paas.monitor.spring.eventhub.kpi.KpiSendService;
import cn.com.pg.paas.monitor.spring.model.ApiMetricDTO;
import cn.com.pg.paas.monitor.spring.model.OrderMetric;
import cn.com.pg.paas.monitor.spring.model.TaskStatus;

import com.azure.messaging.eventhubs.EventData;
import com.azure.messaging.eventhubs.EventDataBatch;
import com.azure.messaging.eventhubs.EventHubClientBuilder;
import com.azure.messaging.eventhubs.EventHubProducerAsyncClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import reactor.core.publisher.Mono;

/**
 * Each job through MonitorConfiguration as a Spring web context joins it. Only the Azure producer
 * client and its batch are mocks; every event that reaches a batch is kept, as JSON, under the
 * connection string of the client that sent it.
 */
class MonitorJobsTest {
    /**
     * The two connection strings differ only in EntityPath, so they serve as separate keys in sent
     * and show which hub an event went to.
     */
    private static final String API_HUB = "Endpoint=sb://localhost;EntityPath=hub-api";
    private static final String KPI_HUB = "Endpoint=sb://localhost;EntityPath=hub-kpi";

    /**
     * Maps a connection string to the event bodies sent through it, in order. JUnit creates a new
     * instance for each test, so each test starts with this map empty.
     */
    private final Map<String, List<String>> sent = new HashMap<>();
    /**
     * The application context and every filter in a test share this one servlet context.
     */
    private final MockServletContext servletContext = new MockServletContext();
    private MockedConstruction<EventHubClientBuilder> builders;
    private AnnotationConfigWebApplicationContext context;

    @BeforeEach
    void mockProducerClients() {
        // Until builders is closed, each new EventHubClientBuilder on this thread is a mock
        // configured by this lambda.
        builders = mockConstruction(EventHubClientBuilder.class, (builder, construction) -> {
            // A one-element array lets the lambdas below write and read the connection string. It
            // holds the last value passed to this builder.
            String[] connectionString = new String[1];
            when(builder.connectionString(anyString())).thenAnswer(call -> {
                connectionString[0] = call.getArgument(0);
                return builder;
            });
            // The producer is created only at build time, so it keys its events by whatever
            // connection string was set before.
            when(builder.buildAsyncProducerClient()).thenAnswer(call -> producer(connectionString[0]));
        });
    }

    private EventHubProducerAsyncClient producer(String connectionString) {
        EventHubProducerAsyncClient client = mock(EventHubProducerAsyncClient.class);
        EventDataBatch batch = mock(EventDataBatch.class);
        // Every createBatch call returns the same batch mock.
        when(client.createBatch()).thenReturn(Mono.just(batch));
        // tryAdd answers with the result of List.add, which is always true, so every event fits in
        // the batch. Each body is recorded as a string under this client's connection string.
        when(batch.tryAdd(any())).thenAnswer(call -> sent.computeIfAbsent(connectionString, k -> new ArrayList<>())
                .add(call.<EventData>getArgument(0).getBodyAsString()));
        // The send completes at once without an error.
        when(client.send(batch)).thenReturn(Mono.empty());
        return client;
    }

    @AfterEach
    void close() {
        // The context is closed first. The interception is then closed so the next test can
        // register its own construction mock for the same class.
        if (context != null) {
            context.close();
        }
        builders.close();
    }

    private WebApplicationContext start(String... settings) {
        MockEnvironment environment = new MockEnvironment();
        for (String setting : settings) {
            String[] pair = setting.split("=", 2);
            environment.setProperty(pair[0], pair[1]);
        }
        // The context is stored before refresh so that close() still reaches it when refresh
        // throws.
        context = new AnnotationConfigWebApplicationContext();
        context.setEnvironment(environment);
        context.setServletContext(servletContext);
        context.register(MonitorConfiguration.class);
        context.refresh();
        // The attribute is set only after refresh, under the standard root-context key. A filter
        // that has only this servlet context can then find the running context.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
        return context;
    }

    /**
     * Both hubs are enabled, and the application name is order-app.
     */
    private WebApplicationContext startBothHubs() {
        return start("paas.monitor.application.name=order-app",
                "paas.monitor.eventhub.api.enabled=true", "paas.monitor.eventhub.api.connectionString=" + API_HUB,
                "paas.monitor.eventhub.kpi.enabled=true", "paas.monitor.eventhub.kpi.connectionString=" + KPI_HUB);
    }

    /**
     * Fails unless exactly one event went to the hub. If none went there at all, events is null
     * and size() throws NullPointerException.
     */
    private JsonObject onlyEvent(String hub) {
        List<String> events = sent.get(hub);
        assertEquals(1, events.size(), "events on " + hub);
        return JsonParser.parseString(events.get(0)).getAsJsonObject();
    }

    // settings

    @Test
    void missingSettingsFailWithMonitorException() {
        // Case one has a blank application name with both hubs off. Case two enables the KPI hub
        // without giving a connection string.
        for (String[] settings : new String[][] {
                {"paas.monitor.application.name= ", "paas.monitor.eventhub.api.enabled=false",
                        "paas.monitor.eventhub.kpi.enabled=false"},
                {"paas.monitor.application.name=order-app", "paas.monitor.eventhub.api.enabled=false",
                        "paas.monitor.eventhub.kpi.enabled=true"}}) {
            // Spring wraps the failure in its own bean creation exceptions, so the most specific
            // cause is checked.
            Exception failure = assertThrows(Exception.class, () -> start(settings));
            assertInstanceOf(MonitorException.class, NestedExceptionUtils.getMostSpecificCause(failure));
        }
    }

    @Test
    void hubClientsAndApiServiceExistOnlyWhenEnabled() {
        // Without any hub settings, no client bean exists.
        WebApplicationContext unset = start("paas.monitor.application.name=order-app");
        assertFalse(unset.containsBean("apiEventHubClient"));
        assertFalse(unset.containsBean("kpiEventHubClient"));
        // The context is closed here because start replaces the field, and close() would only
        // reach the last one.
        context.close();

        // "TRUE" in upper case still enables the hub.
        WebApplicationContext kpiOnly = start("paas.monitor.application.name=order-app",
                "paas.monitor.eventhub.api.enabled=false",
                "paas.monitor.eventhub.kpi.enabled=TRUE", "paas.monitor.eventhub.kpi.connectionString=" + KPI_HUB);
        assertFalse(kpiOnly.containsBean("apiEventHubClient"));
        assertFalse(kpiOnly.containsBean("paaMonitorApiSendService"));
        assertTrue(kpiOnly.containsBean("kpiEventHubClient"));
        context.close();

        WebApplicationContext both = startBothHubs();
        assertTrue(both.containsBean("apiEventHubClient"));
        assertTrue(both.containsBean("paaMonitorApiSendService"));
        assertTrue(both.containsBean("kpiEventHubClient"));
    }

    // API request metric

    private MockHttpServletResponse request(boolean[] passedOn) throws Exception {
        // The filter is created directly, outside Spring, and gets the context only through the
        // shared servlet context in init.
        ApiRequestFilter filter = new ApiRequestFilter();
        filter.init(new MockFilterConfig(servletContext));
        // The method is given in lower case; the test expects the metric to report it as "POST".
        MockHttpServletRequest request = new MockHttpServletRequest("post", "/orders");
        request.setQueryString("id=7");
        request.addHeader("User-Agent", "curl/8.0");
        request.addHeader("X-Forwarded-For", "10.0.0.1");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The chain lambda marks that the request was passed on and sets 201. Any status in the
        // metric therefore comes from further down the chain.
        filter.doFilter(request, response, (req, res) -> {
            passedOn[0] = true;
            ((HttpServletResponse) res).setStatus(201);
        });
        return response;
    }

    @Test
    void filterSendsOneApiMetricPerRequest() throws Exception {
        startBothHubs();
        boolean[] passedOn = {false};
        request(passedOn);

        assertTrue(passedOn[0]);
        // Exactly one event is on the API hub, which means one metric per request.
        JsonObject metric = onlyEvent(API_HUB);
        assertEquals("/orders", metric.get("api_name").getAsString());
        assertEquals("POST /orders", metric.get("api_name_with_method").getAsString());
        assertEquals("POST", metric.get("http_method").getAsString());
        assertEquals("id=7", metric.get("query_string").getAsString());
        assertEquals(201, metric.get("http_status_code").getAsInt());
        assertEquals("curl/8.0", metric.get("user_agent").getAsString());
        assertEquals("10.0.0.1", metric.get("xff").getAsString());
        // The app name comes from paas.monitor.application.name.
        assertEquals("order-app", metric.get("app_name").getAsString());
        // The filter sends nothing to the KPI hub.
        assertFalse(sent.containsKey(KPI_HUB));
    }

    @Test
    void filterWithoutApiServicePassesRequestOn() throws Exception {
        // Here the API hub is off and only the KPI hub is on.
        start("paas.monitor.application.name=order-app", "paas.monitor.eventhub.api.enabled=false",
                "paas.monitor.eventhub.kpi.enabled=true", "paas.monitor.eventhub.kpi.connectionString=" + KPI_HUB);
        boolean[] passedOn = {false};
        // Even with no API service, the request still reaches the chain and keeps its status.
        assertEquals(201, request(passedOn).getStatus());

        assertTrue(passedOn[0]);
        assertTrue(sent.isEmpty());
        // An ApiSendService built outside the context, with no client, accepts a metric without
        // throwing.
        assertDoesNotThrow(() -> new ApiSendService().sendApi(new ApiMetricDTO()));
    }

    // order KPI

    @Test
    void orderMetricIsSentOnKpiHub() {
        // The mixed-case "douyin" is resolved through fromStr and is expected to come out as
        // "DOUYIN".
        KpiSendService kpi = startBothHubs().getBean(KpiSendService.class);
        kpi.sendKpi(OrderMetric.builder()
                .serviceInfo("sc-fulfillment-toms", ChannelEnum.fromStr("douyin"), "T01")
                .task(MetricTaskEnum.TOMS_PUSH_ESTORE_ORDER, TaskStatus.error("timeout"))
                .orderId("O-1").channelOrderId("C-1").addDimension("shop", "flagship")
                .build());

        JsonObject metric = onlyEvent(KPI_HUB);
        JsonObject service = metric.getAsJsonObject("service_info");
        assertEquals("sc-fulfillment-toms", service.get("service_name").getAsString());
        assertEquals("DOUYIN", service.get("channel_name").getAsString());
        assertEquals("T01", service.get("tenant_code").getAsString());
        JsonObject task = metric.getAsJsonObject("task_info");
        assertEquals("TOMS_PUSH_ESTORE_ORDER", task.get("task_id").getAsString());
        assertEquals(MetricTaskEnum.TOMS_PUSH_ESTORE_ORDER.getName(), task.get("task_name").getAsString());
        // The expected value is 400 for this task.
        assertEquals(400, task.get("task_order").getAsInt());
        assertFalse(task.get("success").getAsBoolean());
        // An error status made from a message alone is expected to carry error code -1.
        assertEquals(-1, task.get("error_code").getAsInt());
        assertEquals("timeout", task.get("error_message").getAsString());
        assertEquals("O-1", metric.get("order_id").getAsString());
        assertEquals("C-1", metric.get("channel_order_id").getAsString());
        assertEquals("flagship", metric.getAsJsonObject("dimensions").get("shop").getAsString());
        // The order metric's app_name is "sc-order-fulfillment" and not the configured
        // "order-app", so it does not come from paas.monitor.application.name.
        assertEquals("sc-order-fulfillment", metric.get("app_name").getAsString());
    }

    @Test
    void orderMetricWithoutServiceNameIsRefused() {
        KpiSendService kpi = startBothHubs().getBean(KpiSendService.class);
        // The service name is a single space, which counts as blank.
        OrderMetric metric = OrderMetric.builder()
                .serviceInfo(" ", ChannelEnum.DOUYIN, "T01")
                .task(MetricTaskEnum.ESTORE_CREATE_ORDER, TaskStatus.success())
                .build();

        // The check fails before anything reaches a batch, so sent stays empty.
        assertThrows(IllegalArgumentException.class, () -> kpi.sendKpi(metric));
        assertTrue(sent.isEmpty());
    }

    // KPI map

    @Test
    void mapIsSentWithAppName() {
        // Both hubs are enabled, with the app name order-app.
        KpiSendService kpi = startBothHubs().getBean(KpiSendService.class);
        Map<String, Object> payload = new HashMap<>();
        payload.put("orders", 3);
        // The map carries its own app_name, which the sent event is expected to replace.
        payload.put("app_name", "other");
        kpi.sendKpi(payload);

        JsonObject event = onlyEvent(KPI_HUB);
        // The configured name wins over the map's "other".
        assertEquals("order-app", event.get("app_name").getAsString());
        assertEquals(3, event.get("orders").getAsInt());
    }

    @Test
    void mapIsNotSentWhenKpiHubIsDisabled() {
        // Only the API hub is enabled here.
        KpiSendService kpi = start("paas.monitor.application.name=order-app",
                "paas.monitor.eventhub.api.enabled=true", "paas.monitor.eventhub.api.connectionString=" + API_HUB,
                "paas.monitor.eventhub.kpi.enabled=false").getBean(KpiSendService.class);
        // The copy is mutable, since Map.of alone throws UnsupportedOperationException on any put.
        kpi.sendKpi(new HashMap<>(Map.of("orders", 3)));

        assertTrue(sent.isEmpty());
    }
}
