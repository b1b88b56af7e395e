package com.zalrevio.fastlib.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One plugin call: when, which service and action, and its arguments as strings. Written next to
 * a crash log with ObjectOutputStream and read back on the next start.
 */
public class PluginExecuteLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private long time;
    private String service;
    private String action;
    private List<String> args;

    public void setTime(long time) {
        this.time = time;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setArgs(List<String> args) {
        this.args = args;
    }
}
