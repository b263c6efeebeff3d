/*
 * Plain holder for one file's format, name, size, saved path and an upload flag. Only the flag is
 * set by the constructor, so every other field stays null or zero until its setter is called.
 */
package com.obteria.macyandlarry.entity;

/** A file to download, with its size, where it is saved and whether it is done. */
public class FileInfo {
    private String fileFormat;
    private String fileName;
    private long filesize;
    private String filePath;
    private boolean upload;

    /**
     * The flag passed here is the only value fixed at construction, and setUpload can still change
     * it later.
     */
    public FileInfo(boolean upload) {
        this.upload = upload;
    }

    public void setFileFormat(String fileFormat) { this.fileFormat = fileFormat; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public long getFilesize() { return filesize; }
    public void setFilesize(long filesize) { this.filesize = filesize; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public boolean isUpload() { return upload; }
    public void setUpload(boolean upload) { this.upload = upload; }
}
