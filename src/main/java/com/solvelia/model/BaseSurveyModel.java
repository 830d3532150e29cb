/*
 * Holds the fields shared by every survey record and maps them to and from Firebase Realtime
 * Database properties. Enum-valued fields are stored as strings: getType, getState and getCategory
 * write the string, the matching setters parse it back through each enum's getEnum, and the
 * @Exclude getters give app code the enum itself without adding a second stored property. Unknown
 * stored values fall back to a default constant instead of failing. Instances sort by timestamp
 * and are equal when their ids match.
 */
package com.solvelia.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

import timber.log.Timber;

@IgnoreExtraProperties
public abstract class BaseSurveyModel implements Serializable, Comparable<BaseSurveyModel> {
    /**
     * The full constructor builds this from the timestamp and the owner's display name; setId
     * replaces it outright.
     */
    protected String id;
    protected String userId;
    protected String groupId;
    protected String title;
    protected long timeStamp;
    protected SurveyType type;
    protected SurveyState state;
    protected SurveyCategory category;
    protected String image;
    protected int totalVotes = 0;
    protected int totalViews = 0;
    protected int totalComments = 0;
    protected boolean resultPublic = true;
    protected boolean acceptAnonymousVotes = false;
    protected boolean isVotesAnonymous = false;
    protected int multiChoiceOptionsRequired = 0;

    /**
     * No-argument constructor for Firebase deserialization. Fields then arrive through the
     * setters, and any property absent from the data keeps its default.
     */
    public BaseSurveyModel() {
    }

    /**
     * owner must be non-null and have a non-null display name, because the id is derived from it.
     * groupId is not set here and stays null until setGroupId is called.
     */
    public BaseSurveyModel(UserModel owner,
                           String title,
                           String image,
                           SurveyType type,
                           SurveyCategory category,
                           SurveyState state,
                           long timeStamp) {
        // Example: timeStamp 1500 and display name "Team A-1" give "1500_TeamA1", because the
        // regex removes the space and the hyphen.
        this.id = timeStamp + "_" + owner.getDisplayName().replaceAll("[^a-zA-Z_0-9]", "");
        this.userId = owner.getUid();
        this.title = title;
        this.timeStamp = timeStamp;
        this.type = type;
        this.state = state;
        this.image = image;
        this.totalComments = 0;
        this.totalViews = 0;
        this.totalVotes = 0;
        this.category = category;
    }

    public enum SortType {
        MOST_RECENT,
        MOST_VOTED
    }

    public enum SurveyType {
        STANDARD {
            @Override
            public String toString() {
                return "standard";
            }
        },
        STARS_RATING {
            @Override
            public String toString() {
                return "starsRating";
            }
        },
        YOUTUBE {
            @Override
            public String toString() {
                return "youtube";
            }
        },
        MULTI_CHOICE {
            @Override
            public String toString() {
                return "multiChoice";
            }
        },;

        /**
         * Matches value against each constant's toString, not its name, so "starsRating" yields
         * STARS_RATING and "STARS_RATING" matches nothing. Null or unmatched input logs a warning
         * and yields STANDARD.
         */
        public static SurveyType getEnum(String value) {
            for (SurveyType v : values())
                if (TextUtils.equals(v.toString(), value)) return v;
            Timber.w("SurveyType - getEnum, value '%s' not found", value);
            return STANDARD;
        }
    }

    public enum SurveyCategory {
        SPORTS {
            @Override
            public String toString() {
                return "Sports";
            }
        },
        CULTURE {
            @Override
            public String toString() {
                return "Culture";
            }
        },
        CITY_SERVICE {
            @Override
            public String toString() {
                return "Services Municipaux";
            }
        },
        EDUCATION {
            @Override
            public String toString() {
                return "Education";
            }
        },
        ;

        /**
         * Works like SurveyType's lookup. The stored strings are the display labels, so the match
         * is case-sensitive against "Sports", "Services Municipaux" and the others, and anything
         * else, including null, maps to SPORTS.
         */
        public static SurveyCategory getEnum(String value) {
            for (SurveyCategory v : values())
                if (TextUtils.equals(v.toString(), value)) return v;
            Timber.w("SurveyCategory - getEnum, value '%s' not found", value);
            return SPORTS;
        }
    }

    public enum SurveyState {
        PENDING {
            @Override
            public String toString() {
                return "pending";
            }
        },
        OPEN {
            @Override
            public String toString() {
                return "open";
            }
        },
        CLOSED {
            @Override
            public String toString() {
                return "closed";
            }
        },;

        /**
         * Unmatched or null input logs a warning and maps to OPEN.
         */
        public static SurveyState getEnum(String value) {
            for (SurveyState v : values())
                if (TextUtils.equals(v.toString(), value)) return v;
            Timber.w("SurveyState - getEnum, value '%s' not found", value);
            return OPEN;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Exclude
    public SurveyType getTypeValue() {
        return type;
    }

    /**
     * Stored form of type. It calls toString on the field, so type must be non-null. SurveyModel's
     * no-argument constructor presets STANDARD, so a deserialized SurveyModel has a type even when
     * the data lacks one.
     */
    public String getType() {
        return type.toString();
    }

    public void setType(String value) {
        type = SurveyType.getEnum(value);
    }

    @Exclude
    public SurveyState getStateValue() {
        return state;
    }

    /**
     * Like getType, this dereferences the field, so state must be non-null before it is called. No
     * constructor here supplies a default state.
     */
    public String getState() {
        return state.toString();
    }

    public void setState(String value) {
        state = SurveyState.getEnum(value);
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getTotalVotes() {
        return totalVotes;
    }

    public void setTotalVotes(int totalVotes) {
        this.totalVotes = totalVotes;
    }

    public int getTotalViews() {
        return totalViews;
    }

    public void setTotalViews(int totalViews) {
        this.totalViews = totalViews;
    }

    public int getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }

    public boolean isResultPublic() {
        return resultPublic;
    }

    public void setResultPublic(boolean resultPublic) {
        this.resultPublic = resultPublic;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isAcceptAnonymousVotes() {
        return acceptAnonymousVotes;
    }

    public void setAcceptAnonymousVotes(boolean acceptAnonymousVotes) {
        this.acceptAnonymousVotes = acceptAnonymousVotes;
    }

    public boolean isVotesAnonymous() {
        return isVotesAnonymous;
    }

    public void setVotesAnonymous(boolean votesAnonymous) {
        isVotesAnonymous = votesAnonymous;
    }

    public int getMultiChoiceOptionsRequired() {
        return multiChoiceOptionsRequired;
    }

    public void setMultiChoiceOptionsRequired(int multiChoiceOptionsRequired) {
        this.multiChoiceOptionsRequired = multiChoiceOptionsRequired;
    }

    @Exclude
    public SurveyCategory getCategoryValue() {
        return category;
    }

    /**
     * Unlike getType and getState, a missing category is written as an empty string instead of
     * being dereferenced.
     */
    public String getCategory() {
        return category != null ? category.toString() : "";
    }

    public void setCategory(String category) {
        this.category = SurveyCategory.getEnum(category);
    }

    /**
     * Orders ascending by timeStamp, so sorting a list puts the oldest survey first. Long.compare
     * avoids the overflow that subtracting two longs could cause.
     */
    @Override
    public int compareTo(@NonNull BaseSurveyModel other) {
        return Long.compare(this.timeStamp, other.getTimeStamp());
    }

    /**
     * Two surveys are equal when they have the same runtime class and the same id, and two null
     * ids count as a match. Every other field, including the title and the counters, is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SurveyModel that = (SurveyModel) o;

        return id != null ? id.equals(that.id) : that.id == null;

    }

    /**
     * Lists every field for logging. SurveyModel wraps this string with its own class name and its
     * options.
     */
    @Override
    public String toString() {
        return "id='" + id + '\'' +
                ", userId=" + userId +
                ", groupId=" + groupId +
                ", title=" + title +
                ", timeStamp=" + timeStamp +
                ", type=" + type +
                ", state=" + state +
                ", category=" + category +
                ", image=" + image +
                ", totalVotes=" + totalVotes +
                ", totalViews=" + totalViews +
                ", totalComments=" + totalComments +
                ", resultPublic=" + resultPublic +
                ", acceptAnonymousVotes=" + acceptAnonymousVotes +
                ", isVotesAnonymous=" + isVotesAnonymous +
                ", multiChoiceOptionsRequired=" + multiChoiceOptionsRequired;
    }
}
