/*
 * Data payload for survey-related push messages. It adds owner, survey and group ids and the
 * survey title to the common Data fields under snake_case keys. The three constructors cover a
 * new-survey message without owner or sender, and vote messages with or without a group. Each one
 * sets the type through Data.
 */
package com.solvelia.api.request;

import com.google.gson.annotations.SerializedName;

public class SurveyData extends Data{

    @SerializedName("owner_id")
    private String ownerId;

    @SerializedName("survey_id")
    private String surveyId;

    @SerializedName("survey_title")
    private String surveyTitle;

    public SurveyData(String type, String ownerId, String senderId, String surveyId, String surveyTitle){
        this.surveyId = surveyId;
        this.surveyTitle = surveyTitle;
        this.ownerId = ownerId;
        super.setSenderId(senderId);
        setType(type);
    }

    @SerializedName("group_id")
    private String groupId;

    /**
     * The argument order differs from the other constructors: the second parameter is the survey
     * title and the third is the survey id.
     */
    public SurveyData(String type, String survey, String id, String groupId) {
        this.groupId = groupId;
        this.surveyId = id;
        this.surveyTitle = survey;
        setType(type);
    }

    public SurveyData(String type, String ownerId, String senderId, String surveyId, String surveyTitle, String groupId){
        this.surveyId = surveyId;
        this.surveyTitle = surveyTitle;
        this.ownerId = ownerId;
        this.groupId = groupId;
        super.setSenderId(senderId);
        setType(type);
    }

}
