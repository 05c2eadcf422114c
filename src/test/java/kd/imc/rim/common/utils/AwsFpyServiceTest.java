/*
 * Tests AwsFpyService against the stub cloud server. setUp registers an API client and a tenant
 * for BUYER, then saves the fpy url config and an org cloud config for org 50521. tearDown deletes
 * both rows by id. The tests cover token caching, plain and encrypted posts, tenant posts and the
 * error codes the cloud returns.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.bdm.AllEInvoiceInputHelper;
import stubs.cloud.CloudServer;

class AwsFpyServiceTest {

    /**
     * This tax number is registered as a tenant in setUp, so tenant and fully digital posts for it
     * are answered.
     */
    private static final String BUYER = "91440300MA5T5B001X";
    private static DynamicObject url;
    private static DynamicObject cloudConfig;

    @BeforeAll
    static void setUp() throws IOException {
        RequestContext.copyAndSet(new RequestContext("1", 50521L, "t", "http://127.0.0.1/"));
        // The same client id, secret and key are saved as org 50521's cloud config just below.
        CloudServer.addClient("test5-aws", "test5-aws-secret", "test5-aws-key-16");
        AllEInvoiceInputHelper.addTenant(BUYER, "test5-tenant", "test5-tenant-secret", "test5-tenant-key", "etax-5");
        // start returns the server's base url. A later call is expected to give the same address.
        url = save("invsm_param_configuration", "config_type", "dim_imc_config_fpy", "config_key", "url", "config_value", CloudServer.start());
        cloudConfig = save("er_bd_kdinvoicecloudcfg", "org", 50521L, "enable", true, "client_id", "test5-aws",
                "client_secret", "test5-aws-secret", "encrypt_key", "test5-aws-key-16");
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @AfterAll
    static void tearDown() {
        DeleteServiceHelper.delete("invsm_param_configuration", new QFilter("id", "=", url.getLong("id")).toArray());
        DeleteServiceHelper.delete("er_bd_kdinvoicecloudcfg", new QFilter("id", "=", cloudConfig.getLong("id")).toArray());
    }

    private static JSONObject taxNo(String taxNo) {
        JSONObject body = new JSONObject();
        body.put("taxNo", taxNo);
        return body;
    }

    @Test
    void theOrgTokenIsCachedAndPlainAndEncryptedPostsAreAnswered() throws IOException {
        AwsFpyService service = AwsFpyService.newInstance();
        // Two separate instances give the same token for one org, so the cached token is reused.
        assertEquals(service.getAccessToken(50521L), AwsFpyService.newInstance().getAccessToken(50521L));
        String month = DateUtils.format(new Date(), "yyyyMM");
        // The stub answers skssq with the current month as "yyyyMM", for example "203103" in March
        // 2031.
        assertEquals(month, service.postAppJson("fpdk_getTaxPeriod", 50521L, taxNo(BUYER)).getJSONObject("data").getString("skssq"));
        // the cloud decrypts the body with the client's key
        assertEquals(month, service.postEncryptAppJson("fpdk_getTaxPeriod", 50521L, taxNo(BUYER)).getJSONObject("data").getString("skssq"));
        // The service key "fpdk_getTaxPeriod" maps to the path "/m3/fpdk/getTaxPeriod" on the
        // configured url.
        assertEquals(CloudServer.start() + "/m3/fpdk/getTaxPeriod", service.getUrl("fpdk_getTaxPeriod"));
    }

    @Test
    void tenantPostsAndTheFullyDigitalPushUseTheTaxNumbersTenant() {
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject statistics = taxNo(BUYER);
        statistics.put("period", "2026-10");
        JSONObject answer = service.postAppJsonByTenant("fpdk_getStatisticTable", 50521L, statistics, BUYER);
        assertEquals("50000001", answer.getJSONArray("data").getJSONObject(0).getString("invoiceNo"));
        // A tax number with no registered tenant gets the cloud's errcode 99711 instead of an
        // exception.
        assertEquals("99711", service.postAppJsonByTenant("fpdk_getTaxPeriod", 50521L, taxNo("T5-NO-TENANT"), "T5-NO-TENANT").getString("errcode"));

        // request_path in the body names the endpoint of the fully digital post, and the stub has
        // two matching invoices.
        JSONObject search = JSONObject.parseObject("{\"request_path\":\"/m3/fpdk/shuipan/invoices\",\"searchOpt\":{\"dataType\":\"1\"}}");
        search.put("taxNo", BUYER);
        assertEquals(2, service.allEPostAppJson(50521L, BUYER, search).getIntValue("totalElement"));
    }

    @Test
    void aRefusedClientOrTokenComesBackAsTheCloudsError() {
        // Caching a bad token for org 50529 makes the cloud refuse the post, and its errcode 1300
        // is returned as is.
        CacheHelper.put("rim_aws_fpy_token:50529", "not-a-token", 60);
        assertEquals("1300", AwsFpyService.newInstance().postAppJson("fpdk_getTaxPeriod", 50529L, taxNo(BUYER)).getString("errcode"));
        // no configuration for the org: the global one has no client
        assertEquals("A0201", AwsFpyService.newInstance().postAppJson("fpdk_getTaxPeriod", 50528L, taxNo(BUYER)).getString("errcode"));
    }
}
