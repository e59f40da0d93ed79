/*
 * Holds one news message, with its numeric ID, display date, title and body. The values are set
 * once in the constructor and read through getters.
 */
package com.melsavik.workoutlog;

import java.io.Serializable;

/**
 * Implements Serializable so that instances can be written with standard Java serialization.
 */
public class Message implements Serializable {
    private int messageID;
    private String date;
    private String title;
    private String body;

    public Message(int messageID, String date, String title, String body) {
        this.messageID = messageID;
        this.date = date;
        this.title = title;
        this.body = body;
    }
    public int getMessageID() {
        return this.messageID;
    }
    public String getDate() {
        return this.date;
    }
    public String getTitle() {
        return this.title;
    }
    public String getBody() {
        return this.body;
    }
}
