// Stand-in for the platform's custom form control: holds the data the code sets on it.
package kd.bos.ext.form.control;

import kd.bos.form.IFormView;

public class CustomControl {

    private final IFormView view;
    private Object data;

    public CustomControl(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
