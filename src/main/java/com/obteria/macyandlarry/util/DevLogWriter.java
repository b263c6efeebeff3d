package com.obteria.macyandlarry.util;

import java.util.Date;

/**
 * 开发日志输出工具
 *
 */
public class DevLogWriter extends LogWriter
{

    /**
     * Adds its own "\r\n" before the process id, and writeToFile adds another, so each entry spans
     * two lines.
     */
    public synchronized static void writeDevLog(String msg)
    {
        if (AppConfig.debugMode)
        {
            String dateString = StringUtil.formatDate(new Date(), " dd HH:mm:ss");
            writeToFile("uxindevlog.txt", msg + "--" + dateString + "\r\n当前进程id:" + android.os.Process.myPid());
        }
    }
}
