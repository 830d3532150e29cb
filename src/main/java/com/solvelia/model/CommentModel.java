/*
 * Plain value object for one comment on a survey. It links the text to an author and a survey by
 * their ids and records when the comment was posted. Comments sort by time and are equal only when
 * all four fields match.
 */
package com.solvelia.model;

public class CommentModel implements Comparable<CommentModel> {
    private String content;
    private String userId;
    private String surveyId;
    private long timeStamp;

    public CommentModel() {
    }

    /**
     * The argument order puts timeStamp before surveyId, which differs from the field order.
     */
    public CommentModel(String content, String userId, long timeStamp, String surveyId) {
        this.content = content;
        this.userId = userId;
        this.timeStamp = timeStamp;
        this.surveyId = surveyId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

    /**
     * Compares timeStamp first, then content, userId and surveyId. Two nulls in the same field
     * count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommentModel that = (CommentModel) o;

        if (timeStamp != that.timeStamp) return false;
        if (content != null ? !content.equals(that.content) : that.content != null)
            return false;
        if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;
        return surveyId != null ? surveyId.equals(that.surveyId) : that.surveyId == null;

    }

    /**
     * Sorts ascending by timeStamp, so the oldest comment comes first. A null argument returns 1,
     * so this comment ranks after null.
     */
    @Override
    public int compareTo(CommentModel commentModel) {
        return commentModel != null ? Long.compare(timeStamp, commentModel.getTimeStamp()) : 1;
    }

    @Override
    public String toString() {
        return "CommentModel{" +
                ", content='" + content + '\'' +
                ", userId='" + userId + '\'' +
                ", timeStamp=" + timeStamp +
                ", surveyId='" + surveyId + '\'' +
                '}';
    }
}
