package com.mi.suliao.business.utils;

/**
 * Build flavour and the HTTP endpoints of the account service.
 */
public class Constants {

    /**
     * The release channel this build is published on. "DEBUG" turns on the developer extras,
     * "forserver" the server-address controls; the other flags below follow from it.
     */
    public static final String RELEASE_CHANNEL = "default";

    public static final boolean isDebugBuild = "DEBUG".equals(RELEASE_CHANNEL);
    public static final boolean isTestBuild = "TEST".equals(RELEASE_CHANNEL);
    public static final boolean isRCBuild = "RC".equals(RELEASE_CHANNEL);
    /** Manual builds let the user pick the connection mode in the settings. */
    public static final boolean isManualChannel = "MANUAL".equals(RELEASE_CHANNEL);

    /** Account service: sends the verify code (the voip ticket) by SMS; "?p=<json>" follows. */
    public static final String GET_VOIP_TICKET =
            "https://api.chat-backend.example/ucenter/safe/v2/getVoipTicket";
    /** Account service: activates the number with the code received; "?p=<json>" follows. */
    public static final String ACTIVATE_VOIP =
            "https://api.chat-backend.example/ucenter/safe/v2/activateVoip";
}
