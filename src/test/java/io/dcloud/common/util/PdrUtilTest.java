/*
 * Checks PdrUtil's size parsing: an optional px suffix, scaling, and the default for empty text or
 * another unit such as dp, which Float.parseFloat rejects; parseInt truncates, so 12.9px gives 12.
 */
package io.dcloud.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PdrUtilTest {
    @Test
    public void sizesParseWithOrWithoutPxAndFallBackToTheDefault() {
        assertEquals(60f, PdrUtil.parseFloat("60px", 1f, 1f), 0f);
        assertEquals(25f, PdrUtil.parseFloat("12.5", 2f, 1f), 0f);
        assertEquals(7f, PdrUtil.parseFloat("", 1f, 7f), 0f);
        assertEquals(7f, PdrUtil.parseFloat("60dp", 1f, 7f), 0f);
        assertEquals(12, PdrUtil.parseInt("12.9px", 1, 3));
    }
}
