/*
 * Sends two broadcasts when a chat message arrives: "showtabtip" naming the main_tab_chat tab,
 * then the CHATLIST action with state "haveMessage". It uses one shared, stateless instance.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.content.Intent;

/**
 * 主界面中用于发送聊天消息提醒的助手类
 */
public class TabTipSender {

    private static TabTipSender instance = new TabTipSender();

    public static TabTipSender getInstance() {
        return instance;
    }

    /**
     * 发送当前收到的消息是否为新消息的Intent
     *
     * @param context 上下文对象
     */

    public void sendChatTip(Context context) {
        //聊天列表
        Intent intent = new Intent("showtabtip");
        intent.putExtra("info", "main_tab_chat");
        context.sendBroadcast(intent);

        //如果是在聊天列表界面选择时，通知更新显示新消息标记
        Intent info = new Intent("com.obteria.macyandlarry.activity.CHATLIST").putExtra("state",
                "haveMessage");
        context.sendBroadcast(info);
    }

}
