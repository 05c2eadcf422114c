/*
 * Checks that AttachConstant maps file type codes to icon URLs, with null for a code that has no
 * icon, and that isLocalIcon accepts the icons it hands out while rejecting other paths and null.
 */
package kd.imc.rim.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AttachConstantTest {

    @Test
    void iconsFollowTheFileTypeAndAreKnownAsLocal() {
        assertEquals(AttachConstant.ATTACH_PDF_ICON, AttachConstant.getAttachIconUrl("1"));
        assertEquals(AttachConstant.ATTACH_PPT_ICON, AttachConstant.getAttachIconUrl("7"));
        assertNull(AttachConstant.getAttachIconUrl("3"));
        assertTrue(AttachConstant.isLocalIcon(AttachConstant.getAttachIconUrl("6")));
        // A path of the same shape that getAttachIconUrl did not produce is not counted as local.
        assertFalse(AttachConstant.isLocalIcon("/icons/pc/label/other.png"));
        assertFalse(AttachConstant.isLocalIcon(null));
    }
}
