/*
 * Registers the monitor's Spring beans: MonitorProperties built from the environment, the API and
 * KPI send services, and one Event Hubs async producer client per channel, each built from the
 * connection string in those properties. The API beans and the KPI client are created only when
 * their conditions find the matching enabled property.
 */
package cn.com.pg.paas.monitor.spring.common.config;

import cn.com.pg.paas.monitor.spring.common.properties.MonitorProperties;
import cn.com.pg.paas.monitor.spring.eventhub.api.ApiSendService;
import cn.com.pg.paas.monitor.spring.eventhub.kpi.KpiSendService;

import com.azure.messaging.eventhubs.EventHubClientBuilder;
import com.azure.messaging.eventhubs.EventHubProducerAsyncClient;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
@Slf4j
public class MonitorConfiguration {


  /**
   * Static, so Spring can create it without first instantiating this configuration; its bean name,
   * paasMonitorProperties, is the one ApiRequestFilter looks up.
   */
  @Bean
  public static MonitorProperties paasMonitorProperties(Environment environment) {
    log.debug("init monitor properties");
    return new MonitorProperties(environment);
  }


  /**
   * The bean name comes from the method name and must stay paaMonitorApiSendService for the filter
   * to find it.
   */
  @Bean
  @Conditional(EnableApiCondition.class)
  public ApiSendService paaMonitorApiSendService() {
    return new ApiSendService();
  }

  /**
   * Registered whatever the KPI condition says, unlike its client.
   */
  @Bean
  public KpiSendService getKpiSendService() {
    return new KpiSendService();
  }

  /**
   * Explicit names keep the two producer clients of the same type apart for injection.
   */
  @Bean(name = "apiEventHubClient")
  @Conditional(EnableApiCondition.class)
  public static EventHubProducerAsyncClient getApiEventHubClient(
      MonitorProperties monitorProperties) {
    log.debug("init api EventHubClient");
    return createEventHubClient(monitorProperties.getApi().getConnectionString());
  }


  @Bean(name = "kpiEventHubClient")
  @Conditional(EnableKpiCondition.class)
  public static EventHubProducerAsyncClient getKpiEventHubClient(
      MonitorProperties monitorProperties) {
    log.debug("init kpi EventHubClient");
    return createEventHubClient(monitorProperties.getKpi().getConnectionString());
  }


  private static EventHubProducerAsyncClient createEventHubClient(String connectionString) {
    return new EventHubClientBuilder()
        .connectionString(connectionString)
        .buildAsyncProducerClient();
  }
}
