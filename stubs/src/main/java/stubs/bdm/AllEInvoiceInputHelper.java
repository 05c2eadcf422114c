// Stand-in for the other application's fully digital settings: its own table of tenant clients and accounts per tax number.
package stubs.bdm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import stubs.cloud.CloudServer;

public class AllEInvoiceInputHelper {

    /** tax number -> clientId, clientSecret, encryptKey */
    private static final Map<String, JSONObject> TENANTS = new ConcurrentHashMap<>();
    /** tax number -> fully digital account */
    private static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();

    /** Records the tax number's tenant client, which the invoice cloud issued (so it is registered there too), and its account. */
    public static void addTenant(String taxNo, String clientId, String clientSecret, String encryptKey, String account) {
        JSONObject tenant = new JSONObject();
        tenant.put("clientId", clientId);
        tenant.put("clientSecret", clientSecret);
        tenant.put("encryptKey", encryptKey);
        TENANTS.put(taxNo, tenant);
        ACCOUNTS.put(taxNo, account);
        CloudServer.addClient(clientId, clientSecret, encryptKey);
    }

    /** {taxNo}: the tenant client as JSON text, or an error when the tax number has none */
    public String getAwsTenantConfig(JSONObject param) {
        JSONObject tenant = TENANTS.get(String.valueOf(param.getString("taxNo")));
        if (tenant == null) {
            return CloudServer.result("1001", "税号未升级数电").toJSONString();
        }
        JSONObject answer = CloudServer.result("0000", "成功");
        answer.put("data", tenant);
        return answer.toJSONString();
    }

    /** {taxNo}: the fully digital account, or null */
    public String getInputEleAccount(JSONObject param) {
        return ACCOUNTS.get(String.valueOf(param.getString("taxNo")));
    }
}
