/*
 * Holds the push message type codes that need names and maps any type code to a display title.
 * isSourceType and getTypeTitle both use the SCHOOL_ACCOUNT and SYSTEM constants, so changing
 * either constant changes both checks at once.
 */
package com.obteria.macyandlarry.business;

/** The message types that the push service delivers, and their titles. */
public class MessageTypes {
    public static final int SCHOOL_ACCOUNT = 17;
    public static final int SYSTEM = 4116;

    public static class MessageTypeUtil {
        /** Types whose message names its own source (message_source) instead of a sender. */
        public static boolean isSourceType(int messageType) {
            // Only these two codes count; every other type, unknown ones included, is treated as
            // having a sender.
            return messageType == SCHOOL_ACCOUNT || messageType == SYSTEM;
        }

        public static String getTypeTitle(int messageType) {
            // Several codes share a title: 6, 7 and 10 share one, and so do 12 and 13. Any code
            // without a case, negatives included, falls to the default title.
            switch (messageType) {
                case 5:
                    return "每日推荐";
                case 6:
                case 7:
                case 10:
                    return "通知";
                case 8:
                    return "请假";
                case 9:
                    return "作业";
                case 11:
                    return "老师推荐";
                case 12:
                case 13:
                    return "公告";
                case 14:
                    return "学生考勤";
                case SCHOOL_ACCOUNT:
                    return "学校号";
                case 20:
                    return "评价";
                case SYSTEM:
                    return "系统消息";
                default:
                    return "优教通";
            }
        }
    }
}
