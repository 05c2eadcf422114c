/*
 * Tests ApiLogHelper against the bdm_api_log table. The synchronous save strips the access token
 * from the URL and stores the trace id, both bodies and the elapsed time. Asynchronous saves are
 * written only for message types that are logged. Rows are found through their request column,
 * which holds the first argument passed to the helper.
 */
package kd.imc.rim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ApiLogHelperTest {

    private static DynamicObject log(String request) {
        return QueryServiceHelper.queryOne("bdm_api_log", "requesturl,request_tag,response,response_tag,taketime",
                new QFilter("request", "=", request).toArray());
    }

    /**
     * Polls every 50 ms for up to 5 seconds, because asyncSaveLog returns before the row is
     * written. It returns null if the row never appears.
     */
    private static DynamicObject await(String request) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (log(request) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return log(request);
    }

    @Test
    void theLogKeepsTheTraceAndDropsTheToken() {
        // The start time is 40 ms in the past, so the recorded take time must be at least 40.
        ApiLogHelper.saveLog("API-1", "http://127.0.0.1/api?access_token=ab12&page=1", "{\"q\":1}", "{\"r\":1}",
                System.currentTimeMillis() - 40, "trace-1");
        DynamicObject row = log("API-1");
        // The access_token parameter and its value are removed, and the remaining query parameters
        // stay in order.
        assertEquals("http://127.0.0.1/api?page=1", row.getString("requesturl"));
        // The trace id is stored in the response column and the response body in response_tag.
        assertEquals("trace-1", row.getString("response"));
        assertEquals("{\"r\":1}", row.getString("response_tag"));
        assertEquals("{\"q\":1}", row.getString("request_tag"));
        assertTrue(row.getLong("taketime") >= 40);
    }

    @Test
    void onlyLoggedMessageTypesAreSavedAsynchronously() throws InterruptedException {
        // Sets a request context, so the asynchronous saves have a trace id to carry over.
        RequestContext rc = RequestContext.copyAndSet(new RequestContext("1", 1L, "t", "http://127.0.0.1/"));
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
        config.set("config_type", "rim_config");
        config.set("config_key", "save_log_msg_types");
        // Logged types come from rim_config/save_log_msg_types as a comma-separated list, in
        // addition to built-in types such as fpdk_queryInvoices.
        config.set("config_value", "api_test_extra,api_test_more");
        SaveServiceHelper.save(new DynamicObject[]{config});
        try {
            ApiLogHelper.asyncSaveLog("API-2", "u", "b", "r", 0L, "api_test_unlisted");
            ApiLogHelper.asyncSaveLog("API-3", "u", "b", "r", 0L, "fpdk_queryInvoices");
            ApiLogHelper.asyncSaveLog("API-4", "u", "b", "r", 0L, "api_test_more");
            ApiLogHelper.asyncSaveLog("API-5", "u", "b", "r", 0L);
            // a built-in type, a configured one, and the overload without a type are all saved with the caller's trace
            assertEquals(rc.getTraceId(), await("API-3").getString("response"));
            assertEquals(rc.getTraceId(), await("API-4").getString("response"));
            assertEquals(rc.getTraceId(), await("API-5").getString("response"));
        } finally {
            DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("id", "=", config.getLong("id")).toArray());
        }
        // Checked last, once the three awaited rows exist, so the asynchronous path has had time
        // to skip the unlisted type.
        assertNull(log("API-2"));
    }
}
