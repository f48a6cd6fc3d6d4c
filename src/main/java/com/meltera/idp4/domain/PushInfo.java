package com.meltera.idp4.domain;

/**
 * A row of push_show_table: a push message kept to be shown; read is 0 or 1, datetime is epoch ms
 * as text.
 */
public class PushInfo {

    private int id;
    private int type;
    private String message;
    private int read;
    private String datetime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }
}
