/*
 * A group record that Firebase reads and writes through its bean getters and setters and that, as
 * Serializable, can be passed whole between components. The three-argument constructor derives the
 * id from the owner and the creation time. equals and hashCode use that id alone, while compareTo
 * orders by timeStamp, so two groups from different owners in the same millisecond compare as 0
 * yet are unequal. The password field holds a real value, the GENERATED_PASSWORDS marker or
 * nothing, and hasPassword and hasGeneratedPasswords read it.
 */
package com.solvelia.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@IgnoreExtraProperties
public class GroupModel implements Serializable, Comparable<GroupModel> {
    /**
     * Stored as the password when the group's one-time passwords live under API_GROUP_PASSWORDS.
     */
    private static final String GENERATED_PASSWORDS = "randomly-generated-passwords";

    private String id;
    private String name;
    private String ownerId;
    private long timeStamp;
    private String image;
    /**
     * Null or "" means no password. The GENERATED_PASSWORDS marker makes both hasPassword and
     * hasGeneratedPasswords true.
     */
    private String password;
    /**
     * Member uids, without the owner.
     */
    private List<String> memberIds;
    /**
     * Starts at 0 for a new group; only setTotalSurveys changes it, and nothing here counts
     * surveys.
     */
    private int totalSurveys = 0;
    private String municipality;
    private String district;
    /**
     * With the getter isPublic and the setter setPublic, the bean property is named "public", not
     * "isPublic".
     */
    private boolean isPublic = false;
    private boolean allowInvites = false;
    private boolean allowPublish = false;
    /**
     * Firebase calls setters only for keys the record holds, so a record without this key reads as
     * visible and one without the other flags reads them as false.
     */
    private boolean visible = true;
    private boolean archived = false;
    /**
     * transient also keeps it out of Java serialization, so a copy rebuilt from serialized form
     * comes back unselected.
     */
    private transient boolean isSelected = false;

    public GroupModel() {
    }

    /**
     * The id is "<timeStamp>_<ownerId>", e.g. "1500_u1": unique per owner and millisecond, and a
     * valid database key since Firebase uids are alphanumeric.
     */
    public GroupModel(String name, String ownerId, long timeStamp) {
        this.id = timeStamp + "_" + ownerId;
        this.name = name;
        this.ownerId = ownerId;
        this.timeStamp = timeStamp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Not a bean getter, so Firebase does not store it. Same test as an empty getPassword().
     */
    public boolean hasPassword() {
        return !TextUtils.isEmpty(password);
    }

    public boolean hasGeneratedPasswords() {
        // The constant is on the left, so a null password returns false without a
        // NullPointerException.
        return GENERATED_PASSWORDS.equals(password);
    }

    /**
     * The live list; empty where the database holds none (it stores an empty list as nothing).
     */
    public List<String> getMemberIds() {
        if (memberIds == null) {
            memberIds = new ArrayList<>();
        }
        return memberIds;
    }

    public void setMemberIds(List<String> memberIds) {
        this.memberIds = memberIds;
    }

    public int getTotalSurveys() {
        return totalSurveys;
    }

    public void setTotalSurveys(int totalSurveys) {
        this.totalSurveys = totalSurveys;
    }

    public String getMunicipality() {
        return municipality;
    }

    public void setMunicipality(String municipality) {
        this.municipality = municipality;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isAllowInvites() {
        return allowInvites;
    }

    public void setAllowInvites(boolean allowInvites) {
        this.allowInvites = allowInvites;
    }

    public boolean isAllowPublish() {
        return allowPublish;
    }

    public void setAllowPublish(boolean allowPublish) {
        this.allowPublish = allowPublish;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    /**
     * Local UI state: neither Firebase nor Gson keeps it.
     */
    @Exclude
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Oldest first; callers sort with g2.compareTo(g1) to show the newest first.
     */
    @Override
    public int compareTo(@NonNull GroupModel other) {
        // Compares instead of subtracting, since casting a long difference to int can wrap and
        // flip the sign; for example, 1500 against 2000 gives -1.
        return timeStamp < other.timeStamp ? -1 : (timeStamp == other.timeStamp ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupModel that = (GroupModel) o;

        // Two objects read separately from the same record are equal even if their name or members
        // have since changed locally.
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, matching equals, so hash sets and maps stay consistent.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Returns the name, or null if it is unset, so anything that renders a group through
        // toString shows its name.
        return name;
    }
}
