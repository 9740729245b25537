/*
 * Times every request and forward that passes through the filter and reports one ApiMetricDTO per
 * request through ApiSendService. At startup initFilterBean takes the send service and
 * MonitorProperties from the web application context and records pod name, platform and local IP
 * in a ServerInfo. If either bean is absent, the filter switches itself off for its whole
 * lifetime. For each request, doFilterInternal runs the rest of the chain, then collectRequestInfo
 * builds the metric from the request, the response status and those startup values.
 */
package cn.com.pg.paas.monitor.spring.api.filter;

import cn.com.pg.paas.monitor.spring.common.properties.MonitorProperties;
import cn.com.pg.paas.monitor.spring.eventhub.api.ApiSendService;
import cn.com.pg.paas.monitor.spring.model.ApiMetricDTO;
import cn.com.pg.paas.monitor.spring.model.ServerInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;

import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.springframework.core.Ordered;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.OncePerRequestFilter;

@WebFilter(
    filterName = "PaaSMonitorApiRequestFilter",
    urlPatterns = "/*",
    asyncSupported = true,
    dispatcherTypes = {DispatcherType.REQUEST, DispatcherType.FORWARD}
)
@Slf4j
public class ApiRequestFilter extends OncePerRequestFilter implements Ordered {

  // Header names read in collectRequestInfo; servlet header lookup ignores case, so these
  // lower-case spellings match any form the client sends.
  public static final String USER_AGENT = "user-agent";
  public static final String X_FORWARDED_FOR = "x-forwarded-for";


  private ApiSendService apiSendService;
  private ServerInfo serverInfo;
  private MonitorProperties monitorProperties;
  // Set once at startup when the monitor beans are missing; it makes shouldNotFilter skip every
  // request before monitorProperties, which stays null in that case, is read.
  private boolean shouldNotFilter = false;

  public ApiRequestFilter() {
    log.info("init paas monitor api request filter");
  }

  @Override
  protected void initFilterBean() throws ServletException {
    WebApplicationContext webApplicationContext =
        WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
    // These names are the bean method names in MonitorConfiguration; the send service bean exists
    // only when the API event hub condition holds, so turning that property off also disables this
    // filter.
    if (webApplicationContext.containsBean("paaMonitorApiSendService")
        && webApplicationContext.containsBean("paasMonitorProperties")) {
      this.apiSendService = webApplicationContext.getBean(ApiSendService.class);
      this.monitorProperties = webApplicationContext.getBean(MonitorProperties.class);
      this.initServerInfo();
    } else {
      log.warn("can not autowire paas monitor bean, paas monitor is disabled");
      shouldNotFilter = true;
    }
  }

  // HOSTNAME and platform come from the Spring environment with a fallback text; a failure to
  // resolve the local host is rethrown unchecked by SneakyThrows and so escapes initFilterBean.
  @SneakyThrows
  private void initServerInfo() {
    this.serverInfo = new ServerInfo();
    serverInfo.setPodName(super.getEnvironment().getProperty("HOSTNAME", "UNKOWN"));
    serverInfo.setPlatform(super.getEnvironment().getProperty("platform", "UNKOWN"));
    serverInfo.setIpAddress(InetAddress.getLocalHost().getHostAddress());
  }

  @Override
  protected void doFilterInternal(HttpServletRequest request,
      HttpServletResponse response, FilterChain filterChain)
      throws ServletException, IOException {
    log.info("ApiRequestFilter :[{}] {}", request.getMethod(),
        request.getRequestURL().toString());
    long startTime = Instant.now().toEpochMilli();
    // The metric is built in finally so it is still sent when a later filter or the handler
    // throws; the exception then propagates after the send.
    try {
      filterChain.doFilter(request, response);
    } finally {
      collectRequestInfo(startTime, request, response);
    }
  }

  private void collectRequestInfo(long startTime, HttpServletRequest request,
      HttpServletResponse response) {
    long endTime = Instant.now().toEpochMilli();
    // Elapsed wall-clock milliseconds: a request starting at 1000 and ending at 1250 is reported
    // with callTime 1000 and responseTime 250.
    long responseTime = endTime - startTime;
    ApiMetricDTO apiMetricDTO = new ApiMetricDTO();
    apiMetricDTO.setApiName(request.getRequestURI());
    apiMetricDTO.setApiNameWithMethod(
        request.getMethod().toUpperCase() + " " + request.getRequestURI());
    apiMetricDTO.setAppName(monitorProperties.getApplicationName());
    apiMetricDTO.setCallTime(startTime);
    apiMetricDTO.setResponseTime(responseTime);
    apiMetricDTO.setHost(serverInfo.getIpAddress());
    apiMetricDTO.setPodName(serverInfo.getPodName());
    apiMetricDTO.setPlatform(serverInfo.getPlatform());
    apiMetricDTO.setHttpMethod(request.getMethod().toUpperCase());
    // Read after the chain has run, so this is the status the handler set.
    apiMetricDTO.setHttpStatusCode(response.getStatus());

    apiMetricDTO.setQueryString(request.getQueryString());
    apiMetricDTO.setUserAgent(request.getHeader(USER_AGENT));
    apiMetricDTO.setXff(request.getHeader(X_FORWARDED_FOR));
    // Trace id from the SkyWalking toolkit, which ties this metric to the trace of the same
    // request.
    apiMetricDTO.setTraceId(TraceContext.traceId());
    log.debug("apiMetric:{}", apiMetricDTO);
    apiSendService.sendApi(apiMetricDTO);
  }

  @Override
  public int getOrder() {
    // This filter sorts after other ordered filters.
    return LOWEST_PRECEDENCE;
  }

  @Override
  protected boolean shouldNotFilter(HttpServletRequest request)
      throws ServletException {
    // The flag is tested first, so the property lookup is never reached when monitorProperties was
    // not set; otherwise the api enabled setting decides for each request.
    return shouldNotFilter || !monitorProperties.getApi().isEnabled();
  }

}
