/*
 * Builds one JSON-ready record of a single task's outcome for an order. The builder collects
 * service details, task details, the two order ids and an optional dimension map, and build()
 * passes them to the package-private constructor. That constructor also fixes the app name and
 * stamps the creation time. Gson's SerializedName annotations set the snake_case keys the record
 * is written with. The channel and task-status setters reach into the nested ServiceInfo and
 * TaskInfo, so those objects must exist before those setters run, and both addDimension methods
 * create the map on first use.
 */
package cn.com.pg.paas.monitor.spring.model;

import cn.com.pg.paas.monitor.spring.common.ChannelEnum;
import cn.com.pg.paas.monitor.spring.common.MetricTaskEnum;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;

public class OrderMetric {
    /**
     * Fixed by the constructor and given no getter or setter, so every record carries the same app
     * name.
     */
    @SerializedName(value = "app_name")
    String appName;

    @SerializedName(value = "service_info")
    private ServiceInfo serviceInfo;

    @SerializedName(value = "task_info")
    private TaskInfo taskInfo;

    @SerializedName(value = "channel_order_id")
    private String channelOrderId;

    @SerializedName(value = "order_id")
    private String orderId;

    /**
     * 创建时间
     */
    @SerializedName(value = "create_date")
    private String createDate;

    /**
     * Free-form key/value pairs; stays null until set, or until addDimension first runs.
     */
    @SerializedName(value = "dimensions")
    private Map<String, Object> dimensions;


    OrderMetric(ServiceInfo serviceInfo, TaskInfo taskInfo, String channelOrderId, String orderId, Map<String, Object> dimensions) {
        this.appName = "sc-order-fulfillment";
        // Stamped once at construction, to the second, in the JVM's default time zone, as a string
        // shaped yyyy-MM-dd HH:mm:ss; only setCreateDate changes it later.
        this.createDate = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        this.serviceInfo = serviceInfo;
        this.taskInfo = taskInfo;
        this.channelOrderId = channelOrderId;
        this.orderId = orderId;
        this.dimensions = dimensions;
    }

    public static OrderMetricBuilder builder() {
        return new OrderMetricBuilder();
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public String getChannelOrderId() {
        return channelOrderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public Map<String, Object> getDimensions() {
        return dimensions;
    }

    public void setServiceInfo(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    /**
     * Throws NullPointerException if the record was built without serviceInfo; the string is
     * mapped to a constant through ChannelEnum.fromStr.
     */
    public void setChannel(String channelName) {
        this.serviceInfo.setChannelName(ChannelEnum.fromStr(channelName));
    }

    public void setChannel(ChannelEnum channelEnum) {
        this.serviceInfo.setChannelName(channelEnum);
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public void setChannelOrderId(String channelOrderId) {
        this.channelOrderId = channelOrderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setDimensions(Map<String, Object> dimensions) {
        this.dimensions = dimensions;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    /**
     * Copies all four status fields onto the task, processTime included, so calling this after
     * setTaskProcessTime replaces the time with the status's value, which is null for both error
     * factories and the no-arg success().
     */
    public void setTaskStatus(TaskStatus taskStatus) {
        this.taskInfo.setTaskStatus(taskStatus);
    }

    public void setTaskProcessTime(long processTime) {
        this.taskInfo.setProcessTime(processTime);
    }

    /**
     * A HashMap is created on first use, and an existing key has its value replaced; if the map
     * came from the builder or setDimensions, the write lands in that same map object.
     */
    public void addDimension(String key, Object value) {
        if (dimensions == null) {
            dimensions = new HashMap<>();
        }
        dimensions.put(key, value);
    }

    @Override
    public String toString() {
        return "OrderMetric{" +
                "appName='" + appName + '\'' +
                ", serviceInfo=" + serviceInfo +
                ", taskInfo=" + taskInfo +
                ", channelOrderId='" + channelOrderId + '\'' +
                ", orderId='" + orderId + '\'' +
                ", createDate='" + createDate + '\'' +
                ", dimensions=" + dimensions +
                '}';
    }

    /**
     * Fields start null and every setter returns the builder for chaining; calling serviceInfo or
     * either task method twice keeps only the last call's object.
     */
    public static class OrderMetricBuilder {
        private ServiceInfo serviceInfo;
        private TaskInfo taskInfo;
        private String channelOrderId;
        private String orderId;
        private Map<String, Object> dimensions;

        OrderMetricBuilder() {
        }

        public OrderMetricBuilder serviceInfo(String serviceName, ChannelEnum channel, String tenantCode) {
            this.serviceInfo = new ServiceInfo(serviceName, channel, tenantCode);
            return this;
        }

        public OrderMetricBuilder task(MetricTaskEnum taskEnum, TaskStatus taskStatus) {
            this.taskInfo = new TaskInfo(taskEnum, taskStatus);
            return this;
        }

        public OrderMetricBuilder task(int taskOrder, String taskId, String taskName, TaskStatus taskStatus) {
            this.taskInfo = new TaskInfo(taskOrder, taskId, taskName, taskStatus);
            return this;
        }

        public OrderMetricBuilder channelOrderId(String channelOrderId) {
            this.channelOrderId = channelOrderId;
            return this;
        }

        public OrderMetricBuilder orderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public OrderMetricBuilder dimensions(Map<String, Object> dimensions) {
            this.dimensions = dimensions;
            return this;
        }

        public OrderMetricBuilder addDimension(String key, Object obj) {
            if (dimensions == null) {
                dimensions = new HashMap<>();
            }
            dimensions.put(key, obj);
            return this;
        }

        /**
         * Hands over the builder's own map reference, so adding dimensions through the builder
         * after build() also changes the built record.
         */
        public OrderMetric build() {
            return new OrderMetric(serviceInfo, taskInfo, channelOrderId, orderId, dimensions);
        }
    }
}
