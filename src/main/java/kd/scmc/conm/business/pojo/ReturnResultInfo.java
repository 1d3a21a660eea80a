/*
 * Mutable result carrier. success defaults to false, and successList and the messages default to
 * null. A producer sets only what applies, as BotpHelper does: successList on success, message on
 * failure.
 */
package kd.scmc.conm.business.pojo;

import java.util.List;

/**
 * 业务处理（如下推生成目标单）的返回结果。
 */
public class ReturnResultInfo {

    /** 是否成功 */
    private boolean success;

    /** 成功生成的目标单（主键或单据） */
    private List<Object> successList;

    /** 失败提示 */
    private String message;

    /** 失败的详细信息 */
    private String detailMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Null unless set. It holds ids or objects depending on how the producer was called, so
     * callers must know which they asked for.
     */
    public List<Object> getSuccessList() {
        return successList;
    }

    public void setSuccessList(List<Object> successList) {
        this.successList = successList;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }
}
