/*
 * Stand-in for the Easemob IM server, which can't be had: an in-memory server in the same process that
 * keeps the accounts, their conversations and the groups, and delivers to the connected EMClient. Its
 * public methods let a test or the start play the other party (another account, group owner or member).
 */
package com.hyphenate.chat;

import android.graphics.BitmapFactory;

import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.exceptions.HyphenateException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class EMServer {
    static final int SDK_NOT_INITIALIZED = 1;
    static final int INVALID_USER_NAME = 101;
    static final int USER_ALREADY_LOGIN = 200;
    static final int USER_NOT_LOGIN = 201;
    static final int USER_AUTHENTICATION_FAILED = 202;
    static final int USER_ALREADY_EXIST = 203;
    static final int USER_NOT_FOUND = 204;
    static final int USER_MUTED = 215;
    static final int FILE_NOT_FOUND = 401;
    static final int FILE_UPLOAD_FAILED = 402;
    static final int MESSAGE_INVALID = 500;
    static final int CONVERSATION_NOT_FOUND = 510;
    static final int GROUP_INVALID_ID = 600;
    static final int GROUP_NOT_JOINED = 602;
    static final int GROUP_PERMISSION_DENIED = 603;

    private static final EMServer INSTANCE = new EMServer();

    private static class Account {
        final String password;
        String nickname = "";
        String avatarUrl = "";
        final Map<String, EMConversation> conversations = new LinkedHashMap<>();
        /** Messages that came while the account was logged out; the next login gets them at once. */
        final List<EMMessage> offline = new ArrayList<>();

        Account(String password) {
            this.password = password;
        }
    }

    private static class Group {
        final String id;
        String name;
        String description = "";
        String announcement = "";
        String extension = "";
        final String owner;
        final List<String> admins = new ArrayList<>();
        final List<String> members = new ArrayList<>();
        /**
         * Every group here allows 200 users, and neither createGroup nor any other call checks
         * that limit; in the SDK the limit comes from the options the group is created with, and
         * the server refuses members past it.
         */
        final int maxUsers = 200;
        final Map<String, Long> mutes = new HashMap<>();
        boolean allMuted;
        final Map<String, Map<String, String>> attributes = new HashMap<>();

        Group(String id, String name, String owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }

        /** Owner, admins and members. */
        List<String> everyone() {
            List<String> all = new ArrayList<>();
            all.add(owner);
            all.addAll(admins);
            all.addAll(members);
            return all;
        }

        boolean isManager(String user) {
            return owner.equals(user) || admins.contains(user);
        }

        boolean isMuted(String user) {
            Long until = mutes.get(user);
            return until != null && until > System.currentTimeMillis();
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 1000);
    private volatile EMClient client;
    private File fileStore;

    public static EMServer getInstance() {
        return INSTANCE;
    }

    /** A new message id, unique on this server. */
    String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    void connect(EMClient client) {
        this.client = client;
    }

    /** Whether the connected client is logged in as that user. */
    private boolean online(String user) {
        EMClient current = client;
        return current != null && !user.isEmpty() && user.equals(current.getCurrentUser());
    }

    private Account account(String user) throws HyphenateException {
        Account account = accounts.get(user);
        if (account == null) {
            throw new HyphenateException(USER_NOT_FOUND, "User does not exist: " + user);
        }
        return account;
    }

    private Group group(String groupId) throws HyphenateException {
        Group group = groups.get(groupId);
        if (group == null) {
            throw new HyphenateException(GROUP_INVALID_ID, "Group does not exist: " + groupId);
        }
        return group;
    }

    private Group joined(String user, String groupId) throws HyphenateException {
        Group group = group(groupId);
        if (!group.everyone().contains(user)) {
            throw new HyphenateException(GROUP_NOT_JOINED, "User is not in the group");
        }
        return group;
    }

    private Group managed(String user, String groupId) throws HyphenateException {
        Group group = joined(user, groupId);
        if (!group.isManager(user)) {
            throw new HyphenateException(GROUP_PERMISSION_DENIED, "Only the owner or an admin may do this");
        }
        return group;
    }

    private Group owned(String user, String groupId) throws HyphenateException {
        Group group = joined(user, groupId);
        if (!group.owner.equals(user)) {
            throw new HyphenateException(GROUP_PERMISSION_DENIED, "Only the owner may do this");
        }
        return group;
    }

    // ---------------------------------------- accounts ----------------------------------------

    public synchronized void createAccount(String username, String password) throws HyphenateException {
        // Only an empty name or password is refused here; the SDK's server also refuses user names
        // with characters outside the set it allows.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new HyphenateException(INVALID_USER_NAME, "Username or password is empty");
        }
        if (accounts.containsKey(username)) {
            throw new HyphenateException(USER_ALREADY_EXIST, "User already exist");
        }
        accounts.put(username, new Account(password));
    }

    synchronized void login(String username, String password) throws HyphenateException {
        if (!account(username).password.equals(password)) {
            throw new HyphenateException(USER_AUTHENTICATION_FAILED, "Username or password is wrong");
        }
    }

    /** The messages that came while the user was logged out, taken from the server. */
    synchronized List<EMMessage> takeOffline(String username) {
        List<EMMessage> offline = accounts.get(username).offline;
        List<EMMessage> messages = new ArrayList<>(offline);
        offline.clear();
        return messages;
    }

    synchronized Map<String, EMUserInfo> userInfo(String[] userIds, EMUserInfo.EMUserInfoType[] types) {
        List<EMUserInfo.EMUserInfoType> asked = Arrays.asList(types);
        Map<String, EMUserInfo> infos = new HashMap<>();
        for (String id : userIds) {
            Account account = accounts.get(id);
            if (account != null) {
                infos.put(id, new EMUserInfo(
                        asked.contains(EMUserInfo.EMUserInfoType.NICKNAME) ? account.nickname : "",
                        asked.contains(EMUserInfo.EMUserInfoType.AVATAR_URL) ? account.avatarUrl : ""));
            }
        }
        return infos;
    }

    synchronized void updateUserInfo(String user, EMUserInfo.EMUserInfoType type, String value) throws HyphenateException {
        Account account = account(user);
        // Only a nickname and an avatar URL are kept, and any type other than NICKNAME writes the
        // avatar URL; the SDK's user info also has fields such as signature, email and phone, each
        // stored on its own.
        if (type == EMUserInfo.EMUserInfoType.NICKNAME) {
            account.nickname = value;
        } else {
            account.avatarUrl = value;
        }
    }

    // ------------------------------------- conversations --------------------------------------

    synchronized List<EMConversation> conversations(String user) {
        Account account = accounts.get(user);
        return account == null ? Collections.emptyList() : new ArrayList<>(account.conversations.values());
    }

    synchronized EMConversation conversation(String user, String id) {
        Account account = accounts.get(user);
        return account == null ? null : account.conversations.get(id);
    }

    synchronized boolean deleteConversation(String user, String id) {
        Account account = accounts.get(user);
        return account != null && account.conversations.remove(id) != null;
    }

    synchronized void pinConversation(String user, String id, boolean pinned) throws HyphenateException {
        EMConversation conversation = account(user).conversations.get(id);
        if (conversation == null) {
            throw new HyphenateException(CONVERSATION_NOT_FOUND, "Conversation does not exist");
        }
        conversation.pinnedTime = pinned ? System.currentTimeMillis() : 0;
    }

    private long nextTime(String user) {
        long next = 0;
        for (EMConversation conversation : accounts.get(user).conversations.values()) {
            EMMessage last = conversation.getLastMessage();
            next = last == null ? next : Math.max(next, last.msgTime + 1);
        }
        return next;
    }

    private EMConversation store(String user, String conversationId, EMMessage message) {
        Account account = accounts.get(user);
        EMConversation conversation = account.conversations.get(conversationId);
        if (conversation == null) {
            conversation = new EMConversation(conversationId, message.chatType == EMMessage.ChatType.GroupChat
                    ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat);
            account.conversations.put(conversationId, conversation);
        }
        conversation.append(message);
        return conversation;
    }

    // ---------------------------------------- messages ----------------------------------------

    /**
     * Gives the message its id and time, uploads its attachment, keeps it in the sender's conversation and
     * a copy in each receiver's: the other user, or the group's members (only those of its receiver list
     * when it has one). A single chat counts as delivered once stored for the receiver.
     */
    synchronized void send(EMMessage message) throws HyphenateException {
        account(message.from);
        if (message.body == null || message.to == null || message.to.isEmpty()) {
            throw new HyphenateException(MESSAGE_INVALID, "Message has no body or receiver");
        }
        List<String> receivers = new ArrayList<>();
        if (message.chatType == EMMessage.ChatType.GroupChat) {
            Group group = joined(message.from, message.to);
            if (group.isMuted(message.from) || (group.allMuted && !group.isManager(message.from))) {
                throw new HyphenateException(USER_MUTED, "User is muted");
            }
            receivers.addAll(group.everyone());
            receivers.remove(message.from);
            if (message.receiverList != null && !message.receiverList.isEmpty()) {
                receivers.retainAll(message.receiverList);
            }
        } else {
            account(message.to);
            receivers.add(message.to);
        }
        upload(message.body);
        // Later than every message its sender and receivers have, so a time marks a place in their lists.
        long time = Math.max(System.currentTimeMillis(), nextTime(message.from));
        // The message can be stamped later than the clock, unlike the SDK's server, which stamps
        // the time it took the message: with the clock at 1000 and a receiver whose last message
        // is at 1005, this message gets 1006.
        for (String receiver : receivers) {
            time = Math.max(time, nextTime(receiver));
        }
        String conversationId = message.chatType == EMMessage.ChatType.GroupChat ? message.to : message.from;
        message.msgTime = time;
        message.status = EMMessage.Status.SUCCESS;
        store(message.from, message.to, message);
        for (String receiver : receivers) {
            EMMessage copy = message.receivedCopy();
            store(receiver, conversationId, copy);
            // Only the one connected client is reached, and a receiver logged in elsewhere gets
            // the copy only on its next login here; the SDK's server pushes a message to every
            // device the account is logged in on.
            if (online(receiver)) {
                client.chatManager().received(Collections.singletonList(copy));
            } else {
                accounts.get(receiver).offline.add(copy);
            }
        }
        // A single chat counts as delivered once stored, even for an offline receiver; in the SDK
        // a message is marked delivered only when the receiver's device sends a delivery ack, and
        // only if delivery acks are turned on.
        if (message.chatType == EMMessage.ChatType.Chat) {
            message.delivered = true;
            if (online(message.from)) {
                client.chatManager().delivered(message);
            }
        }
    }

    /** The reader tells the sender it has read a message of their single chat. */
    synchronized void readAck(String reader, String sender, String msgId) throws HyphenateException {
        EMConversation received = account(reader).conversations.get(sender);
        EMMessage message = received == null ? null : received.find(msgId);
        if (message == null || message.direct != EMMessage.Direct.RECEIVE) {
            throw new HyphenateException(MESSAGE_INVALID, "No such received message: " + msgId);
        }
        message.acked = true;
        message.unread = false;
        EMConversation sent = account(sender).conversations.get(reader);
        EMMessage original = sent == null ? null : sent.find(msgId);
        if (original != null) {
            original.acked = true;
            if (online(sender)) {
                client.chatManager().read(original);
            }
        }
    }

    /** The reader tells the other party of their single chat it has read all of it: all they sent counts as read. */
    synchronized void conversationReadAck(String reader, String sender) throws HyphenateException {
        // Only the sender's flags change and no client is told, unlike readAck; in the SDK the
        // sender's conversation listeners are told when a conversation has been read.
        EMConversation sent = account(sender).conversations.get(reader);
        if (sent != null) {
            for (EMMessage message : sent.messages) {
                if (message.direct == EMMessage.Direct.SEND) {
                    message.acked = true;
                }
            }
        }
    }

    private void upload(EMMessageBody body) throws HyphenateException {
        if (body instanceof EMVideoMessageBody) {
            EMVideoMessageBody video = (EMVideoMessageBody) body;
            if (video.thumbLocalPath != null && new File(video.thumbLocalPath).isFile()) {
                video.thumbnailUrl = keep(new File(video.thumbLocalPath));
                BitmapFactory.Options bounds = bounds(video.thumbLocalPath);
                video.thumbnailWidth = bounds.outWidth;
                video.thumbnailHeight = bounds.outHeight;
            }
        }
        // sendOriginal is never read, so the image is kept as it is; the SDK compresses the image
        // before upload when the original is not asked for.
        if (body instanceof EMImageMessageBody) {
            EMImageMessageBody image = (EMImageMessageBody) body;
            BitmapFactory.Options bounds = bounds(image.localUri);
            image.width = bounds.outWidth;
            image.height = bounds.outHeight;
        }
        if (body instanceof EMFileMessageBody) {
            EMFileMessageBody file = (EMFileMessageBody) body;
            File local = new File(file.localUri);
            if (!local.isFile()) {
                throw new HyphenateException(FILE_NOT_FOUND, "File does not exist: " + file.localUri);
            }
            file.fileLength = local.length();
            file.remoteUrl = keep(local);
            // The thumbnail address is the full image's own address; the SDK's server makes a
            // scaled-down thumbnail.
            if (body instanceof EMImageMessageBody) {
                ((EMImageMessageBody) body).thumbnailUrl = file.remoteUrl;
            }
        }
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** Keeps a copy of an uploaded file in the server's store and returns its address. */
    private String keep(File file) throws HyphenateException {
        try {
            if (fileStore == null) {
                fileStore = Files.createTempDirectory("emserver").toFile();
            }
            File kept = new File(fileStore, ids.incrementAndGet() + "_" + file.getName());
            Files.copy(file.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The address is a file URI into a temporary folder on this machine, not a download
            // address on a server, so it opens only through the local file system.
            return kept.toURI().toString();
        } catch (IOException e) {
            throw new HyphenateException(FILE_UPLOAD_FAILED, "Upload failed: " + e.getMessage());
        }
    }

    // ----------------------------------------- groups -----------------------------------------

    private EMGroup describe(Group group, String user) {
        EMGroup.EMGroupPermissionType role = group.owner.equals(user) ? EMGroup.EMGroupPermissionType.owner
                : group.admins.contains(user) ? EMGroup.EMGroupPermissionType.admin
                : group.members.contains(user) ? EMGroup.EMGroupPermissionType.member
                : EMGroup.EMGroupPermissionType.none;
        return new EMGroup(group.id, group.name, group.description, group.owner, group.admins,
                group.everyone().size(), group.maxUsers, group.allMuted, group.extension, role);
    }

    synchronized List<EMGroup> joinedGroups(String user, int pageIndex, int pageSize) {
        List<EMGroup> list = new ArrayList<>();
        int skip = pageIndex * pageSize;
        for (Group group : groups.values()) {
            if (group.everyone().contains(user) && skip-- <= 0 && list.size() < pageSize) {
                list.add(describe(group, user));
            }
        }
        return list;
    }

    synchronized EMGroup group(String user, String groupId) throws HyphenateException {
        return describe(group(groupId), user);
    }

    synchronized String announcement(String user, String groupId) throws HyphenateException {
        return joined(user, groupId).announcement;
    }

    synchronized EMCursorResult<String> members(String user, String groupId, String cursor, int pageSize)
            throws HyphenateException {
        List<String> members = joined(user, groupId).members;
        int from = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        int to = Math.min(members.size(), from + pageSize);
        return new EMCursorResult<>(new ArrayList<>(members.subList(Math.min(from, to), to)),
                to < members.size() ? String.valueOf(to) : "");
    }

    /** The asked keys (all when none) of those of the users in the group. */
    synchronized Map<String, Map<String, String>> memberAttributes(String user, String groupId, List<String> userIds,
                                                                   List<String> keys) throws HyphenateException {
        Group group = joined(user, groupId);
        Map<String, Map<String, String>> result = new HashMap<>();
        for (String id : userIds) {
            if (group.everyone().contains(id)) {
                Map<String, String> values = new HashMap<>(group.attributes.getOrDefault(id, Collections.emptyMap()));
                if (keys != null && !keys.isEmpty()) {
                    values.keySet().retainAll(keys);
                }
                result.put(id, values);
            }
        }
        return result;
    }

    synchronized void setMemberAttributes(String user, String groupId, String member, Map<String, String> values)
            throws HyphenateException {
        Group group = joined(user, groupId);
        if (!user.equals(member) && !group.isManager(user)) {
            throw new HyphenateException(GROUP_PERMISSION_DENIED, "Only the owner or an admin may set another member's attributes");
        }
        if (!group.everyone().contains(member)) {
            throw new HyphenateException(GROUP_NOT_JOINED, "User is not in the group");
        }
        group.attributes.computeIfAbsent(member, k -> new HashMap<>()).putAll(values);
    }

    /** Tells the connected client of a change when it is one of those concerned and did not make it. */
    private void changed(List<String> concerned, String by, Consumer<EMGroupChangeListener> event) {
        EMClient current = client;
        if (current != null) {
            String me = current.getCurrentUser();
            if (!me.isEmpty() && !me.equals(by) && concerned.contains(me)) {
                current.groupManager().changed(event);
            }
        }
    }

    /** A group owner or admin renames the group (the app's own user, or another party). */
    public synchronized void changeGroupName(String user, String groupId, String name) throws HyphenateException {
        Group group = managed(user, groupId);
        group.name = name;
        EMClient current = client;
        EMGroup changed = describe(group, current == null ? "" : current.getCurrentUser());
        changed(group.everyone(), user, l -> l.onSpecificationChanged(changed));
    }

    synchronized void updateAnnouncement(String user, String groupId, String announcement) throws HyphenateException {
        Group group = managed(user, groupId);
        group.announcement = announcement;
        changed(group.everyone(), user, l -> l.onAnnouncementChanged(groupId, announcement));
    }

    synchronized EMGroup mute(String user, String groupId, List<String> members, long duration) throws HyphenateException {
        Group group = managed(user, groupId);
        for (String member : members) {
            if (!group.everyone().contains(member) || group.owner.equals(member)) {
                throw new HyphenateException(GROUP_PERMISSION_DENIED, "Can't mute " + member);
            }
        }
        long until = duration > 0 ? System.currentTimeMillis() + duration : Long.MAX_VALUE;
        for (String member : members) {
            group.mutes.put(member, until);
        }
        List<String> muted = new ArrayList<>(members);
        changed(group.everyone(), user, l -> l.onMuteListAdded(groupId, muted, until));
        return describe(group, user);
    }

    synchronized EMGroup unmute(String user, String groupId, List<String> members) throws HyphenateException {
        Group group = managed(user, groupId);
        group.mutes.keySet().removeAll(members);
        List<String> unmuted = new ArrayList<>(members);
        changed(group.everyone(), user, l -> l.onMuteListRemoved(groupId, unmuted));
        return describe(group, user);
    }

    synchronized EMGroup muteAll(String user, String groupId, boolean muted) throws HyphenateException {
        Group group = managed(user, groupId);
        group.allMuted = muted;
        changed(group.everyone(), user, l -> l.onAllMemberMuteStateChanged(groupId, muted));
        return describe(group, user);
    }

    synchronized EMGroup addAdmin(String user, String groupId, String admin) throws HyphenateException {
        Group group = owned(user, groupId);
        if (!group.members.remove(admin)) {
            throw new HyphenateException(GROUP_PERMISSION_DENIED, admin + " is not a plain member");
        }
        group.admins.add(admin);
        changed(group.everyone(), user, l -> l.onAdminAdded(groupId, admin));
        return describe(group, user);
    }

    synchronized EMGroup removeAdmin(String user, String groupId, String admin) throws HyphenateException {
        Group group = owned(user, groupId);
        if (!group.admins.remove(admin)) {
            throw new HyphenateException(GROUP_PERMISSION_DENIED, admin + " is not an admin");
        }
        group.members.add(admin);
        changed(group.everyone(), user, l -> l.onAdminRemoved(groupId, admin));
        return describe(group, user);
    }

    synchronized void leaveGroup(String user, String groupId) throws HyphenateException {
        Group group = joined(user, groupId);
        if (group.owner.equals(user)) {
            throw new HyphenateException(GROUP_PERMISSION_DENIED, "The owner can't leave the group");
        }
        drop(group, user);
        changed(group.everyone(), user, l -> l.onMemberExited(groupId, user));
    }

    synchronized void destroyGroup(String user, String groupId) throws HyphenateException {
        Group group = owned(user, groupId);
        groups.remove(groupId);
        changed(group.everyone(), user, l -> l.onGroupDestroyed(groupId, group.name));
    }

    private void drop(Group group, String member) {
        group.admins.remove(member);
        group.members.remove(member);
        group.mutes.remove(member);
        group.attributes.remove(member);
    }

    // -------------------------------------- other party ---------------------------------------

    /** A group made by owner with the given members; returns its id. */
    public synchronized String createGroup(String owner, String name, List<String> members) throws HyphenateException {
        account(owner);
        Set<String> unique = new HashSet<>();
        Group group = new Group(String.valueOf(ids.incrementAndGet()), name, owner);
        for (String member : members) {
            account(member);
            if (!member.equals(owner) && unique.add(member)) {
                group.members.add(member);
            }
        }
        // The members are just added and none of them is told; the SDK's server sends each invitee
        // an invitation or auto-accept event.
        groups.put(group.id, group);
        return group.id;
    }

    /** A text from one account to another account or to a group (by its id); returns the message id. */
    public String sendText(String from, String to, String text) throws HyphenateException {
        EMMessage message = EMMessage.createTextSendMessage(text, to);
        return sendAs(from, message);
    }

    /** A payment notice: amount, subsidy and the payment's time in seconds; returns the message id. */
    public String sendPayment(String from, String to, String amount, String allowance, long paidAtSeconds)
            throws HyphenateException {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CUSTOM);
        EMCustomMessageBody body = new EMCustomMessageBody("paymentNotify");
        Map<String, String> params = new HashMap<>();
        params.put("amount", amount);
        params.put("get_allowance", allowance);
        params.put("timestamp", String.valueOf(paidAtSeconds));
        body.setParams(params);
        message.addBody(body);
        message.setTo(to);
        return sendAs(from, message);
    }

    private synchronized String sendAs(String from, EMMessage message) throws HyphenateException {
        message.from = from;
        if (groups.containsKey(message.to)) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        String nickname = account(from).nickname;
        if (!nickname.isEmpty()) {
            message.setAttribute("nickName", nickname);
        }
        send(message);
        return message.msgId;
    }

    /** The reader has read a message another account sent it. */
    public synchronized void readMessage(String reader, String msgId) throws HyphenateException {
        for (EMConversation conversation : account(reader).conversations.values()) {
            EMMessage message = conversation.find(msgId);
            if (message != null && message.chatType == EMMessage.ChatType.Chat) {
                readAck(reader, message.from, msgId);
                return;
            }
        }
        throw new HyphenateException(MESSAGE_INVALID, "No such received message: " + msgId);
    }

    /** An owner or admin removes a member from the group. */
    public synchronized void removeMember(String by, String groupId, String member) throws HyphenateException {
        Group group = managed(by, groupId);
        if (!group.members.contains(member) && !(group.admins.contains(member) && group.owner.equals(by))) {
            throw new HyphenateException(GROUP_PERMISSION_DENIED, "Can't remove " + member);
        }
        drop(group, member);
        changed(Collections.singletonList(member), by, l -> l.onUserRemoved(groupId, group.name));
        changed(group.everyone(), by, l -> l.onMemberExited(groupId, member));
    }
}
