/*
 * Unchecked exception carrying an error code and a message; the constructors that take no code use
 * the FAIL code.
 */
package kd.imc.rim.common.message.exception;

import kd.imc.rim.common.constant.ErrorType;

/**
 * 带错误码的业务异常（非受检），调用方据此组装 errcode/description 结果
 */
public class MsgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String errorMsg;

    public MsgException(String errorCode, String errorMsg) {
        // The message is also passed to the superclass, so getMessage and getErrorMsg return the
        // same text.
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public MsgException(String errorMsg) {
        this(ErrorType.FAIL.getCode(), errorMsg);
    }

    /**
     * Keeps the cause for stack traces, and the code defaults to FAIL as in the single-argument
     * constructor.
     */
    public MsgException(Throwable cause, String errorMsg) {
        super(errorMsg, cause);
        this.errorCode = ErrorType.FAIL.getCode();
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
