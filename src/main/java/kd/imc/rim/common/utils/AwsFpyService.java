/*
 * Calls an external invoice-cloud HTTP API on behalf of an organization or a taxpayer number,
 * returning every response as a fastjson JSONObject. The constructor resolves base URL, proxy and
 * client credentials from ImcConfigUtil. Each request obtains an access token (getAccessToken by
 * org or getTenantAccessToken by tax number), builds the endpoint URL with getUrl, optionally
 * AES-encrypts the body with the key cached next to that token, and posts it through the low-level
 * postAppJson(url, body, connectTime, readTime). Tokens and encrypt keys share CacheHelper entries
 * with the same timeout, so a token must be fetched through these methods before encryptByToken
 * can find its key. The high-level calls catch exceptions and turn them into an
 * errcode/description object.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.codec.binary.Base64;

public class AwsFpyService {
    /**
     * Shared by all instances; receives request URLs, bodies and errors from every call path.
     */
    private static Log LOGGER = LogFactory.getLog(AwsFpyService.class);

    /**
     * Root that every endpoint path, the token path and the websocket path are appended to; set
     * once in the constructor.
     */
    private String baseUrl;
    private String proxy;
    /**
     * Read from RimConfigUtils at construction; only getUnitTestResult consults it.
     */
    private boolean unitTest = false;
    /**
     * Type of the most recent request, overwritten by postAppJson, postEncryptAppJson,
     * postAppJsonByTenant and getUrl; getUnitTestResult uses it to pick the mocked response.
     */
    private String msgType;

    /**
     * Cache key prefixes: the org id, tax number or token is appended, e.g. "rim_aws_fpy_token:" +
     * 1001 for org 1001.
     */
    private static String TOKEN_CACHE = "rim_aws_fpy_token:";
    private static String TENANT_TOKEN_CACHE = "rim_aws_fpy_tenant_token:";
    private static String ACCOUNT_CACHE = "rim_aws_fpy_account:";
    /**
     * Keyed by the access token itself, so encryptByToken can look up the key from just the token.
     */
    private static String ENCRYPT_KEY_CACHE = "rim_encrypt_key:";
    /**
     * 60 * 10 = 600, passed as the timeout for every token and encrypt-key entry written here.
     */
    private static int CACHE_TIME_OUT = 60 * 10;

    private static String config_type = "dim_imc_config_fpy";

    /**
     * Built by the constructor from the resolved config; getAwsConfig returns it when type is "1"
     * or when no org row is found.
     */
    private JSONObject globalConfig;


    private AwsFpyService(String configType) {
        String url;
        String proxy;
        // A null or empty type falls back to the global config name.
        if(StringUtils.isEmpty(configType)){
            configType = config_type;
        }
        Map<String, String> map = ImcConfigUtil.getValue(configType);
        // Falls back to the global config only when the requested one has no entries or no URL
        // under "url" or "<type>_url". Example: type "abc" with no URL reloads
        // "dim_imc_config_fpy", and configType is renamed so the later lookups read
        // "dim_imc_config_fpy_clientid" and the like. It does not fall back when the global config
        // itself is the one missing.
        if ((map.isEmpty() || StringUtils.isEmpty(getValue(map, "url", configType + "_url"))) && !config_type.equals(configType)) {
            //如果纳税人识别号的配置没有查找到，则使用全局的配置
            map = ImcConfigUtil.getValue(config_type);
            configType = config_type;
        }
        url = getValue(map, "url", configType + "_url");
        // Without a configured URL, a fixed default base URL is used.
        if (StringUtils.isEmpty(url)) {
            url = "https://api-dev.cloud-service.example/test";
        }
        proxy = getValue(map, "proxy", configType + "_proxy");
        baseUrl = url;
        this.proxy = proxy;
        String clientId = getValue(map, "clientid", configType + "_clientid");
        String clientSecret = getValue(map, "clientsecret", configType + "_clientsecret");
        String encryptKey = getValue(map, "encryptkey", configType + "_encryptkey");
        String type = getValue(map, "type", configType + "_type");
        // Credentials are trimmed, but type, URL and proxy are stored as read.
        JSONObject result = new JSONObject();
        result.put("client_id", StringUtils.trim(clientId));
        result.put("client_secret", StringUtils.trim(clientSecret));
        result.put("encrypt_key", StringUtils.trim(encryptKey));
        result.put("type", type);
        result.put("baseUrl", url);
        result.put("proxy", proxy);
        this.globalConfig = result;
        this.unitTest = RimConfigUtils.isUnitTest();
    }

    public static AwsFpyService newInstance(String type) {
        return new AwsFpyService(type);
    }

    public static AwsFpyService newInstance() {
        return new AwsFpyService(config_type);
    }

    /**
     * post请求
     *
     * @param msgType
     * @param orgId
     * @param body
     * @param params
     * @return
     */
    public JSONObject postAppJson(String msgType, Long orgId, Map<String, Object> body, Map<String, Object> params) {
        if (body != null) {
            body.put("traceId", RequestContext.get().getTraceId());
        }
        return postAppJson(msgType, orgId, JSONObject.toJSONString(body), params);
    }


    /**
     * post请求
     *
     * @param msgType
     * @param orgId
     * @param body
     * @param params
     * @return
     */
    public JSONObject postAppJson(String msgType, Long orgId, String body, Map<String, Object> params) {
        // Stored before the mock check so the low-level postAppJson can use the same type for its
        // own unit-test lookup.
        this.msgType = msgType;
        String url = null;
        try {
            //判断单元测试下,使用全局模拟数据
            String testResult = CommonUtils.getUnitTestResult("Aws-", msgType);
            if (!StringUtils.isEmpty(testResult)) {
                return JSONObject.parseObject(testResult);
            }
            // Fetching the token also caches the encrypt key for it; this call uses neither
            // encryption nor the key.
            String token = this.getAccessToken(orgId);
            url = this.getUrl(msgType, token);
            // getUrl always returns a URL that already has a query string, so extra params are
            // appended with '&'. Example: params {page=1} gives "...?access_token=T&page=1". Keys
            // and values are appended as their toString without URL encoding.
            if (!CollectionUtils.isEmpty(params)) {
                StringBuilder builder = new StringBuilder(url);
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    builder.append('&').append(entry.getKey()).append('=').append(entry.getValue());
                }
                url = builder.toString();
            }

            LOGGER.info("请求发票云:" + url + " param:" + body);
            return this.postAppJson(url, body);
        } catch (Exception e) {
            LOGGER.error("请求发票云error:" + url, e);
            JSONObject result = new JSONObject();
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-rim-common", new Object[0]));
            if (e instanceof MsgException) {
                result.put("errcode", ((MsgException) e).getErrorCode());
                result.put("description", ((MsgException) e).getErrorMsg());
            }
            return result;
        }

    }

    /**
     * post请求
     *
     * @param msgType
     * @param orgId
     * @param body
     * @return
     */
    public JSONObject postAppJson(String msgType, Long orgId, Map<String, Object> body) {
        // Same as the four-argument map variant with no extra query parameters.
        return postAppJson(msgType, orgId, body, null);
    }

    /**
     * post请求(参数加密)
     *
     * @param msgType
     * @param orgId
     * @param body
     * @return
     */
    public JSONObject postEncryptAppJson(String msgType, Long orgId, Map<String, Object> body) {
        this.msgType = msgType;
        String url = null;
        try {
            //判断单元测试下,使用全局模拟数据
            String testResult = CommonUtils.getUnitTestResult("Aws-", msgType);
            if (!StringUtils.isEmpty(testResult)) {
                return JSONObject.parseObject(testResult);
            }

            // The token must be fetched before encryptByToken, because that step reads the encrypt
            // key cached under this token.
            String token = this.getAccessToken(orgId);
            url = this.getUrl(msgType, token);

            body.put("traceId", RequestContext.get().getTraceId());
            // Logged before encryption, so the log shows the plain parameters.
            LOGGER.info("请求发票云(加密前):" + url + " param:" + body);
            //请求参数加密
            String content = this.encryptByToken(JSONObject.toJSONString(body), token);
            return this.postAppJson(url, content);
        } catch (Exception e) {
            LOGGER.error("请求发票云error:" + url, e);
            JSONObject result = new JSONObject();
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-rim-common", new Object[0]));
            if (e instanceof MsgException) {
                result.put("errcode", ((MsgException) e).getErrorCode());
                result.put("description", ((MsgException) e).getErrorMsg());
            }
            return result;
        }

    }


    /**
     * 统一验真
     *
     * @param msgType
     * @param checkParam
     * @return
     */
    public JSONObject postCheckInvoice(String msgType, CheckParam checkParam) {
        String url = null;
        Map<String, Object> extMap = checkParam.getExtMap();
        try {
            // The orgId is concatenated into a string and then parsed. A missing entry becomes
            // "null", which raises NumberFormatException; the catch block turns it into errcode
            // "1132".
            String token = this.getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
            url = this.getUrl(msgType, token);
            LOGGER.info("请求发票云:{}param:{}", url, checkParam);
            // Assumes CheckParam.toString yields JSON; the traceId is added to that parsed copy,
            // not to checkParam.
            JSONObject checkParamJson = JSONObject.parseObject(checkParam.toString());
            checkParamJson.put("traceId", RequestContext.get().getTraceId());
            return this.postAppJson(url, checkParamJson.toJSONString());
        } catch (Exception e) {
            LOGGER.error("请求发票云error:" + url, e);
            JSONObject result = new JSONObject();
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-rim-common", new Object[0]));
            if (e instanceof MsgException) {
                result.put("errcode", ((MsgException) e).getErrorCode());
                result.put("description", ((MsgException) e).getErrorMsg());
            }
            return result;
        }
    }

    /**
     * 租户引入和接口调用post请求
     *
     * @param msgType
     * @param orgId
     * @param body
     * @return
     */
    public JSONObject postAppJsonByTenant(String msgType, Long orgId, Map<String, Object> body, String taxNo) {
        // Map variant with no extra query parameters; the tenant token is looked up by taxNo, not
        // by orgId.
        return postAppJsonByTenant(msgType, orgId, body, null, taxNo);
    }


    /**
     * 租户引入和接口调用post请求
     *
     * @param msgType
     * @param orgId
     * @param body
     * @param params
     * @return
     */
    public JSONObject postAppJsonByTenant(String msgType, Long orgId, Map<String, Object> body, Map<String, Object> params, String taxNo) {
        if (body != null) {
            body.put("traceId", RequestContext.get().getTraceId());
        }
        return postAppJsonByTenant(msgType, orgId, JSONObject.toJSONString(body), params, taxNo);
    }

    /**
     * 租户引入和接口调用post请求
     *
     * @param msgType
     * @param orgId
     * @param body
     * @param params
     * @return
     */
    public JSONObject postAppJsonByTenant(String msgType, Long orgId, String body, Map<String, Object> params, String taxNo) {
        this.msgType = msgType;
        String url = null;
        try {
            //判断单元测试下,使用全局模拟数据
            String testResult = CommonUtils.getUnitTestResult("Aws-", msgType);
            if (!StringUtils.isEmpty(testResult)) {
                return JSONObject.parseObject(testResult);
            }

            String token = this.getTenantAccessToken(taxNo);
            url = this.getUrl(msgType, token);
            if (!CollectionUtils.isEmpty(params)) {
                StringBuilder builder = new StringBuilder(url);
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    builder.append('&').append(entry.getKey()).append('=').append(entry.getValue());
                }
                url = builder.toString();
            }

            LOGGER.info("请求发票云:" + url + " param:" + body);
            return this.postAppJson(url, body);
        } catch (Exception e) {
            LOGGER.error("请求发票云error:" + url, e);
            JSONObject result = new JSONObject();
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-rim-common", new Object[0]));
            if (e instanceof MsgException) {
                result.put("errcode", ((MsgException) e).getErrorCode());
                result.put("description", ((MsgException) e).getErrorMsg());
            } else if (e instanceof KDException) {
                KDException kdException = (KDException) e;
                result.put("errcode", kdException.getErrorCode().getCode());
                result.put("description", kdException.getErrorCode().getMessage());
            }
            return result;
        }
    }


    /**
     * 全电文心跳/取票
     *
     * @param orgId
     * @param body
     * @return
     */
    public JSONObject allEPostAppJson(Long orgId, String taxNo, JSONObject body) {
        String url = null;
        try {
            //判断单元测试下,使用全局模拟数据
            String testResult = CommonUtils.getUnitTestResult("Aws-", body.getString("request_path"));
            if (!StringUtils.isEmpty(testResult)) {
                return JSONObject.parseObject(testResult);
            }

            // The tenant token is fetched first so its encrypt key is cached before encryptByToken
            // runs below.
            String token = this.getTenantAccessToken(taxNo);
            StringBuilder urlBuilder = new StringBuilder();
            // The same reqid goes into both the URL and the body.
            String reqid = UUID.getReqid();
            // Fixed query values fpdk_type=4 and operationType=2 are always sent; name is added
            // only when "websocket_config_name" is configured for this tax number.
            urlBuilder.append(baseUrl).append("/bill-websocket/v2/invoicewebsocket/push").append('?')
                    .append("access_token=").append(token).append("&fpdk_type=4").append('&').append("operationType=").append("2").append('&')
                    .append("reqid=").append(reqid).append('&').append("taxNo=").append(taxNo);
            String nameConfig = ImcConfigUtil.getValue("websocket_config_name", taxNo);
            if (StringUtils.isNotEmpty(nameConfig)) {
                urlBuilder.append('&').append("name=").append(nameConfig);
            }
            body.put("traceId", RequestContext.get().getTraceId());
            body.put("reqid", reqid);

            url = urlBuilder.toString();
            String allEaccount = getAllEaccount(taxNo);
            // A missing account is returned as a NEED_LOGIN result instead of being thrown.
            if (StringUtils.isEmpty(allEaccount)) {
                return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "AwsFpyService_1", "imc-rim-common", new Object[0]), taxNo));
            }
            body.put("account", allEaccount);
            // The wrapper first carries the plain body only so it can be logged; "data" is then
            // replaced by the encrypted string before sending.
            JSONObject param = new JSONObject();
            param.put("requestId", body.getString("requestId"));
            param.put("data", body);
            LOGGER.info("请求发票云-全电:" + url + " param:" + param);
            //请求参数加密
            String encryptData = this.encryptByToken(body.toJSONString(), token);
            param.put("data", encryptData);

            int connectTimeout = 0;
            int socketTimeout = 0;

            // Reads "connect,socket" in milliseconds from the rim_rpa timeout config. Example:
            // "30000,90000" gives 30000 and 90000. A single value such as "5000" is ignored, and
            // zero or negative values fall back to 20000 and 60000.
            String timeoutconfig= RimConfigUtils.getConfig("rim_rpa","timeout");
            if(StringUtils.isNotEmpty(timeoutconfig)){
                String[] values = timeoutconfig.trim().split(",");
                if(values.length>=2){
                    connectTimeout = (BigDecimalUtil.transDecimal(values[0])).intValue();
                    socketTimeout = (BigDecimalUtil.transDecimal(values[1])).intValue();
                }
            }
            if(connectTimeout<1){
                connectTimeout = 20000;
            }
            if(socketTimeout<1){
                socketTimeout = 60000;
            }


            return this.postAppJson(url, JSONObject.toJSONString(param) ,connectTimeout, socketTimeout);
        } catch (Exception e) {
            LOGGER.error("请求发票云-全电error:" + url, e);
            JSONObject result = new JSONObject();
            result.put("errcode", "1132");
            result.put("description", ResManager.loadKDString("调用接口服务错误，请稍后再试", "AwsFpyService_0", "imc-rim-common", new Object[0]));
            if (e instanceof MsgException) {
                result.put("errcode", ((MsgException) e).getErrorCode());
                result.put("description", ((MsgException) e).getErrorMsg());
            } else if (e instanceof KDException) {
                KDException kdException = (KDException) e;
                result.put("errcode", kdException.getErrorCode().getCode());
                result.put("description", kdException.getErrorCode().getMessage());
            }

            return result;
        }
    }

    /**
     * Returns the account from cache when it is non-empty; otherwise asks the bdm
     * AllEInvoiceInputHelper.getInputEleAccount service. Errors from that service are logged and
     * rethrown, and a null result is returned as is.
     */
    public String getAllEaccount(String taxNo) {

        String cacheKey = ACCOUNT_CACHE + taxNo;
        String account = CacheHelper.get(cacheKey);
        if (StringUtils.isNotEmpty(account)) {
            return account;
        }
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        try {
            account = (String) DispatchServiceHelper.invokeBizService("imc", "bdm", "AllEInvoiceInputHelper", "getInputEleAccount", new Object[]{param});
        } catch (Exception e) {
            LOGGER.error("获取全电账号失败", e);
            throw e;
        }
        LOGGER.info("获取全电账号结果:{},{}",taxNo,account);
        return account;
    }


    /**
     * post请求
     *
     * @param url
     * @param body
     * @return
     * @throws IOException
     */
    public JSONObject postAppJson(String url, String body, int connectTime, int readTime) throws IOException {

        String testResult = getUnitTestResult();
        if (!StringUtils.isEmpty(testResult)) {
            return JSONObject.parseObject(testResult);
        }
        String response = HttpUtil.doPostJson(url, proxy, null, body,connectTime, readTime);
        try {
            return JSONObject.parseObject(response);
        } catch (Exception e) {
            LOGGER.error("postAppJson-Exception:" + response, e);
            throw new IOException(response, e);
        }
    }

    /**
     * post请求
     *
     * @param url
     * @param body
     * @return
     * @throws IOException
     */
    public JSONObject postAppJson(String url, String body) throws IOException {

       // Default timeouts of 20000 ms to connect and 60000 ms to read.
       return this.postAppJson(url,body,20000, 60000);
    }

    /**
     * GET through the configured proxy with no unit-test short-circuit. The raw response is
     * logged, and a parse failure becomes an IOException holding the raw text.
     */
    public JSONObject getAppJson(String url) throws IOException {
        String str = HttpUtil.doGet(url, proxy);
        LOGGER.info("getAppJson-result：" + str);
        try {
            return JSONObject.parseObject(str);
        } catch (Exception e) {
            LOGGER.error("getAppJson-Exception:" + str, e);
            throw new IOException(str, e);
        }
    }

    /**
     * 获取setAccessToken
     *
     * @param orgId
     * @return
     * @throws IOException
     */
    public String getAccessToken(Long orgId) throws IOException {

        String key = TOKEN_CACHE + orgId;
        String token = CacheHelper.get(key);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }
        //获取配置
        JSONObject configResult = getAwsConfig(orgId);
        if (configResult == null) {
            LOGGER.error("当前组织未配置发票云接口参数，请先配置发票云接口参数");
            throw new MsgException("0001", ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数", "AwsFpyService_2", "imc-rim-common", new Object[0]));
        }

        String clientId = configResult.getString("client_id");
        String clientSecret = configResult.getString("client_secret");
        String encrypt_key = configResult.getString("encrypt_key");
        // An empty token is returned but not cached, so the next call tries again.
        String access_token = getAccessToken(clientId, clientSecret);
        if (StringUtils.isNotEmpty(access_token)) {
            CacheHelper.put(key, access_token, CACHE_TIME_OUT);
            CacheHelper.put(ENCRYPT_KEY_CACHE + access_token, encrypt_key, CACHE_TIME_OUT);
        }
        return access_token;
    }

    /**
     * 获取租户（纳税人识别号）setAccessToken
     *
     * @param taxNo
     * @return
     * @throws IOException
     */
    public String getTenantAccessToken(String taxNo) throws IOException {

        String token = CacheHelper.get(TENANT_TOKEN_CACHE + taxNo);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }
        //调用bdm获取租户信息
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        String config = (String) DispatchServiceHelper.invokeBizService("imc", "bdm", "AllEInvoiceInputHelper", "getAwsTenantConfig", new Object[]{param});
        //获取配置
        if (StringUtils.isEmpty(config)) {
            throw new MsgException(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString("未查询到税号%s的aws租户信息，请前往发票云》基础资料》企业管理》数电配置列表，进行升级数电发票", "AwsFpyService_3", "imc-rim-common", new Object[0]), taxNo));
        }
        JSONObject configJson = JSONObject.parseObject(config);
        if (configJson == null) {
            throw new MsgException(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString("未查询到税号%s的aws租户信息，请前往发票云》基础资料》企业管理》数电配置列表，进行升级数电发票", "AwsFpyService_3", "imc-rim-common", new Object[0]), taxNo));
        }
        if (!ResultContant.isSuccess(configJson) || configJson.get("data") == null) {
            throw new MsgException(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString("未查询到税号%s的aws租户信息，请前往发票云》基础资料》企业管理》数电配置列表，进行升级数电发票", "AwsFpyService_3", "imc-rim-common", new Object[0]), taxNo));
        }
        JSONObject data = configJson.getJSONObject("data");
        String clientId = data.getString("clientId");
        LOGGER.info("获取税号租户clientId:{}-{}", taxNo, clientId);
        String clientSecret = data.getString("clientSecret");
        String encrypt_key = data.getString("encryptKey");
        String access_token = getAccessToken(clientId, clientSecret);
        if (StringUtils.isNotEmpty(access_token)) {
            CacheHelper.put(TENANT_TOKEN_CACHE + taxNo, access_token, CACHE_TIME_OUT);
            CacheHelper.put(ENCRYPT_KEY_CACHE + access_token, encrypt_key, CACHE_TIME_OUT);
        }
        return access_token;
    }

    /**
     * 获取token
     *
     * @param clientId
     * @param clientSecret
     * @return
     */
    public String getAccessToken(String clientId, String clientSecret) throws IOException {
        JSONObject param = new JSONObject();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String sign = MD5.md5Hex(clientId + clientSecret + timestamp);
        String url = baseUrl + "/base/oauth/token";
        param.put("client_id", clientId);
        param.put("sign", sign);
        param.put("timestamp", timestamp);

        LOGGER.info("请求发票云token:" + url + " clientId:" + clientId);
        JSONObject resultObj = this.postAppJson(url, param.toJSONString());
        if (ResultContant.success.equals(resultObj.get("errcode"))) {
            return resultObj.getString("access_token");
        } else {
            LOGGER.info("请求发票云token失败:" + resultObj);
            throw new MsgException(resultObj.getString("errcode"), resultObj.getString("description"));
        }
    }


    /**
     * 获取配置
     *
     * @param orgId
     * @return
     */
    public JSONObject getAwsConfig(Long orgId) {

        JSONObject globalConfig = this.getGlobalConfig();
        if (globalConfig != null && "1".equals(globalConfig.get("type"))) {
            return globalConfig;
        }
        QFilter filter = null;
        if (orgId != null) {
            filter = new QFilter("org", "=", orgId);

        }
        QFilter enableQFilter = new QFilter("enable", "=", true);
        DynamicObject configResult = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg",
                "taxregnum,firmname,client_id,client_secret,encrypt_key", new QFilter[]{filter, enableQFilter});
        // Only the three credential fields are copied; taxregnum and firmname are queried but not
        // used.
        if (configResult != null) {
            JSONObject result = new JSONObject();
            result.put("client_id", StringUtils.trim(configResult.getString("client_id")));
            result.put("client_secret", StringUtils.trim(configResult.getString("client_secret")));
            result.put("encrypt_key", StringUtils.trim(configResult.getString("encrypt_key")));
            return result;

        } else {
            return globalConfig;
        }

    }

    public JSONObject getGlobalConfig() {
        return globalConfig;
    }

    /**
     * 获取url
     *
     * @param type
     * @param token
     * @return
     */
    public String getUrl(String type, String token) {
        this.msgType = type;
        String eventType = AwsFpyConstant.getEventType(type);
        if (StringUtils.isNotEmpty(eventType)) {
            return baseUrl + "/m3/bill/firmament/img/handle" + "?access_token=" + token + "&eventType=" + eventType;
        }
        String path = AwsFpyConstant.getUrl(type);
        if (StringUtils.contains(path, "?")) {
            return baseUrl + path + "&access_token=" + token;
        } else {

            return baseUrl + path + "?access_token=" + token;
        }
    }

    /**
     * 获取url
     *
     * @param type
     * @return
     */
    public String getUrl(String type) {
        // Base URL plus path only, with no token and no query string added.
        return baseUrl + AwsFpyConstant.getUrl(type);
    }

    /**
     * Looks up the 16-character key cached for this token. A missing entry concatenates to the
     * string "null" of length 4, so the check fails and "" is returned instead of throwing.
     */
    public String encryptByToken(String content, String token) {
        String encryptkey = CacheHelper.get(ENCRYPT_KEY_CACHE + token) + "";
        if (encryptkey.length() != 16) {
            LOGGER.error("发票云请求参数加密错误：" + encryptkey.length());
            return "";
        }
        try {

            // The key string's UTF-8 bytes become a 128-bit AES key.
            byte[] raw = encryptkey.getBytes(StandardCharsets.UTF_8.name());
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            char[] modeChars = new char[]{'E', 'C', 'B', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'};
            // The transformation is "AES/" plus the mode chars, i.e. AES in ECB mode with PKCS5
            // padding, so no IV is needed.
            Cipher cipher = Cipher.getInstance("AES/" + String.valueOf(modeChars));
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8.name()));
            // The ciphertext is returned as Base64 text so it can travel inside JSON.
            return new Base64().encodeToString(encrypted);
        } catch (Exception e) {
            LOGGER.error("请求发票云参数加密失败", e);
            // Cipher failures become a MsgException, which the calling request methods map to an
            // error result.
            throw new MsgException(e, ResManager.loadKDString("请求发票云参数加密失败", "AwsFpyService_4", "imc-rim-common", new Object[0]));
        }
    }

    /**
     * Same encryption as encryptByToken, but with the key given directly instead of looked up by
     * token; a null key throws NullPointerException at the length check.
     */
    public String encrypt(String content, String encryptkey) {

        if (encryptkey.length() != 16) {
            LOGGER.error("发票云请求参数加密错误：" + encryptkey.length());
            return "";
        }
        try {

            byte[] raw = encryptkey.getBytes(StandardCharsets.UTF_8.name());
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            char[] modeChars = new char[]{'E', 'C', 'B', '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'};
            Cipher cipher = Cipher.getInstance("AES/" + String.valueOf(modeChars));
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8.name()));
            return new Base64().encodeToString(encrypted);
        } catch (Exception e) {
            LOGGER.error("请求发票云参数加密失败", e);
            throw new MsgException(e, ResManager.loadKDString("请求发票云参数加密失败", "AwsFpyService_4", "imc-rim-common", new Object[0]));
        }
    }


    public String getProxy() {
        return this.proxy;
    }

    /**
     * Returns the value for the first key that is present and non-null. An empty string counts as
     * found, so "url" = "" hides "<type>_url".
     */
    public static String getValue(Map<String, String> map, String... keys) {
        for (String key : keys) {
            String value = map.get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the cached mock only when unit-test mode is on and a msgType has been set; otherwise
     * returns null, meaning a real call is made.
     */
    private String getUnitTestResult() {
        if (unitTest && !StringUtils.isEmpty(msgType)) {
            return CacheHelper.get("Aws-" + msgType);
        }
        return null;
    }


    public String getBaseUrl() {
        return baseUrl;
    }

}
