// Stand-in for TDLib's TdApi: the objects and functions that this app sends and reads, written from
// the app's own calls. The constructor numbers are the ones that App names; the others are our own.
package org.drinkless.td.libcore.telegram;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class TdApi {
    public abstract static class TLObject {
        /**
         * Reads the class's static CONSTRUCTOR field by reflection and gives 0 for a class without
         * one, such as an abstract type. In TDLib's TdApi, each concrete class overrides
         * getConstructor to return its own constant.
         */
        public int getConstructor() {
            try {
                return getClass().getField("CONSTRUCTOR").getInt(null);
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(getClass().getSimpleName()).append(" {\n");
            // getFields returns fields in no guaranteed order, so the printed field order can
            // differ from the declaration order that TDLib's toString follows.
            for (Field f : getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object v;
                try {
                    v = f.get(this);
                } catch (IllegalAccessException e) {
                    continue;
                }
                if (v instanceof Object[]) v = Arrays.toString((Object[]) v);
                if (v instanceof int[]) v = Arrays.toString((int[]) v);
                s.append("  ").append(f.getName()).append(" = ").append(String.valueOf(v).replace("\n", "\n  ")).append("\n");
            }
            return s.append("}").toString();
        }
    }

    public abstract static class Function extends TLObject {
    }

    public static class Error extends TLObject {
        public static final int CONSTRUCTOR = 1;
        public int code;
        public String text;

        /**
         * These classes have only the all-fields constructor, while TDLib's generated classes also
         * have a public no-argument one.
         */
        public Error(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }

    public static class Ok extends TLObject {
        public static final int CONSTRUCTOR = 2;
    }

    public abstract static class AuthState extends TLObject {
    }

    public static class AuthStateWaitSetPhoneNumber extends AuthState {
        public static final int CONSTRUCTOR = 3;
    }

    public static class AuthStateWaitSetCode extends AuthState {
        public static final int CONSTRUCTOR = 4;
    }

    public static class AuthStateWaitSetName extends AuthState {
        public static final int CONSTRUCTOR = 5;
    }

    public static class AuthStateOk extends AuthState {
        public static final int CONSTRUCTOR = 6;
    }

    public static class AuthGetState extends Function {
        public static final int CONSTRUCTOR = 7;
    }

    public static class AuthSetPhoneNumber extends Function {
        public static final int CONSTRUCTOR = 8;
        public String phoneNumber;

        public AuthSetPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }

    public static class AuthSetCode extends Function {
        public static final int CONSTRUCTOR = 9;
        public String code;

        public AuthSetCode(String code) {
            this.code = code;
        }
    }

    public static class AuthSetName extends Function {
        public static final int CONSTRUCTOR = 10;
        public String firstName;
        public String lastName;

        public AuthSetName(String firstName, String lastName) {
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    public static class AuthReset extends Function {
        public static final int CONSTRUCTOR = 11;
        public boolean force;

        public AuthReset(boolean force) {
            this.force = force;
        }
    }

    public static class GetMe extends Function {
        public static final int CONSTRUCTOR = 12;
    }

    public static class GetChats extends Function {
        public static final int CONSTRUCTOR = 13;
        public int offset;
        public int limit;

        public GetChats(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }
    }

    public static class GetChat extends Function {
        public static final int CONSTRUCTOR = 14;
        public long chatId;

        public GetChat(long chatId) {
            this.chatId = chatId;
        }
    }

    public static class GetGroupChatFull extends Function {
        public static final int CONSTRUCTOR = 15;
        public int groupChatId;

        public GetGroupChatFull(int groupChatId) {
            this.groupChatId = groupChatId;
        }
    }

    public static class GetChatHistory extends Function {
        public static final int CONSTRUCTOR = 16;
        public long chatId;
        public int fromId;
        public int offset;
        public int limit;

        public GetChatHistory(long chatId, int fromId, int offset, int limit) {
            this.chatId = chatId;
            this.fromId = fromId;
            this.offset = offset;
            this.limit = limit;
        }
    }

    public static class SendMessage extends Function {
        public static final int CONSTRUCTOR = 17;
        public long chatId;
        public InputMessageContent message;

        public SendMessage(long chatId, InputMessageContent message) {
            this.chatId = chatId;
            this.message = message;
        }
    }

    public static class DeleteMessages extends Function {
        public static final int CONSTRUCTOR = 18;
        public long chatId;
        public int[] messageIds;

        public DeleteMessages(long chatId, int[] messageIds) {
            this.chatId = chatId;
            this.messageIds = messageIds;
        }
    }

    public static class DeleteChatHistory extends Function {
        public static final int CONSTRUCTOR = 19;
        public long chatId;

        public DeleteChatHistory(long chatId) {
            this.chatId = chatId;
        }
    }

    public static class DeleteChatParticipant extends Function {
        public static final int CONSTRUCTOR = 20;
        public long chatId;
        public int userId;

        public DeleteChatParticipant(long chatId, int userId) {
            this.chatId = chatId;
            this.userId = userId;
        }
    }

    public static class SetNotificationSettings extends Function {
        public static final int CONSTRUCTOR = 21;
        public NotificationSettingsScope scope;
        public NotificationSettings notificationSettings;

        public SetNotificationSettings(NotificationSettingsScope scope, NotificationSettings notificationSettings) {
            this.scope = scope;
            this.notificationSettings = notificationSettings;
        }
    }

    public static class GetStickers extends Function {
        public static final int CONSTRUCTOR = 22;
    }

    public static class DownloadFile extends Function {
        public static final int CONSTRUCTOR = 23;
        public int fileId;

        public DownloadFile(int fileId) {
            this.fileId = fileId;
        }
    }

    public abstract static class NotificationSettingsScope extends TLObject {
    }

    public static class NotificationSettingsForChat extends NotificationSettingsScope {
        public static final int CONSTRUCTOR = 24;
        public long chatId;

        public NotificationSettingsForChat(long chatId) {
            this.chatId = chatId;
        }
    }

    public static class NotificationSettings extends TLObject {
        public static final int CONSTRUCTOR = 25;
        public int muteFor;
        public String sound;
        public boolean showPreviews;
        public int eventsNotificationSettings;

        public NotificationSettings(int muteFor, String sound, boolean showPreviews, int eventsNotificationSettings) {
            this.muteFor = muteFor;
            this.sound = sound;
            this.showPreviews = showPreviews;
            this.eventsNotificationSettings = eventsNotificationSettings;
        }
    }

    public abstract static class InputMessageContent extends TLObject {
    }

    public static class InputMessageText extends InputMessageContent {
        public static final int CONSTRUCTOR = 26;
        public String text;

        public InputMessageText(String text) {
            this.text = text;
        }
    }

    public static class InputMessagePhoto extends InputMessageContent {
        public static final int CONSTRUCTOR = 27;
        public String path;

        public InputMessagePhoto(String path) {
            this.path = path;
        }
    }

    public abstract static class File extends TLObject {
    }

    public static class FileEmpty extends File {
        public static final int CONSTRUCTOR = 28;
        public int id;

        public FileEmpty(int id) {
            this.id = id;
        }
    }

    public static class FileLocal extends File {
        public static final int CONSTRUCTOR = 29;
        public String path;

        public FileLocal(String path) {
            this.path = path;
        }
    }

    public abstract static class UserStatus extends TLObject {
    }

    public static class UserStatusEmpty extends UserStatus {
        public static final int CONSTRUCTOR = 30;
    }

    public static class UserStatusOnline extends UserStatus {
        public static final int CONSTRUCTOR = -306628279;
        public int expires;

        public UserStatusOnline(int expires) {
            this.expires = expires;
        }
    }

    public static class UserStatusOffline extends UserStatus {
        public static final int CONSTRUCTOR = 9203775;
        public int wasOnline;

        public UserStatusOffline(int wasOnline) {
            this.wasOnline = wasOnline;
        }
    }

    public static class User extends TLObject {
        public static final int CONSTRUCTOR = -1042736918;
        public int id;
        public String firstName;
        public String lastName;
        public String username;
        public String phoneNumber;
        public UserStatus status;
        public File photoSmall;

        public User(int id, String firstName, String lastName, String username, String phoneNumber, UserStatus status, File photoSmall) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.username = username;
            this.phoneNumber = phoneNumber;
            this.status = status;
            this.photoSmall = photoSmall;
        }
    }

    public static class GroupChat extends TLObject {
        public static final int CONSTRUCTOR = 31;
        public int id;
        public String title;
        public File photoSmall;

        public GroupChat(int id, String title, File photoSmall) {
            this.id = id;
            this.title = title;
            this.photoSmall = photoSmall;
        }
    }

    public static class ChatParticipant extends TLObject {
        public static final int CONSTRUCTOR = 32;
        public User user;

        public ChatParticipant(User user) {
            this.user = user;
        }
    }

    public static class GroupChatFull extends TLObject {
        public static final int CONSTRUCTOR = 296037107;
        public GroupChat groupChat;
        public ChatParticipant[] participants;

        public GroupChatFull(GroupChat groupChat, ChatParticipant[] participants) {
            this.groupChat = groupChat;
            this.participants = participants;
        }
    }

    public abstract static class ChatInfo extends TLObject {
    }

    public static class PrivateChatInfo extends ChatInfo {
        public static final int CONSTRUCTOR = -241270753;
        public User user;

        public PrivateChatInfo(User user) {
            this.user = user;
        }
    }

    public static class GroupChatInfo extends ChatInfo {
        public static final int CONSTRUCTOR = 1106069512;
        public GroupChat groupChat;

        public GroupChatInfo(GroupChat groupChat) {
            this.groupChat = groupChat;
        }
    }

    public static class Chat extends TLObject {
        public static final int CONSTRUCTOR = -437749334;
        public long id;
        public Message topMessage;
        public int unreadCount;
        public ChatInfo type;

        public Chat(long id, Message topMessage, int unreadCount, ChatInfo type) {
            this.id = id;
            this.topMessage = topMessage;
            this.unreadCount = unreadCount;
            this.type = type;
        }
    }

    public static class Chats extends TLObject {
        public static final int CONSTRUCTOR = -203185581;
        public Chat[] chats;

        public Chats(Chat[] chats) {
            this.chats = chats;
        }
    }

    public static class Message extends TLObject {
        public static final int CONSTRUCTOR = 274269903;
        public int id;
        public int fromId;
        public long chatId;
        public int date;
        public int forwardFromId;
        public MessageContent message;

        public Message(int id, int fromId, long chatId, int date, int forwardFromId, MessageContent message) {
            this.id = id;
            this.fromId = fromId;
            this.chatId = chatId;
            this.date = date;
            this.forwardFromId = forwardFromId;
            this.message = message;
        }
    }

    public static class Messages extends TLObject {
        public static final int CONSTRUCTOR = -1942796183;
        public Message[] messages;

        public Messages(Message[] messages) {
            this.messages = messages;
        }
    }

    public abstract static class MessageContent extends TLObject {
    }

    public static class MessageText extends MessageContent {
        public static final int CONSTRUCTOR = 934458430;
        public String text;

        public MessageText(String text) {
            this.text = text;
        }
    }

    public static class PhotoSize extends TLObject {
        public static final int CONSTRUCTOR = 33;
        public File photo;
        public int width;
        public int height;

        public PhotoSize(File photo, int width, int height) {
            this.photo = photo;
            this.width = width;
            this.height = height;
        }
    }

    public static class Photo extends TLObject {
        public static final int CONSTRUCTOR = 34;
        public PhotoSize[] photos;

        public Photo(PhotoSize[] photos) {
            this.photos = photos;
        }
    }

    public static class MessagePhoto extends MessageContent {
        public static final int CONSTRUCTOR = -1641650969;
        public Photo photo;

        public MessagePhoto(Photo photo) {
            this.photo = photo;
        }
    }

    public static class Video extends TLObject {
        public static final int CONSTRUCTOR = 35;
        public int width;
        public int height;
        public PhotoSize thumb;
        public File video;

        public Video(int width, int height, PhotoSize thumb, File video) {
            this.width = width;
            this.height = height;
            this.thumb = thumb;
            this.video = video;
        }
    }

    public static class MessageVideo extends MessageContent {
        public static final int CONSTRUCTOR = -1822371691;
        public Video video;

        public MessageVideo(Video video) {
            this.video = video;
        }
    }

    public static class Audio extends TLObject {
        public static final int CONSTRUCTOR = 36;
        public int duration;
        public File audio;

        public Audio(int duration, File audio) {
            this.duration = duration;
            this.audio = audio;
        }
    }

    public static class MessageAudio extends MessageContent {
        public static final int CONSTRUCTOR = 239258829;
        public Audio audio;

        public MessageAudio(Audio audio) {
            this.audio = audio;
        }
    }

    public static class Document extends TLObject {
        public static final int CONSTRUCTOR = 37;
        public String fileName;
        public String mimeType;
        public File document;

        public Document(String fileName, String mimeType, File document) {
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.document = document;
        }
    }

    public static class MessageDocument extends MessageContent {
        public static final int CONSTRUCTOR = -410248975;
        public Document document;

        public MessageDocument(Document document) {
            this.document = document;
        }
    }

    public static class Sticker extends TLObject {
        public static final int CONSTRUCTOR = 38;
        public int width;
        public int height;
        public File sticker;

        public Sticker(int width, int height, File sticker) {
            this.width = width;
            this.height = height;
            this.sticker = sticker;
        }
    }

    public static class Stickers extends TLObject {
        public static final int CONSTRUCTOR = 1974859260;
        public Sticker[] stickers;

        public Stickers(Sticker[] stickers) {
            this.stickers = stickers;
        }
    }

    public static class MessageSticker extends MessageContent {
        public static final int CONSTRUCTOR = 1779022878;
        public Sticker sticker;

        public MessageSticker(Sticker sticker) {
            this.sticker = sticker;
        }
    }

    public static class GeoPoint extends TLObject {
        public static final int CONSTRUCTOR = 39;
        public double latitude;
        public double longitude;

        public GeoPoint(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static class MessageGeoPoint extends MessageContent {
        public static final int CONSTRUCTOR = 530135168;
        public GeoPoint geoPoint;

        public MessageGeoPoint(GeoPoint geoPoint) {
            this.geoPoint = geoPoint;
        }
    }

    public static class MessageGroupChatCreate extends MessageContent {
        public static final int CONSTRUCTOR = -1856328772;
        public String title;

        public MessageGroupChatCreate(String title) {
            this.title = title;
        }
    }

    public static class MessageChatAddParticipant extends MessageContent {
        public static final int CONSTRUCTOR = 1826239662;
        public User user;

        public MessageChatAddParticipant(User user) {
            this.user = user;
        }
    }

    public static class MessageChatChangeTitle extends MessageContent {
        public static final int CONSTRUCTOR = 748272449;
        public String title;

        public MessageChatChangeTitle(String title) {
            this.title = title;
        }
    }

    public static class MessageChatChangePhoto extends MessageContent {
        public static final int CONSTRUCTOR = 319630249;
        public Photo photo;

        public MessageChatChangePhoto(Photo photo) {
            this.photo = photo;
        }
    }

    public static class UpdateNewMessage extends TLObject {
        public static final int CONSTRUCTOR = -563105266;
        public Message message;

        public UpdateNewMessage(Message message) {
            this.message = message;
        }
    }

    public static class UpdateUserStatus extends TLObject {
        public static final int CONSTRUCTOR = 469489699;
        public int userId;
        public UserStatus status;

        public UpdateUserStatus(int userId, UserStatus status) {
            this.userId = userId;
            this.status = status;
        }
    }

    public static class UpdateFileProgress extends TLObject {
        public static final int CONSTRUCTOR = 1340921194;
        public int fileId;
        public int size;
        public int ready;

        public UpdateFileProgress(int fileId, int size, int ready) {
            this.fileId = fileId;
            this.size = size;
            this.ready = ready;
        }
    }

    public static class UpdateFile extends TLObject {
        public static final int CONSTRUCTOR = 1610308606;
        public int fileId;
        public int size;
        public String path;

        public UpdateFile(int fileId, int size, String path) {
            this.fileId = fileId;
            this.size = size;
            this.path = path;
        }
    }
}
