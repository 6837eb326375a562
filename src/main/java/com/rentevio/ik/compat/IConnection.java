package com.rentevio.ik.compat;

/**
 * The connection to the classroom PC (port 37373). It is connected once the PC has sent its server
 * information; name and class-service support come from that message.
 */
public interface IConnection {

    boolean isConnected();

    String getServerIp();

    String getServerName();

    /**
     * Whether the PC runs the class service, so the student side may be started.
     */
    boolean isSupportStudentInteract();

    /**
     * The address the user last connected to; kept across launches.
     */
    String getLastServerAddress();

    void clearServerAddressHistory();

    void connectFromUser(String ip);

    void disconnectFromUser();

    void setOnClientExceptionListener(OnClientExceptionListener listener);

    void addOnClientStateListener(OnClientStateListener listener);

    IMediaLive getMediaLiveStudio();

    ITools getTools();
}
