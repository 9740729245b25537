/*
 * Carries a task outcome that TaskInfo copies field by field, and the factory methods fill in the
 * usual success and error shapes.
 */
package cn.com.pg.paas.monitor.spring.model;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskStatus {
    @SerializedName(value = "success")
    private Boolean success;

    @SerializedName(value = "error_code")
    private Integer errorCode;

    @SerializedName(value = "error_message")
    private String errorMessage;

    @SerializedName(value = "process_time")
    private Long processTime;

    /**
     * Uses -1 as the error code when none is given; neither error factory sets processTime, so it
     * stays null.
     */
    public static TaskStatus error(String errorMessage) {
        TaskStatus taskStatus = new TaskStatus();
        taskStatus.setSuccess(false);
        taskStatus.setErrorCode(-1);
        taskStatus.setErrorMessage(errorMessage);
        return taskStatus;
    }
    public static TaskStatus error(Integer errorCode, String errorMessage) {
        TaskStatus taskStatus = new TaskStatus();
        taskStatus.setSuccess(false);
        taskStatus.setErrorCode(errorCode);
        taskStatus.setErrorMessage(errorMessage);
        return taskStatus;
    }

    /**
     * Success is marked by code 0 and an empty message; this variant leaves processTime null, so
     * passing its result to setTaskStatus clears any time already on the TaskInfo.
     */
    public static TaskStatus success() {
        TaskStatus taskStatus = new TaskStatus();
        taskStatus.setSuccess(true);
        taskStatus.setErrorCode(0);
        taskStatus.setErrorMessage("");
        return taskStatus;
    }

    public static TaskStatus success(Long processTime) {
        TaskStatus taskStatus = new TaskStatus();
        taskStatus.setSuccess(true);
        taskStatus.setErrorCode(0);
        taskStatus.setErrorMessage("");
        taskStatus.setProcessTime(processTime);
        return taskStatus;
    }
}
