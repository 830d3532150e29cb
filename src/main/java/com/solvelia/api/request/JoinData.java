/*
 * Data payload for join invitations; Gson writes its four fields under snake_case keys, next to
 * the type set through Data.
 */
package com.solvelia.api.request;

import com.google.gson.annotations.SerializedName;

public class JoinData extends Data {

    @SerializedName("owner_id")
    private String ownerId;

    @SerializedName("group_name")
    private String groupName;

    @SerializedName("group_id")
    private String groupId;

    /**
     * Boxed, so it can be null; with Gson's default settings a null field is left out of the JSON.
     */
    @SerializedName("is_archived")
    private Boolean isArchived;

    public JoinData(String type, String ownerId, String groupName, String groupId, Boolean isArchived) {
        this.ownerId = ownerId;
        this.groupName = groupName;
        this.groupId = groupId;
        this.isArchived = isArchived;
        setType(type);
    }
}
