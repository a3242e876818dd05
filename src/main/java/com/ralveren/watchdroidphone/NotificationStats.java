/*
 * Plain mutable holder for notification counters and timing values, with one getter and one setter
 * per field and no logic between them.
 */
package com.ralveren.watchdroidphone;

/**
 * Every field starts at zero, and setters store values exactly as given; totalTime is not derived
 * from startTime and endTime, so callers must keep them consistent.
 */
public class NotificationStats {
    private int count = 0;
    private long lastTime = 0;
    private int errorCount = 0;
    private long startTime = 0;
    private long endTime = 0;
    private long totalTime = 0;

    public long getStartTime() {
        return startTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getLastTime() {
        return lastTime;
    }

    public int getCount() {
        return count;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setStartTime(long start) {
        this.startTime = start;
    }

    public void setTotalTime(long time) {
        this.totalTime = time;
    }

    public void setEndTime(long end) {
        this.endTime = end;
    }

    public void setLastTime(long time) {
        this.lastTime = time;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }
}
