/*
 * String constants naming statistics events, counters and server operations, grouped by prefix and
 * spelled either with dots or with underscores. Only the value matters to anything that receives
 * it, so two constants with different names but the same spelling would be indistinguishable, and
 * one whose value starts with another's value is caught by a prefix match on it. AC_CALL_FACTOR is
 * the fixed first argument StatisticUtils.addToMiLinkMonitor passes to MiLinkMonitor.trace.
 */
package com.mi.suliao.business.utils;

public class StatisticKey {

    /**
     * Of the AC_ constants only AC_ACCOUNT and AC_Downed_Time carry an "ac_" prefix in their
     * values; the others are bare names.
     */
    public static final String AC_CALL_FACTOR = "call_factor";
    public static final String AC_DElAY_FACTOR = "delay_factor";
    public static final String AC_ACCOUNT = "ac_account";
    public static final String AC_CRITICAL_ERROR = "critical_error";
    public static final String AC_UPLOAD_CONTACT = "upload_contact";
    /**
     * Differs from PhotoDownLoaded only by the leading "ac_", so the two are separate keys.
     */
    public static final String AC_Downed_Time = "ac_photo_downed_time";

    /**
     * Dot-separated; the third value repeats "process" and must be matched as written.
     */
    public static final String PROCESS_UPLOAD_CONTACTS = "process.upload.contacts";
    public static final String PROCESS_MSG_UPLOAD_CONTACTS = "process.msg.upload.contacts";
    public static final String PROCESS_PROCESS_UPDATE_USER_PROFILE_RSP = "process.process.update.user.profile.rsp";
    /**
     * Uses "k3" with underscores, unlike the "voip.ks3." values below, so a search on either
     * spelling misses the other.
     */
    public static final String GET_K3_UPLOAD_TOKEN = "get_k3_upload_token";

    public static final String ON_HTTP_LOGIN = "on.http.login";
    public static final String PhotoDownLoaded = "photo_downed_time";

    /**
     * These engine keys use dots, while ENGINE_INIT and the later engine keys use underscores, so
     * "engine.p2p.init" and "engine_init" are unrelated strings.
     */
    public static final String ENGINE_P2P_INIT = "engine.p2p.init";
    public static final String ENGINE_ACCESS_OPEN = "engine.access.open";
    public static final String ENGINE_CONFERENCE_INIT = "engine.conf.init";


    /**
     * Two namespaces appear here: "app_voip." for BIND_ICON, UPLOAD_AVATAR and START_LOGIN, and
     * "voip." for the rest; START_LOGIN's value holds no "login" text.
     */
    public static final String BIND_ICON = "app_voip.user.bindicon";
    public static final String UPLOAD_AVATAR = "app_voip.user.upload.avatar";
    public static final String LOGIN = "voip.user_https.login";
    public static final String SEND_VERIFY_CODE = "voip.user_https.sendverifycode";
    public static final String RESEND_VERIFY_CODE = "voip.user_https.resendverifycode";
    public static final String SEND_VERIFY_CODE_AND_LOGIN = "voip.user_https.sendverifycodeandlogin";
    public static final String START_LOGIN = "app_voip.autoreadverifycode";
    /**
     * The ks3 values share the "voip.ks3." prefix; UPLOAD_FILE and UPLOAD_FILE_M differ as
     * "uploadfile" and "uploadslice".
     */
    public static final String DOWN_LOAD_FILE = "voip.ks3.download";
    public static final String UPLOAD_FILE = "voip.ks3.uploadfile";
    public static final String SLICING_FILE = "voip.ks3.slicefile";
    public static final String UPLOAD_FILE_M = "voip.ks3.uploadslice";
    public static final String UPLOAD_LOG = "voip.uploadlog";

    /**
     * The UMENG_ prefix is only in the names; the values are bare event names.
     */
    public static final String UMENG_VIDEO_CALL_OUT = "video_call_out";
    public static final String UMENG_RING_AND_TIME_OUT = "ring_and_time_out";
    public static final String UMENG_CANCEL_CALL = "cancel_call";
    public static final String UMENG_ACCEPT_CALL_SUCCESS = "accept_call_success";
    public static final String UMENG_HANG_UP_CALL = "hang_up_call";
    public static final String UMENG_ACCEPT_BARRAGE_ACCOUNT = "accept_barrage_account";
    public static final String UMENG_GROUP_VIDEO_CALL_OUT = "group_video_call_out";
    public static final String UMENG_GROUP_AUDIO_CALL_OUT = "group_audio_call_out";
    public static final String UMENG_PARTICIPATE_IN_CALL_ACCOUNT = "participate_in_call_account";
    public static final String UMENG_AUDIO_CALL_OUT = "audio_call_out";
    public static final String UMENG_CALLS_HANG_UP = "calls_hang_up";
    public static final String UMENG_CALL_NO_CRASH_SUCCESS = "call_no_crash_success";
    public static final String UMENG_VIDEO_MESSAGE = "video_message";
    public static final String UMENG_AUDIO_MESSAGE = "audio_message";
    public static final String UMENG_ONCLICK_MESSAGE = "click_message";
    public static final String UMENG_SEND_MESSAGE_SUCCESS = "send_message_success";
    /**
     * Its value starts with UMENG_SEND_MESSAGE_SUCCESS's value, so a prefix match on
     * "send_message_success" counts both.
     */
    public static final String UMENG_SEND_MESSAGE_OTHER = "send_message_success_other";
    public static final String UMENG_CALL_OUT_RING = "call_out_ring";
    public static final String UMENG_CALL_OUT_SUCCESS = "call_out_success";
    public static final String UMENG_CALL_OUT_DENY = "call_out_deny";
    public static final String UMENG_CALL_OUT_BUSY = "call_out_busy";
    public static final String UMENG_CALL_CANCEL_FOR_NORMAL = "call_cancel_for_normal";
    public static final String UMENG_CALL_CANCEL_FOR_SIGNAL_ERROR = "call_cancel_for_signal_error";
    public static final String UMENG_CALL_CANCEL_FOR_ENGINE_ERROR = "call_cancel_for_engine_error";
    public static final String UMENG_CALL_CANCEL_FOR_OTHER = "call_cancel_for_other";
    public static final String UMENG_OPEN_MASK = "open_mask";
    public static final String UMENG_POP_OUT_CALL_IN_VIEW_SUCCESS = "pop_out_call_in_view_success";
    public static final String UMENG_CLICK_CHANGE_MASK = "click_change_mask";
    /**
     * The value drops the "click_" that the name carries.
     */
    public static final String UMENG_CLICK_CONFIRM_SELECT_MASK = "confirm_select_mask";
    public static final String UMENG_CLICK_SEND_MESSAGE = "click_send_message";
    public static final String UMENG_CALL_NO_CRASH_SUMMARY = "call_no_crash_summary";
    public static final String UMENG_HANG_UP_CALL_BY_CALLER = "hang_up_call_by_caller";


    /**
     * ENGINE_INIT_TIMEOUT's value begins with this one, "engine_init", so prefix matching on it
     * also hits the timeout key.
     */
    public static final String ENGINE_INIT = "engine_init";

    // for SIGNAL
    public static final String SIGNAL_INIT = "signal_init";
    /**
     * Signal keys; the two access-server errors are split into call-out and call-in variants.
     */
    public static final String SIGNAL_P2P_ACCEPT = "signal_p2p_accept";
    public static final String SIGNAL_ESTABLISH = "signal_establish";
    public static final String INVITE_TIMEOUT = "invite_timeout";
    public static final String ACCEPT_TIMEOUT = "accept_timeout";
    public static final String INVITE_ERROR = "invite_error";
    public static final String ACCEPT_ERROR = "accept_error";
    public static final String BUSY_ERROR = "busy_error";
    public static final String ACCESS_SERVER_ERROR_CALL_OUT = "access_server_error_call_out";
    public static final String ACCESS_SERVER_ERROR_CALL_IN = "access_server_error_call_in";

    // ENGINE
    public static final String ENGINE_CONNECTION_LOST = "engine_connection_lost";
    /**
     * Paired by direction: each _CALL_OUT value has a _CALL_IN twin, here and in the
     * engine-establish keys at the end.
     */
    public static final String ENGINE_ERROR_CALL_OUT = "engine_error_call_out";
    public static final String ENGINE_ERROR_CALL_IN = "engine_error_call_in";
    public static final String JOIN_ROOM_TIMEOUT_CALL_OUT = "join_room_timeout_call_out";
    public static final String JOIN_ROOM_TIMEOUT_CALL_IN = "join_room_timeout_call_in";

    // RING
    public static final String RING_TIMEOUT = "ring_timeout";
    public static final String RING_ERROR = "ring_error";

    /**
     * Each stage has a positive and an active variant, spelled with those words as suffix.
     */
    public static final String RING_POSITIVE_DELAY = "ring_positive_delay";
    public static final String RING_ACTIVE_DELAY = "ring_active_delay";
    public static final String CAMERA_START_POSITIVE_DELAY = "camera_start_positive_delay";
    public static final String CAMERA_START_ACTIVE_DELAY = "camera_start_active_delay";
    public static final String VIDEO_START_POSITIVE_DELAY = "video_start_positive_delay";
    public static final String VIDEO_START_ACTIVE_DELAY = "video_start_active_delay";
    public static final String SIGNAL_HEART_BEAT_TIME_OUT = "signal_heart_beat_time_out";
    public static final String ENGINE_INIT_TIMEOUT = "engine_init_timeout";

    /**
     * CALL_NO_CRASH's value is a prefix of "call_no_crash_success" and "call_no_crash_summary",
     * the values of two UMENG_ constants above.
     */
    public static final String CALL_SESSION_ID = "call_session_id";
    public static final String CALL_NORMAL_END = "call_normal_end";
    public static final String CALL_NO_CRASH = "call_no_crash";

    public static final String APP_CRASH = "app_crash";
    /**
     * Dot form "engine.crash", unlike APP_CRASH and the underscore engine keys.
     */
    public static final String ENGINE_CRASH = "engine.crash";

    public static final String ENGINE_ESTABLISH_CALL_OUT = "engine_establish_call_out";
    public static final String ENGINE_ESTABLISH_CALL_IN = "engine_establish_call_in";
}
