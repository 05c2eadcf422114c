/*
 * Mutable result holder. errcode and description report the outcome, and data carries the checked
 * invoice as an untyped Object that callers cast to the type they expect.
 */
package kd.imc.rim.common.invoice.checknew.model;

/**
 * 查验结果：错误码、描述，成功时 data 为按发票类型转换后的发票实体
 */
public class CheckResult {

    private String errcode;
    private String description;
    private Object data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
