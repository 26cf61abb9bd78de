/*
 * Collects event payload classes as static nested types of an abstract outer class that has no
 * members of its own, so the outer class only serves as a namespace and is never instantiated.
 * Classes with no fields signal purely by their type. The rest carry values fixed in their
 * constructors and read through getters, except BatteryStateEvent, whose public fields can be read
 * and reassigned directly.
 */
package com.mi.suliao.eventbus;

import com.mi.suliao.business.data.UserContactInfo;

import java.util.ArrayList;

public abstract class VtalkEvent {

    /**
     * 变更引擎模式
     */
    public static class EngineChangeEvent {

    }

    /**
     * Holds the power level and charging flag as public mutable fields with no getters, so any
     * holder of the event can change them after construction.
     */
    public static final class BatteryStateEvent {
        public int power;
        public boolean isCharge;

        public BatteryStateEvent(int power, boolean isCharge) {
            this.power = power;
            this.isCharge = isCharge;
        }
    }
    /**
     * 非法的包通知
     */
    public static class InvalidPacketEvent {

        private long actionTime = 0;

        public InvalidPacketEvent(long actionTime) {
            this.actionTime = actionTime;
        }
    }

    /**
     * Pairs a group id with a time stamp; both default to 0 and are set only by the constructor.
     */
    public static class GroupStatusUpdateEvent {

        private long groupId = 0;
        private long timeStamp = 0;

        public GroupStatusUpdateEvent(long groupId, long timeStamp) {
            this.groupId = groupId;
            this.timeStamp = timeStamp;
        }

        public long getGroupId() {
            return groupId;
        }

        public long getTimeStamp() {
            return timeStamp;
        }
    }

    public static class GroupStatusQueryEvent {

        private long groupId = 0;

        public GroupStatusQueryEvent(long groupId) {
            this.groupId = groupId;
        }

        public long getGroupId() {
            return groupId;
        }
    }

    public static class GroupCacheChangeEvent {
        private int eventType;

        public GroupCacheChangeEvent(int eventType) {
            this.eventType = eventType;
        }

        public int getEventType() {
            return eventType;
        }
    }

    public static class ClearNotificationEvent {

    }

    public static class RefreshThreadListEvent {

    }



    public static class AvatarDataCacheChangeEvent {

    }

    public static class UserCacheChangeEvent {

        private int eventType;

        public UserCacheChangeEvent(int eventtype) {
            this.eventType = eventtype;
        }
    }

    public static class UploadContactSendEvent {

        /**
         * (0:  default;
         * 1: add;
         * 2: delete )
         */
        private int operationType;
        private ArrayList<UserContactInfo> userList;
        private int timeout;
        private long rid;

        /**
         * Stores the caller's list by reference, so later changes to that list show through
         * getUserList.
         */
        public UploadContactSendEvent(int operationType, ArrayList<UserContactInfo> userList, int timeout, long rid) {
            this.operationType = operationType;
            this.userList = userList;
            this.timeout = timeout;
            this.rid = rid;
        }

        public long getRid() {
            return rid;
        }


        public ArrayList<UserContactInfo> getUserList() {
            return userList;
        }


        public int getTimeout() {
            return timeout;
        }

        /**
         * operationType 1 means add and 2 means delete; 0 or any other value makes both this and
         * isDeleteOperation return false.
         */
        public boolean isAddOperation() {
            return operationType == 1;
        }

        public boolean isDeleteOperation() {
            return operationType == 2;
        }

    }

    public static class MilinkStatusChangeEvent {
    }

    /**
     * Carries an int event type whose values are not interpreted here; it defaults to 0.
     */
    public static class VoipAccountChangeEvent {
        private int eventType = 0;

        public VoipAccountChangeEvent(int eventType) {
            this.eventType = eventType;
        }

        public int getEventType() {
            return eventType;
        }
    }
}
