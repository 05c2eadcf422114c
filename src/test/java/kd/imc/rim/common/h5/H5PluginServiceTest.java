/*
 * Verifies that H5PluginService reads baseurl from a form's custom parameters and returns null for
 * a null view. It also checks that setCommonParam copies baseurl into the show parameters only
 * when the source map contains it.
 */
package kd.imc.rim.common.h5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

class H5PluginServiceTest {

    @Test
    void baseUrlIsReadFromTheFormAndCopiedOnlyWhenPresent() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getCustomParams().put("baseurl", "http://127.0.0.1:8080/ierp/");
        // A minimal anonymous view that supplies just the show parameter and an entity id.
        IFormView view = new IFormView() {
            @Override
            public FormShowParameter getFormShowParameter() {
                return parameter;
            }

            @Override
            public String getEntityId() {
                return "rim_fpzs";
            }
        };
        assertEquals("http://127.0.0.1:8080/ierp/", H5PluginService.getBaseUrl(view));
        // The cast picks the IFormView overload for the null argument.
        assertNull(H5PluginService.getBaseUrl((IFormView) null));

        Map<String, Object> showParam = new HashMap<>();
        showParam.put("baseurl", "kept");
        // An empty source map leaves the existing value in place rather than clearing it.
        H5PluginService.setCommonParam(showParam, new HashMap<>());
        assertEquals("kept", showParam.get("baseurl"));
        H5PluginService.setCommonParam(showParam, parameter.getCustomParams());
        assertEquals("http://127.0.0.1:8080/ierp/", showParam.get("baseurl"));
    }
}
