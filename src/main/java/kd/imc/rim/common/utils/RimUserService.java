/*
 * Finds or creates rim_user records that tie the current platform user, read from the request
 * context, to an external identity. It also derives an open id by hashing the tenant, the resource
 * and the external user id. Both createRimUser variants query first and insert a new record only
 * when nothing matches, then return the record's id. The second variant reuses the external user
 * and resource of an existing record when the client type or open id differs.
 */
package kd.imc.rim.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RimUserService {

    /**
     * Looks for a record matching the external user, the resource and the current user id, and
     * returns its id on a hit. Otherwise it builds and saves a new record and returns the id read
     * back from that object. An empty extendUser returns 0 without querying or saving anything.
     */
    public static Long createRimUser(String extendUser, String resource, String clientType, String openId, String openName) {
        if (!StringUtils.isEmpty(extendUser)) {
            Long erpUser = Long.valueOf(RequestContext.get().getUserId());
            QFilter filter1 = new QFilter("external_user", "=", extendUser);
            QFilter filter2 = new QFilter("resource", "=", resource);
            QFilter filteruser = new QFilter("user", "=", erpUser);
            // The three filters are passed together, so all of them must match; only id is used
            // from the result.
            DynamicObject userObj = QueryServiceHelper.queryOne("rim_user", "id,user", new QFilter[]{filter1, filter2, filteruser});
            if (userObj != null) {
                return userObj.getLong("id");
            }
            userObj = BusinessDataServiceHelper.newDynamicObject("rim_user");
            userObj.set("user", erpUser);
            userObj.set("external_user", extendUser);
            userObj.set("resource", resource);
            userObj.set("client_type", clientType);
            userObj.set("open_id", openId);
            userObj.set("open_name", openName);
            userObj.set("create_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{userObj});
            return userObj.getLong("id");
        } else {

            return 0L;
        }
    }

    /**
     * If rimUserId names a record whose client_type and open_id already equal the arguments, that
     * id is returned at once. Otherwise the record's external_user and resource are carried over.
     * A null, zero, negative or unknown id leaves both as empty strings, so the lookup and any new
     * record use empty values.
     */
    public static Long createRimUser(Long rimUserId, String clientType, String openId, String openName) {
        String extendUser = "";
        String resource = "";
        if (rimUserId != null && rimUserId > 0) {
            DynamicObject userObj = BusinessDataServiceHelper.loadSingle(rimUserId, "rim_user");
            if (userObj != null) {
                // clientType and openId are dereferenced here, so both must be non-null whenever a
                // record was loaded.
                if (clientType.equals(userObj.getString("client_type")) && openId.equals(userObj.getString("open_id"))) {
                    return userObj.getLong("id");
                }
                extendUser = userObj.getString("external_user");
                resource = userObj.getString("resource");
            }
        }


        Long erpUser = Long.valueOf(RequestContext.get().getUserId());
        QFilter filter1 = new QFilter("external_user", "=", extendUser);
        QFilter filter2 = new QFilter("resource", "=", resource);
        QFilter openIdFilter = new QFilter("open_id", "=", openId);
        QFilter clientTypeFilter = new QFilter("client_type", "=", clientType);
        // Unlike the other overload, this lookup does not filter on user, so it can return a
        // record created under a different platform user.
        DynamicObject userObj = QueryServiceHelper.queryOne("rim_user", "id,user", new QFilter[]{filter1, filter2, openIdFilter, clientTypeFilter});
        if (userObj != null) {
            return userObj.getLong("id");
        }
        userObj = BusinessDataServiceHelper.newDynamicObject("rim_user");
        userObj.set("user", erpUser);
        userObj.set("external_user", extendUser);
        userObj.set("resource", resource);
        userObj.set("client_type", clientType);
        userObj.set("open_id", openId);
        userObj.set("open_name", openName);
        userObj.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{userObj});
        return userObj.getLong("id");

    }

    public static String getOpenid(RequestContext context, String resource, String extenduserId) {
        // The three parts are joined with no separator before MD5 hex encoding, so the same inputs
        // always give the same open id.
        return MD5.md5Hex(context.getTenantId() + resource + extenduserId);
    }
}
