/*
 * Writes groups and surveys to fixed paths in the Firebase Realtime Database. A group lives under
 * API_GROUPS, or API_GROUPS_ARCHIVE when archived, then its id. A survey lives under
 * API_GROUP_SURVEYS, then its group id, then its own id. Both path roots are string resources read
 * from the app instance. The set methods return the write Task so callers can await it. The update
 * methods start the write and return nothing.
 */
package com.solvelia.helper;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.GroupModel;
import com.solvelia.model.SurveyModel;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

public class FirebaseHelper {


    /**
     * setValue replaces the whole stored list with memberIds.
     */
    public static Task<Void> setGroupMemberIds(GroupModel group, List<String> memberIds) {
        return getGroupDatabaseReference(group).child("memberIds").setValue(memberIds);
    }

    public static Task<Void> setGroupImage(GroupModel group, String imagePath) {
        return getGroupDatabaseReference(group).child("image").setValue(imagePath);
    }

    public static Task<Void> setGroup(GroupModel group) {
        // Overwrites every field at the group's path with the serialized model.
        return getGroupDatabaseReference(group).setValue(group);
    }

    public static Task<Void> setSurveyState(SurveyModel survey, String state) {
        return getSurveyDatabaseReference(survey).child("state").setValue(state);
    }

    public static Task<Void> setSurvey(SurveyModel survey) {
        return getSurveyDatabaseReference(survey).setValue(survey);
    }

    private static DatabaseReference getSurveyDatabaseReference(SurveyModel survey) {
        return getSurveysDatabaseReference(survey).child(survey.getId());
    }

    /**
     * The node holding every survey of the survey's group.
     */
    private static DatabaseReference getSurveysDatabaseReference(SurveyModel survey) {
        return FirebaseDatabase.getInstance().getReference()
                .child(EveyApp.getInstance().getString(R.string.API_GROUP_SURVEYS))
                .child(survey.getGroupId());
    }

    private static DatabaseReference getGroupDatabaseReference(GroupModel group) {
        // The archived flag picks the root, so a group whose archived flag changes is written
        // under the other root.
        String api = group.isArchived() ? EveyApp.getInstance().getString(R.string.API_GROUPS_ARCHIVE) : EveyApp.getInstance().getString(R.string.API_GROUPS);
        return FirebaseDatabase
                .getInstance().getReference()
                .child(api).
                        child(group.getId());
    }

    /**
     * The write is started but not returned, so callers cannot await it or see failure.
     */
    public static void updateSurveyTotalVotes(SurveyModel survey, int totalVotes) {
        FirebaseHelper.getSurveyDatabaseReference(survey)
                .child("totalVotes")
                .setValue(totalVotes);
    }

    public static void updateSurveyTotalViews(SurveyModel survey, int totalViews) {
        FirebaseHelper.getSurveyDatabaseReference(survey)
                .child("totalViews")
                .setValue(totalViews);
    }

    public static void updateSurveyTotalComments(SurveyModel survey, int totalComments) {
        FirebaseHelper.getSurveyDatabaseReference(survey)
                .child("totalComments")
                .setValue(totalComments);
    }

    public static void updateGroupTotalSurveys(GroupModel group, int totalSurveys) {

        FirebaseHelper.getGroupDatabaseReference(group)
                .child("totalSurveys")
                .setValue(totalSurveys);
    }

    /**
     * Builds the same path as getGroupDatabaseReference from an id and archived flag, for callers
     * without a GroupModel.
     */
    public static void updateGroupTotalSurveys(String groupId, boolean isGroupArchived, int totalSurveys) {

        String api = isGroupArchived ? EveyApp.getInstance().getString(R.string.API_GROUPS_ARCHIVE) : EveyApp.getInstance().getString(R.string.API_GROUPS);
        FirebaseDatabase.getInstance()
                .getReference()
                .child(api).
                        child(groupId)
                .child("totalSurveys")
                .setValue(totalSurveys);
    }



    /**
     * The survey with this id among all groups' surveys (a snapshot of API_GROUP_SURVEYS), or null.
     */
    public static SurveyModel findGroupSurvey(DataSnapshot groupSurveys, String surveyId) {
        for (DataSnapshot group : groupSurveys.getChildren()) {
            for (DataSnapshot survey : group.getChildren()) {
                // Returns the first key match across all groups; surveyId must be non-null once
                // any survey exists, since equals is called on it.
                if (surveyId.equals(survey.getKey())) return survey.getValue(SurveyModel.class);
            }
        }
        return null;
    }
}
