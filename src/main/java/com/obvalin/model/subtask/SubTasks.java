package com.obvalin.model.subtask;

import com.obvalin.model.BodyList;

import java.util.ArrayList;

/**
 * The value of a table custom field: its columns (head) and its rows (body); a column of type
 * "status" holds each row's state, "0" open, "1" completed, "2" canceled.
 */
public class SubTasks {
    private ArrayList<Head> head;
    private ArrayList<BodyList> body;

    public ArrayList<Head> getHead() {
        return head == null ? new ArrayList<>() : head;
    }

    public ArrayList<BodyList> getBody() {
        return body == null ? new ArrayList<>() : body;
    }
}
