/*
 * Robolectric tests for the group calls of the IM bridge. Groups are made on the shared server
 * with an owner and members, and the app logs in as one of them. operGroup, getGroupDetails,
 * getGroupExt and groupChangeListener are checked through their awaited replies. details and oper
 * wrap the two common round trips: oper puts groupId ahead of the caller's pairs and works out the
 * reply name from the action.
 */
package com.velnetix.merchant.features.IMSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IMGroupTest extends IMBase {

    private JSONObject details(String group) throws Exception {
        call("IMSDK.getGroupDetails", "groupId", group);
        // The reply's first argument is a JSON object string.
        return new JSONObject((String) app.await("onGroupDetails")[0]);
    }

    /** operGroup.<action> on the group; returns the reply on<Action>. */
    private List<Object> oper(String action, String group, Object... keysAndValues) throws Exception {
        // Two extra slots hold the groupId pair ahead of the caller's pairs.
        Object[] pairs = new Object[keysAndValues.length + 2];
        pairs[0] = "groupId";
        pairs[1] = group;
        System.arraycopy(keysAndValues, 0, pairs, 2, keysAndValues.length);
        call("IMSDK.operGroup." + action, pairs);
        // The reply name uses only the part before the first dot, with its first letter
        // upper-cased: "muteMember.add" awaits "onMuteMember" and "groupName" awaits
        // "onGroupName".
        String name = action.split("\\.")[0];
        return List.of(app.await("on" + name.substring(0, 1).toUpperCase() + name.substring(1)));
    }

    @Test
    public void getGroupExtGivesTheMembersGroupNickNames() throws Exception {
        String group = server.createGroup(user("t34o"), "t34", List.of(user("t34a")));
        login("t34a");
        assertEquals(List.of(true, "Al"), oper("myGroupNickName", group, "nickName", "Al"));
        call("IMSDK.getGroupExt", "groupId", group, "userIds", "[\"t34a\",\"t34o\"]", "key", "nickName");
        JSONArray ext = list("onGetGroupExt");
        assertEquals(2, ext.length());
        for (int i = 0; i < 2; i++) {
            JSONObject item = ext.getJSONObject(i);
            // Only t34a set a group nickname; the owner's entry is null, and the check compares it
            // as null.
            assertEquals(item.getString("id").equals("t34a") ? "Al" : null, item.isNull("nickName") ? null : item.getString("nickName"));
        }
    }

    @Test
    public void getGroupDetailsFetchesAllMemberPages() throws Exception {
        List<String> members = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            members.add(user("t35m" + i));
        }
        String group = server.createGroup(user("t35o"), "t35", members);
        login("t35m3");
        JSONObject details = details(group);
        // 25 members plus the owner make 26, and the full list comes back even though it runs past
        // one page. The members come first in order (t35m24 at index 24), with the owner last at
        // index 25.
        assertEquals(26, details.getInt("memberCount"));
        JSONArray all = details.getJSONArray("members");
        assertEquals(26, all.length());
        assertEquals("t35m24", all.getString(24));
        assertEquals("t35o", all.getString(25));
        // A group with no notice gives an empty string, and its ext gives shopId 0.
        assertEquals("", details.getString("notice"));
        assertEquals(0, details.getJSONObject("extObj").getInt("shopId"));
    }

    @Test
    public void operGroupChangesTheGroupAsItsOwner() throws Exception {
        String group = server.createGroup(user("t36o"), "t36", List.of(user("t36m"), user("t36n")));
        login("t36o");
        assertEquals(List.of(true, "Shop"), oper("groupName", group, "newName", "Shop"));
        // The notice goes in as a JSON string and comes back from details as an object with the
        // same text.
        assertEquals(List.of(true, ""), oper("groupNotice", group, "noticeContent", "{\"text\":\"open 9-5\"}"));
        assertEquals(List.of(true, "success"), oper("allMute", group, "isOn", true));
        assertEquals(List.of(true, "success"), oper("addAdmin", group, "id", "t36m"));
        assertEquals(List.of(true), oper("muteMember.add", group, "members", "[\"t36n\"]", "duration", 60000));
        // Marks the notice read at "170". The checks below find 170 read and the later 171 not
        // read.
        call("IMSDK.operGroup.markReadNotice", "groupId", group, "timestamp", "170");
        app.settle();
        assertEquals(List.of(true, ""), oper("checkIsReadNotice", group, "timestamp", "170"));
        assertEquals(List.of(false, ""), oper("checkIsReadNotice", group, "timestamp", "171"));

        JSONObject details = details(group);
        assertEquals("Shop", details.getString("name"));
        assertEquals("open 9-5", details.getJSONObject("notice").getString("text"));
        assertTrue(details.getBoolean("isAllMemberMuted"));
        assertEquals("[\"t36m\"]", details.getJSONArray("admins").toString());

        assertEquals(List.of(true, "success"), oper("deleteAdmin", group, "id", "t36m"));
        assertEquals(List.of(true, "success"), oper("allMute", group, "isOn", false));
        assertEquals(List.of(true), oper("muteMember.remove", group, "members", "[\"t36n\"]"));
        assertFalse(details(group).getBoolean("isAllMemberMuted"));
        // The owner's attempt to leave reports false.
        assertEquals(false, oper("leaveGroup", group).get(0));
    }

    @Test
    public void aPlainMemberMayNotChangeTheGroupButMayLeaveIt() throws Exception {
        String group = server.createGroup(user("t36p"), "t36 shop", List.of(user("t36q")));
        login("t36q");
        // A plain member can't rename the group or add an admin, but can leave; after leaving, the
        // group list is empty.
        assertEquals(false, oper("groupName", group, "newName", "Mine").get(0));
        assertEquals(false, oper("addAdmin", group, "id", "t36q").get(0));
        assertEquals(List.of(true), oper("leaveGroup", group));
        app.call("IMSDK.getSessionAttributes.group", "{}");
        assertEquals(0, list("onAttributeGroups").length());
    }

    @Test
    public void groupChangeListenerPushesOtherMembersChangesUntilRemoved() throws Exception {
        String group = server.createGroup(user("t37o"), "t37", List.of(user("t37a")));
        login("t37a");
        call("IMSDK.groupChangeListener", "isAdd", true);
        server.changeGroupName("t37o", group, "Renamed");
        // A rename by the owner is pushed as specificationChanged with the group, the new name and
        // an empty last field. The removal below is pushed as userRemoved with the current name.
        assertEquals(List.of("specificationChanged", group, "Renamed", ""), List.of(app.await("onGroupChangeListener")));
        server.removeMember("t37o", group, "t37a");
        assertEquals(List.of("userRemoved", group, "Renamed"), List.of(app.await("onGroupChangeListener")));

        call("IMSDK.groupChangeListener", "isAdd", false);
        server.changeGroupName("t37o", group, "Again");
        app.settle();
        // Both earlier replies were taken by await, so any reply left here would have come after
        // the listener was removed.
        assertFalse(app.replies.stream().anyMatch(r -> r.getMethodName().equals("onGroupChangeListener")));
    }
}
