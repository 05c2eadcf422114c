/*
 * Checks that DialogService stores a Dialog in the control's data on each call. With null content
 * the text defaults to "处理中..." and, with 500 ms, times is 1000. The two-argument show gives times
 * 0. hide leaves a Dialog with show "end" and no id.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;

class DialogServiceTest {

    @Test
    void theControlReceivesTheDialogAndItsEnd() {
        CustomControl control = new CustomControl(null);
        DialogService service = new DialogService(control);
        service.show("d1", null, 500);
        Dialog dialog = (Dialog) control.getData();
        assertArrayEquals(new String[]{"处理中..."}, dialog.getContent());
        assertEquals("d1", dialog.getDialogId());
        assertEquals("show", dialog.getShow());
        assertEquals(500, dialog.getMillisec());
        assertEquals(1000, dialog.getTimes());

        service.show("d2", new String[]{"a"});
        assertEquals(0, ((Dialog) control.getData()).getTimes());
        service.hide();
        assertEquals("end", ((Dialog) control.getData()).getShow());
        assertNull(((Dialog) control.getData()).getDialogId());
    }
}
