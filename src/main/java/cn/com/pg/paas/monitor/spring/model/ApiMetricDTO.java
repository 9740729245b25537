/*
 * Carries the fields of one recorded HTTP request. Gson writes them under the snake_case names in
 * the annotations, which are the keys MonitorJobsTest reads back from each sent event.
 */
package cn.com.pg.paas.monitor.spring.model;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One HTTP request as ApiRequestFilter records it, sent on the api hub.
 */
@Data
@NoArgsConstructor
public class ApiMetricDTO {
    /**
     * The request path without its query string, e.g. "/orders" for POST /orders?id=7.
     */
    @SerializedName(value = "api_name")
    private String apiName;

    /**
     * The upper-cased method, a space, and the path, e.g. "POST /orders" even when the request
     * method was given as "post".
     */
    @SerializedName(value = "api_name_with_method")
    private String apiNameWithMethod;

    @SerializedName(value = "app_name")
    private String appName;

    @SerializedName(value = "call_time")
    private Long callTime;

    @SerializedName(value = "response_time")
    private Long responseTime;

    @SerializedName(value = "host")
    private String host;

    @SerializedName(value = "pod_name")
    private String podName;

    @SerializedName(value = "platform")
    private String platform;

    @SerializedName(value = "http_method")
    private String httpMethod;

    /**
     * The status the rest of the filter chain set, e.g. 201 in the test.
     */
    @SerializedName(value = "http_status_code")
    private Integer httpStatusCode;

    @SerializedName(value = "query_string")
    private String queryString;

    @SerializedName(value = "user_agent")
    private String userAgent;

    @SerializedName(value = "xff")
    private String xff;

    @SerializedName(value = "trace_id")
    private String traceId;
}
