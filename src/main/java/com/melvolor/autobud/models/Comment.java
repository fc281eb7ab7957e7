package com.melvolor.autobud.models;

/**
 * A comment on a trip. commentDate is in epoch seconds.
 */
public class Comment {

    private String text;
    private Long commentDate;
    private User user;

    public String getText() {
        return text;
    }

    public Long getCommentDate() {
        return commentDate;
    }

    public User getUser() {
        return user;
    }
}
