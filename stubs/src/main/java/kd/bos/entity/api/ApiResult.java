// Stand-in for the platform's API result.
package kd.bos.entity.api;

public class ApiResult {

    private final String errorCode;
    private final String message;
    private final Object data;

    public ApiResult(String errorCode, String message, Object data) {
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
