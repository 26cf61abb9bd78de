/*
 * Log-off event recording where log-off was entered from and whether an API call caused it.
 */
package com.mi.suliao.business.event;

public class UserLogOffEvent {
    private String logoffEnterence;
    private boolean userLogOff;
    /**
     * The no-argument form leaves the entrance null and the flag false; the one-argument form also
     * leaves the flag false.
     */
    public UserLogOffEvent() {
    }
    public UserLogOffEvent(String entrance) {
        logoffEnterence = entrance;
    }
    public UserLogOffEvent(String entrance,boolean apiLogoff) {
        logoffEnterence = entrance;
        userLogOff = apiLogoff;
    }
    public String getLogoffEnterence() {
        return logoffEnterence;
    }
    public boolean isUserLogOff() {
        return userLogOff;
    }
};
