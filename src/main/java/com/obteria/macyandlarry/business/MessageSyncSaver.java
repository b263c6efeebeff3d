/*
 * Copies the sync timestamps carried by a message group info into the account store, one per
 * message kind.
 */
package com.obteria.macyandlarry.business;

import android.content.Context;
import android.text.TextUtils;

import com.obteria.macyandlarry.entity.MessageGroupInfo;
import com.obteria.macyandlarry.util.AccountHelper;

/**
 * 消息同步时间保存
 */
public class MessageSyncSaver {


    /**
     * Each timestamp is saved only when it is non-empty, so a null or empty value leaves the
     * stored one unchanged; each kind goes to its own AccountHelper setter.
     */
    public void saveSyncTimestamps(Context context, MessageGroupInfo groupInfo) {
        try {
            if (!TextUtils.isEmpty(groupInfo.public_message_sync_at)) {
                AccountHelper.savePublicMessageSyncAt(context, groupInfo.public_message_sync_at);
            }
            if (!TextUtils.isEmpty(groupInfo.p2p_message_sync_at)) {
                AccountHelper.saveP2pMessageSyncAt(context,groupInfo.p2p_message_sync_at);
            }
            if (!TextUtils.isEmpty(groupInfo.group_message_sync_at)) {
                AccountHelper.saveGroupMessageSyncAt(context, groupInfo.group_message_sync_at);
            }
            if (!TextUtils.isEmpty(groupInfo.school_no_msg_sync_at)) {
                AccountHelper.saveSchoolNoMsgSyncAt(context, groupInfo.school_no_msg_sync_at);
            }
            if (!TextUtils.isEmpty(groupInfo.send_record_sync_at)) {
                AccountHelper.saveSendRecordSyncAt(context, groupInfo.send_record_sync_at);
            }
        } catch (Exception e) {
            // Any exception, including one from a null groupInfo, is printed and swallowed;
            // timestamps saved before it stay saved.
            e.printStackTrace();
        }
    }
}
