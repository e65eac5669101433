// Stand-in for the HP JetAdvantage Link SDK (com.hp.jetadvantage.link.api), which is not served:
// Result, only the members the app calls (CopyletClient, JobletHelper, PrinterInitHandler,
// HpJobObserver), written from those calls. b() is -1 (as Activity.RESULT_OK) on success.
package com.hp.jetadvantage.link.api;

import android.os.Bundle;

public class Result {

    public enum ErrorCode {
        SERVICE_ERROR,
        UNKNOWN
    }

    private int code;
    private ErrorCode errorCode;
    private String message;

    public Result() {
    }

    /**
     * Fills result from a service reply ("code", "errorCode", "message"); no reply is a service
     * error.
     */
    public static Result a(Bundle reply, Result result) {
        if (reply == null) {
            return a(result, 0, ErrorCode.SERVICE_ERROR, "No reply from the service");
        }
        String errorCode = reply.getString("errorCode");
        return a(result, reply.getInt("code", 0), errorCode == null ? null : ErrorCode.valueOf(errorCode),
                reply.getString("message"));
    }

    public static Result a(Result result, int code, ErrorCode errorCode, String message) {
        result.code = code;
        result.errorCode = errorCode;
        result.message = message;
        return result;
    }

    /**
     * @return -1 on success, else 0
     */
    public int b() {
        return code;
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", errorCode=" + errorCode + ", message=" + message + "}";
    }
}
