/*
 * Checks RimUserService's lookup-or-create of outside accounts in rim_user under tenant "tenant-r"
 * and user 4001. Calling again with the same values returns the same id, and an empty external
 * user gives 0. The id-based form reuses a row when client and open id match, or else makes a new
 * row for the same external user. getOpenid builds an MD5 hex of tenant id, type and external
 * user.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class RimUserServiceTest {

    @Test
    void outsideAccountsAreFoundOrMade() {
        // copyAndSet returns the context it installs, which getOpenid later takes as an argument.
        RequestContext rc = RequestContext.copyAndSet(new RequestContext("4001", 1L, "tenant-r", "http://127.0.0.1/"));
        Long id = RimUserService.createRimUser("RU-ext", "wx", "1", "RU-open-1", "Ann");
        assertEquals(id, RimUserService.createRimUser("RU-ext", "wx", "1", "RU-open-1", "Ann"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "rim_user");
        assertEquals(4001L, row.getDynamicObject("user").getLong("id"));
        assertEquals("RU-open-1", row.getString("open_id"));
        assertEquals(Long.valueOf(0L), RimUserService.createRimUser("", "wx", "1", "o", "n"));

        // the second form reuses the row when client and open id match, else binds them to its account
        assertEquals(id, RimUserService.createRimUser(id, "1", "RU-open-1", "Ann"));
        Long other = RimUserService.createRimUser(id, "2", "RU-open-2", "Ann");
        assertNotEquals(id, other);
        // The new row copies external_user "RU-ext" from the row whose id was passed in.
        assertEquals("RU-ext", BusinessDataServiceHelper.loadSingle(other, "rim_user").getString("external_user"));
        assertEquals(other, RimUserService.createRimUser(id, "2", "RU-open-2", "Ann"));

        // The input is plain concatenation: "tenant-r" + "wx" + "RU-ext".
        assertEquals(DigestUtils.md5Hex("tenant-rwxRU-ext"), RimUserService.getOpenid(rc, "wx", "RU-ext"));
    }
}
