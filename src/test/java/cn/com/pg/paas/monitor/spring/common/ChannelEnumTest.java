/*
 * Checks ChannelEnum.fromStr on its own. Null or blank input gives WX_MINI, and the two known
 * names match in any case.
 */
package cn.com.pg.paas.monitor.spring.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ChannelEnumTest {

    @Test
    void fromStrKnowsTwoNamesAndDefaultsBlankToWxMini() {
        assertEquals(ChannelEnum.WX_MINI, ChannelEnum.fromStr(null));
        assertEquals(ChannelEnum.WX_MINI, ChannelEnum.fromStr("  "));
        assertEquals(ChannelEnum.DOUYIN, ChannelEnum.fromStr("DouYin"));
        assertEquals(ChannelEnum.WX_MINI, ChannelEnum.fromStr("WECHATMINI"));
        // An unknown name gives null, not the default.
        assertNull(ChannelEnum.fromStr("WX_VIDEO"));
    }
}
