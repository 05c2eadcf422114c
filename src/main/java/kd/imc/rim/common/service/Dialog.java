/*
 * Mutable bean of dialog settings: content lines, a dialog id, a show flag, a times count and a
 * millisecond value, with no logic of its own.
 */
package kd.imc.rim.common.service;

/**
 * 自定义控件的对话框数据：show 为 "show" 时显示内容，"end" 时关闭
 */
public class Dialog {

    /**
     * The content array is stored and returned by reference, so later changes by the caller show
     * through.
     */
    private String[] content;
    private String dialogId;
    private String show;
    /**
     * The int fields default to 0 when never set.
     */
    private int times;
    private int millisec;

    public String[] getContent() {
        return content;
    }

    public void setContent(String[] content) {
        this.content = content;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public int getMillisec() {
        return millisec;
    }

    public void setMillisec(int millisec) {
        this.millisec = millisec;
    }
}
