/*
 * Holds one file sent to a fixed set of students and averages their reported percentages into one
 * overall figure. Each listed id starts at 0, and updates from ids outside that set are ignored.
 * The file name and size are read once in the constructor, and a null file gives the name null and
 * size 0.
 */
package com.rentevio.smartclass.teacher.handler;

import java.io.File;
import java.util.HashMap;

public final class TransferTask {
    private final File file;
    private final long fileSize;
    private final String url;
    private final String[] ids;
    private final HashMap<String, Integer> progressById; // 保存每个学生的上传进度
    private final String fileName;
    private int progress; // 保存当前总的上传进度
    private boolean done;

    public TransferTask(String[] ids, String url, File file) {
        this.ids = ids;
        this.url = url;
        this.file = file;

        progressById = new HashMap<>();
        for (String id : ids) {
            progressById.put(id, 0);
        }

        if (file != null) {
            fileName = file.getName();
            fileSize = file.length();
        } else {
            fileName = "null";
            fileSize = 0;
        }
    }

    public int getProgress() {
        return progress;
    }

    public void updateProgress(String senderId, int progress) {
        if (progressById.containsKey(senderId)) {
            progressById.put(senderId, progress);

            int sum = 0;
            for (Integer n : progressById.values()) {
                sum += n;
            }

            // Integer division of the sum by ids.length: students at 100, 50 and 0 give 150 / 3 =
            // 50. Duplicate ids share one map entry but each still counts in ids.length.
            this.progress = sum / ids.length;
        }
    }

    void setDone(boolean done) {
        this.done = done;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isDone() {
        return done;
    }

    public File getFile() {
        return file;
    }
}
