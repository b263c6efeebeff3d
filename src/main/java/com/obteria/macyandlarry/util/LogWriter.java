/*
 * Appends timestamped debug messages to files in the external storage root, and only while
 * AppConfig.debugMode is true. writeToFile is the shared write step: it builds the path and
 * appends one line through FileUtils.appendFile. The subclasses reuse it with their own file
 * names.
 */
package com.obteria.macyandlarry.util;

import android.os.Environment;

import java.util.Date;

/**
 * 写日志工具
 *
 */
public class LogWriter
{

    /**
     * Exceptions from formatting or writing are printed, so logging never throws to the caller.
     */
    public synchronized static void writeLog(String msg)
    {
        try
        {
            if (AppConfig.debugMode)
            {
                String dateString = StringUtil.formatDate(new Date(), " dd HH:mm:ss SSS");
                writeToFile("mfuxinlog2.txt", msg + "--" + dateString);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected static void writeToFile(String fileName, String info)
    {
        try
        {
            FileUtils fileUtils = new FileUtils();
            // The file sits directly in the external storage root, for example
            // "<root>/mfuxinlog2.txt".
            String logPath = Environment.getExternalStorageDirectory() + "/" + fileName;
            // 输出程序运行信息log
            fileUtils.appendFile(logPath, info + "\r\n");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
