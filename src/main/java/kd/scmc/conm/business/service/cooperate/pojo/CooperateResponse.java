/*
 * Immutable result of a cooperation sync: the flag and message are fixed by the constructor and
 * only read back through the two getters.
 */
package kd.scmc.conm.business.service.cooperate.pojo;

/**
 * 协同同步的结果。
 */
public class CooperateResponse {

    /** 是否成功 */
    private final boolean success;

    /** 失败原因，成功时为空 */
    private final String message;

    public CooperateResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
