/*
 * Data payload for group pushes; Gson writes the three fields under snake_case keys, next to the
 * type and sender id set through the Data base class.
 */
package com.solvelia.api.request;

import com.google.gson.annotations.SerializedName;

public class GroupData extends Data {

    @SerializedName("group_id")
    private String groupId;

    @SerializedName("group_name")
    private String groupName;

    @SerializedName("owner_id")
    private String ownerId;

    public GroupData(String type, String ownerId, String senderId, String groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.ownerId = ownerId;
        super.setSenderId(senderId);
        setType(type);
    }
}
