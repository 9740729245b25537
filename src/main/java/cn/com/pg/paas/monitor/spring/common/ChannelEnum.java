/*
 * Maps a channel name from input text to a ChannelEnum constant.
 */
package cn.com.pg.paas.monitor.spring.common;

import org.apache.commons.lang3.StringUtils;

public enum ChannelEnum {

    DOUYIN,
    WX_MINI,
    WX_VIDEO;

    /**
     * Blank input and "wechatmini" in any case give WX_MINI, and "douyin" gives DOUYIN; anything
     * else, including "wx_video", returns null, so callers must handle null.
     */
    public static ChannelEnum fromStr(String channelName) {
        if (StringUtils.isBlank(channelName)) {
            return WX_MINI;
        }
        if (StringUtils.equalsIgnoreCase("douyin", channelName)) {
            return DOUYIN;
        }
        if (StringUtils.equalsIgnoreCase("wechatmini", channelName)) {
            return WX_MINI;
        }
        return null;
    }

}
