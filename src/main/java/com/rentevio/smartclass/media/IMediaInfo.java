/*
 * Describes a media stream: its play address, name and origin.
 */
package com.rentevio.smartclass.media;

/**
 * 媒体流信息
 */
public interface IMediaInfo {

    // 播放地址，如 live://设备ID/会话ID
    String getSource();

    // 来源名称，来自服务端时为空
    String getName();

    boolean isFromAirplay();

    boolean isFromServer();
}
