package com.zalrevio.fastlib.log;

/**
 * One unit of work for LogRunner. Action 0 writes content to a log file, action 1 uploads. The
 * event type of a write is 0 event, 1 anr or 2 record (one file per filename).
 */
public class LogTask {

    private final int action;
    private int eventType;
    private String content;
    private String filename;

    public LogTask(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
