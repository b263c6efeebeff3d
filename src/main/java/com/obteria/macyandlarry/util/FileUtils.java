/*
 * Offers small file and string helpers: integer parsing with a fallback, extraction of a regex
 * group, and plain-text read, overwrite and append operations on paths. Each I/O method swallows
 * or prints its own exceptions and closes its stream in finally, so callers never see an exception
 * and must treat an empty or unchanged result as a possible failure.
 */
package com.obteria.macyandlarry.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件操作类
 */
public class FileUtils
{
    /**
     * The input is trimmed first, so " 42 " gives 42, while null or "abc" return def.
     */
    public static int parseIntOrDefault(String str, int def)
    {
        try
        {
            return Integer.parseInt(str.trim());
        }
        catch (NumberFormatException e)
        {
        }
        catch (NullPointerException e)
        {
        }
        catch (Exception e)
        {
        }
        return def;
    }

    /**
     * Returns group 1 of the first match, or "" when nothing matches; the regex is compiled again
     * on each call.
     */
    public static String findRegexGroup(String content, String regex)
    {
        String result = "";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(content);
        List<String> groups = new ArrayList<String>();
        if (m.find())
        {
            result = m.group(1);
        }
        return result;
    }

    public static void createNumberedFiles(String[] args)
    {
        for (long i = 0; i < 1000000000; i++)
        {
            FileUtils fu = new FileUtils();
            fu.appendFile("c:\\password.txt", String.valueOf(i));
            System.out.println("is create:" + i);
        }
    }

    public boolean fileExists(String fileName)
    {
        boolean exists = false;
        try
        {
            File f = new File(fileName);
            exists = f.exists();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * Line breaks are dropped, so a file holding "a" and "b" on two lines reads as "ab". Any read
     * error returns the text gathered up to that point, or "".
     */
    public String readFile(String filename)
    {
        String file = "";
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(filename)));
            String line = "";
            while ((line = reader.readLine()) != null)
            {
                // Uses string concatenation in a loop, so the cost grows with the square of the
                // file size.
                file += line;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            FileUtil.closeQuietly(reader);
        }
        return file;
    }

    /**
     * Replaces the whole file with line, adding no newline. Errors are printed and leave no
     * exception for the caller.
     */
    public void writeFile(String filename, String line)
    {
        FileWriter fw = null;
        try
        {
            fw = new FileWriter(filename);
            fw.write(line, 0, line.length());
            fw.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            FileUtil.closeQuietly(fw);
        }
    }

    /**
     * Creates missing parent directories, then appends line without adding a newline, or creates
     * the file when it does not exist yet.
     */
    public void appendFile(String fileName, String line)
    {
        FileWriter fw = null;
        try
        {
            String path = "";
            // The parent directory is cut at the last "/", or else at the last "\\", so
            // "/sdcard/log.txt" gives "/sdcard".
            int pt = fileName.lastIndexOf("/");
            if (pt < 0 && fileName.lastIndexOf("\\") > 0)
            {
                pt = fileName.lastIndexOf("\\");
            }
            if (pt > 0)
            {
                path = fileName.substring(0, pt);
            }
            File dir = new File(path);
            if (!dir.exists())
            {
                dir.mkdirs();
            }
            // Both branches write the same text; only the FileWriter append flag differs,
            // depending on whether the file exists.
            if (new File(fileName).exists())
            {
                fw = new FileWriter(fileName, true);
                fw.write(line, 0, line.length());
                fw.flush();
            }
            else
            {
                fw = new FileWriter(fileName, false);
                fw.write(line, 0, line.length());
                fw.flush();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            FileUtil.closeQuietly(fw);
        }
    }

    /**
     * Appends line followed by the platform line separator through PrintWriter.println.
     */
    public void appendLine(String fileName, String line)
    {
        PrintWriter writer = null;
        try
        {
            // The name must contain "/"; otherwise substring throws, the exception is printed and
            // nothing is written.
            File dir = new File(fileName.substring(0, fileName.lastIndexOf("/")));
            if (!dir.exists())
            {
                dir.mkdirs();
            }
            writer = new PrintWriter(new FileOutputStream(fileName, true));
            writer.println(line);
            writer.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (null != writer)
                {
                    writer.close();
                    writer = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
