package com.solvelia.model;

import android.text.TextUtils;

import com.solvelia.EveyApp;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Mapped by Firebase (getters/setters) and by Gson (fields) for the preferences and intent extras.
 */
@IgnoreExtraProperties
public class UserModel implements Serializable {
    private String uid;
    private String displayName;
    private String email;
    private String avatarUrl;
    /**
     * One bare token or the JSON-array text of several tokens.
     */
    private String pushToken;
    /**
     * "password" for email accounts; never null, so callers may call equals on it.
     */
    private String provider = "";
    private String gender;
    /**
     * "yyyy-MM-dd".
     */
    private String dateOfBirth;
    private String createdDate;
    /**
     * Titles of the municipality and district; "" means unset.
     */
    private String homeMunicipality = "";
    private String homeDistrict = "";
    private String officeMunicipality = "";
    private String officeDistrict = "";
    private List<String> topics;
    private List<String> groupIds;
    /**
     * Titles of the chosen interests and job (the "title" of data/interests.json and jobs.json).
     */
    private List<String> interests;
    private String job;
    private String type;
    /**
     * Local UI state: neither Firebase nor Gson keeps it.
     */
    private transient boolean isSelected = false;

    public UserModel() {
    }

    /**
     * The toString values are the strings stored under "type".
     */
    public enum UserType {
        USER {
            @Override
            public String toString() {
                return "user";
            }
        },
        ADMIN {
            @Override
            public String toString() {
                return "admin";
            }
        },
        SUPER_ADMIN {
            @Override
            public String toString() {
                return "super_admin";
            }
        },;

        /**
         * A missing or unknown value reads as USER, so no record gains rights by accident.
         */
        public static UserType getEnum(String value) {
            for (UserType v : values())
                if (TextUtils.equals(v.toString(), value)) return v;
            if (value != null) Timber.w("UserType - getEnum, value '%s' not found", value);
            return USER;
        }
    }

    /**
     * toString must equal the governorate's entry in R.array.governorate_string.
     */
    public enum GovernorateState {
        BEJA {
            @Override
            public String toString() {
                return "B\u00e9ja";
            }
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The first word of the display name, "" without one. Derived, so it is not stored.
     */
    @Exclude
    public String getFirstName() {
        return displayName == null ? "" : displayName.trim().split("\\s+")[0];
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider != null ? provider : "";
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getHomeMunicipality() {
        return homeMunicipality;
    }

    public void setHomeMunicipality(String homeMunicipality) {
        this.homeMunicipality = homeMunicipality;
    }

    public String getHomeDistrict() {
        return homeDistrict;
    }

    public void setHomeDistrict(String homeDistrict) {
        this.homeDistrict = homeDistrict;
    }

    public String getOfficeMunicipality() {
        return officeMunicipality;
    }

    public void setOfficeMunicipality(String officeMunicipality) {
        this.officeMunicipality = officeMunicipality;
    }

    public String getOfficeDistrict() {
        return officeDistrict;
    }

    public void setOfficeDistrict(String officeDistrict) {
        this.officeDistrict = officeDistrict;
    }

    /**
     * The live list, or null when the user has none.
     */
    public List<String> getTopics() {
        return topics;
    }

    public void addTopic(String topic) {
        if (topics == null) topics = new ArrayList<>();
        topics.add(topic);
    }

    public void removeTopic(String topic) {
        if (topics != null) topics.remove(topic);
    }

    /**
     * The live list, or null when the user is in no group.
     */
    public List<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds;
    }

    public void addGroupId(String groupId) {
        if (groupIds == null) groupIds = new ArrayList<>();
        if (!groupIds.contains(groupId)) groupIds.add(groupId);
    }

    public List<String> getInterests() {
        return interests;
    }

    public void setInterests(List<String> interests) {
        this.interests = interests;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Excluded so that Firebase maps type through the String getType/setType pair, not the enum.
     */
    @Exclude
    public UserType getTypeValue() {
        return UserType.getEnum(type);
    }

    @Exclude
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * The key of this user's vote under a survey: the uid, so one vote per user. A kiosk device
     * collects many votes under one account, so there each call gives a new key.
     */
    public String generateUserVoteId() {
        final EveyApp app = EveyApp.getInstance();
        if (app != null && app.isKioskModeEnabled()) {
            return uid + "_" + System.currentTimeMillis();
        }
        return uid;
    }

    /**
     * Only the uid decides equality, so a copy from the preferences equals the database record.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserModel that = (UserModel) o;

        return uid != null ? uid.equals(that.uid) : that.uid == null;
    }

    @Override
    public int hashCode() {
        return uid != null ? uid.hashCode() : 0;
    }
}
