/*
 * When debug mode is on, appends each message to aurlparalog.txt in external storage, with a
 * timestamp that includes milliseconds.
 */
package com.obteria.macyandlarry.util;

import java.util.Date;

/**
 * url参数日志输出工具
 *
 */
public class UrlParaLogWriter extends LogWriter
{

    public synchronized static void writeUrlParaLog(String msg)
    {
        if (AppConfig.debugMode)
        {
            String dateString = StringUtil.formatDate(new Date(), " dd HH:mm:ss SSS");
            writeToFile("aurlparalog.txt", msg + "--" + dateString);
        }
    }
}
