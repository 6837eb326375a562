/*
 * Lets the app supply its own registration message and turn the server's reply into a ServerInfo,
 * an immutable pair of server id and name. RemoteControl.setOnClientRegisterListener hands the
 * listener straight to Client.
 */
package com.rentevio.smartclass.core;

import com.rentevio.net.msg.Msg;

/**
 * 自定义客户端注册：编码注册信息，解码服务器的应答
 */
public interface OnClientRegisterListener {

    /**
     * 连接成功后发送给服务器的注册信息
     */
    Msg onEncodeClientInfo();

    /**
     * 解码服务器信息
     *
     * @return 服务器信息，不是应答消息时返回null
     */
    ServerInfo onDecodeServerInfo(Msg respMsg);

    class ServerInfo {
        private final String serverId;
        private final String serverName;

        public ServerInfo(String serverId, String serverName) {
            this.serverId = serverId;
            this.serverName = serverName;
        }

        public String getServerId() {
            return serverId;
        }

        public String getServerName() {
            return serverName;
        }
    }
}
