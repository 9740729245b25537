/*
 * Records which service, channel and tenant a metric came from, serialized under snake_case keys,
 * with constants for the known service names.
 */
package cn.com.pg.paas.monitor.spring.model;

import cn.com.pg.paas.monitor.spring.common.ChannelEnum;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ServiceInfo {
    public static final String SERVICE_NAME_DOUYIN_CONNECTOR = "sc-fulfillment-douyin-connector";
    public static final String SERVICE_NAME_DOUYIN_API_PROXY = "sc-fulfillment-douyin-api-proxy";
    public static final String SERVICE_NAME_TOMS = "sc-fulfillment-toms";
    public static final String SERVICE_NAME_ESTORE_FXG = "eStore-com-fxg";
    public static final String SERVICE_NAME_ESTORE_EXDATA = "eStore-exdata";
    public static final String SERVICE_NAME_CML_WMS_CONNECTOR = "cml-wms-connector";
    public static final String SERVICE_NAME_CML_WMS = "cml-wms";

    /**
     * Lombok builds the all-args constructor in field order, so the builder passes name, channel,
     * tenant; swapping the two String fields would still compile but mix up the values.
     */
    @SerializedName(value = "service_name")
    private String serviceName;

    @SerializedName(value = "channel_name")
    private ChannelEnum channelName;

    @SerializedName(value = "tenant_code")
    private String tenantCode;
}
