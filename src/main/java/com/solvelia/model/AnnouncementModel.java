/*
 * A Firebase Realtime Database record for one announcement. Firebase builds it through the public
 * no-argument constructor and maps it through the getters and setters, and @IgnoreExtraProperties
 * lets it skip stored keys that have no matching property. The five-argument constructor fills a
 * new post, and setUid then replaces the author uid with the post key; equality and hashing follow
 * uid alone.
 */
package com.solvelia.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.List;

@IgnoreExtraProperties
public class AnnouncementModel {
    /**
     * The database key, "<millis>_<authorUid>", set by setUid once the key is built.
     */
    private String uid;
    private String userId;
    private String title;
    private String message;
    private String image;
    private String link;
    private long createdAt;
    private List<String> supportIds;

    public AnnouncementModel() {
    }

    /**
     * The author's uid goes to userId, and to uid until setUid gives the post key.
     */
    public AnnouncementModel(String userUid, String message, String image, String title, long createdAt) {
        this.uid = userUid;
        this.userId = userUid;
        this.message = message;
        this.image = image;
        this.title = title;
        this.createdAt = createdAt;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserId() {
        return userId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Uids of the users who support it, or null.
     */
    public List<String> getSupportIds() {
        return supportIds;
    }

    public void setSupportIds(List<String> supportIds) {
        this.supportIds = supportIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnnouncementModel that = (AnnouncementModel) o;

        // Before setUid, a new post's uid is its author's uid, so two unsaved posts by the same
        // author compare equal here; two posts with a null uid are also equal.
        return uid != null ? uid.equals(that.uid) : that.uid == null;
    }

    @Override
    public int hashCode() {
        // A null uid hashes to 0, which matches equals treating two null uids as equal, so
        // hash-based sets and maps stay consistent.
        return uid != null ? uid.hashCode() : 0;
    }
}
