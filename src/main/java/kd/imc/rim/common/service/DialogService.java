/*
 * Shows and hides a front-end dialog by pushing a freshly built Dialog as the data of the wrapped
 * custom control. Show requests carry an id, text lines, millisec and times, while hide sends only
 * an end marker. The shorter show overloads pass times 0 with millisec 0, or times 1000 with the
 * given millisec.
 */
package kd.imc.rim.common.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DialogService {

    private static Log logger = LogFactory.getLog(DialogService.class);

    private CustomControl customControl;

    public DialogService(CustomControl customControl) {
        this.customControl = customControl;
    }

    public void show(String dialogId, String[] content, int millisec, int times) {
        Dialog dialog = new Dialog();
        // A null content falls back to a single localized processing message.
        if (content == null) {
            dialog.setContent(
                    new String[] { ResManager.loadKDString("处理中...", "DialogService_0", "imc-rim-common") });
        } else {
            dialog.setContent(content);
        }
        dialog.setDialogId(dialogId);
        dialog.setShow("show");
        dialog.setTimes(times);
        dialog.setMillisec(millisec);
        setData(dialog);
    }

    public void show(String dialogId, String[] content) {
        show(dialogId, content, 0, 0);
    }

    public void show(String dialogId, String[] content, int millisec) {
        show(dialogId, content, millisec, 1000);
    }

    public void hide() {
        // Hiding needs no dialog id; only the "end" marker is set before sending.
        Dialog dialog = new Dialog();
        dialog.setShow("end");
        setData(dialog);
    }

    private void setData(Dialog dialog) {
        customControl.setData(dialog);
    }

}
