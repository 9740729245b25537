/*
 * Describes one task and its outcome. Its identity comes either from a MetricTaskEnum constant or
 * from explicit values, and its outcome fields are copied out of a TaskStatus at construction and
 * again by setTaskStatus.
 */
package cn.com.pg.paas.monitor.spring.model;

import cn.com.pg.paas.monitor.spring.common.MetricTaskEnum;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class TaskInfo {
    @SerializedName(value = "task_order")
    private Integer taskOrder;

    @SerializedName(value = "task_id")
    private String taskId;

    @SerializedName(value = "task_name")
    private String taskName;

    @SerializedName(value = "success")
    private Boolean success;

    @SerializedName(value = "error_code")
    private Integer errorCode;

    @SerializedName(value = "error_message")
    private String errorMessage;

    @SerializedName(value = "process_time")
    private Long processTime;

    public TaskInfo(MetricTaskEnum taskEnum, TaskStatus taskStatus) {
        this.taskOrder = taskEnum.getOrder();
        // The constant's name() becomes the id while getName() supplies the display name, so
        // renaming a constant changes the emitted task_id.
        this.taskId = taskEnum.name();
        this.taskName = taskEnum.getName();
        // The status values are copied rather than linked: changing the TaskStatus afterwards does
        // not affect this object, and a null status throws NullPointerException.
        this.success = taskStatus.getSuccess();
        this.errorCode = taskStatus.getErrorCode();
        this.errorMessage = taskStatus.getErrorMessage();
        this.processTime = taskStatus.getProcessTime();
    }

    public TaskInfo(Integer taskOrder, String taskId, String taskName, TaskStatus taskStatus) {
        this.taskOrder = taskOrder;
        this.taskId = taskId;
        this.taskName = taskName;
        this.success = taskStatus.getSuccess();
        this.errorCode = taskStatus.getErrorCode();
        this.errorMessage = taskStatus.getErrorMessage();
        this.processTime = taskStatus.getProcessTime();
    }

    /**
     * Overwrites only the outcome fields; taskOrder, taskId and taskName keep their values.
     */
    public void setTaskStatus(TaskStatus taskStatus) {
        this.success = taskStatus.getSuccess();
        this.errorCode = taskStatus.getErrorCode();
        this.errorMessage = taskStatus.getErrorMessage();
        this.processTime = taskStatus.getProcessTime();
    }
}
