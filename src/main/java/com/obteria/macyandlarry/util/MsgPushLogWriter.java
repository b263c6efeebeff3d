/*
 * When debug mode is on, appends each message to MsgPushService.txt in external storage with a
 * timestamp and the current process id on a second line.
 */
package com.obteria.macyandlarry.util;

import java.util.Date;

/**
 * 消息推送日志输出工具
 *
 */
public class MsgPushLogWriter extends LogWriter
{

    public synchronized static void writeMsgPushLog(String msg)
    {
        if (AppConfig.debugMode)
        {
            String dateString = StringUtil.formatDate(new Date(), " dd HH:mm:ss");
            writeToFile("MsgPushService.txt", msg + "--" + dateString + "\r\n当前进程id:" + android.os.Process.myPid());
        }
    }
}
