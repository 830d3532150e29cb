/*
 * One user's vote, recording the chosen option ids, the voter's id and the time. One constructor
 * takes a single option and the other takes several. surveyId is set afterwards and is excluded
 * from Firebase serialization, and isAnonymous defaults to false. Votes are equal when id and
 * timestamp match, and DateComparator orders them newest first.
 */
package com.solvelia.model;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class VoteModel implements Serializable {
    private String id;
    private List<Integer> optionIds;
    private String userId;
    private long timeStamp;
    private String surveyId;
    private boolean isAnonymous = false;

    public VoteModel() {
    }

    /**
     * The vote id comes from the user model, not from the option or the time. Neither constructor
     * sets surveyId.
     */
    public VoteModel(UserModel userModel, OptionModel option, long timeStamp) {
        this.id = userModel.generateUserVoteId();
        this.userId = userModel.getUid();
        this.timeStamp = timeStamp;
        this.optionIds = new ArrayList<>();
        this.optionIds.add(option.getId());
    }

    /**
     * Keeps the option ids in array order. An empty array produces a vote with no option ids.
     */
    public VoteModel(UserModel userModel, OptionModel[] options, long timeStamp) {
        this.id = userModel.generateUserVoteId();
        this.userId = userModel.getUid();
        this.timeStamp = timeStamp;
        this.optionIds = new ArrayList<>();
        for (int i = 0; i < options.length; i++) {
            optionIds.add(options[i].getId());
        }
    }

    public String getId() {
        return id;
    }

    public List<Integer> getOptionIds() {
        return optionIds;
    }

    public String getUserId() {
        return userId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    @Exclude
    public String getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(String surveyId) {
        this.surveyId = surveyId;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public void setAnonymous(boolean anonymous) {
        isAnonymous = anonymous;
    }

    @Override
    public String toString() {
        return "VoteModel{" +
                "id=" + id +
                "optionIds=" + optionIds +
                ", userId='" + userId + '\'' +
                ", timeStamp=" + timeStamp +
                ", surveyId='" + surveyId + '\'' +
                '}';
    }

    /**
     * Ignores optionIds, userId and surveyId, so matching id and timeStamp alone make two votes
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VoteModel voteModel = (VoteModel) o;

        if (timeStamp != voteModel.timeStamp) return false;
        return id != null ? id.equals(voteModel.id) : voteModel.id == null;

    }

    /**
     * Sorts newest first and puts null votes after all others.
     */
    public static class DateComparator implements Comparator<VoteModel> {
        @Override
        public int compare(VoteModel vote1, VoteModel vote2) {
            if (vote1 == null && vote2 == null) return 0;
            if (vote1 == null) return 1;
            if (vote2 == null) return -1;
            // Example: comparing a vote at 200 with one at 100 returns -1, so the later vote comes
            // first.
            return (vote2.timeStamp <= vote1.timeStamp) ? -1 : 1;
        }
    }
}
