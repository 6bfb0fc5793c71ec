// Stand-in for TDLib's Client together with the service behind it: a small in-memory server for one
// folder, with the sign-in service played by a code that is "texted" to standard output. Results and
// updates reach the app on the main thread, in order. The public methods below send() play the other
// people on the service, for tests and runs; the app never calls them.
package org.drinkless.td.libcore.telegram;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Client {
    public interface ResultHandler {
        void onResult(TdApi.TLObject object);
    }

    public static final long CODE_LIFETIME_MS = 5 * 60 * 1000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String dir;
    private final ResultHandler updatesHandler;
    private final Random random = new Random();

    private final Map<String, TdApi.User> accounts = new HashMap<>();
    private final Map<Integer, TdApi.User> users = new HashMap<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final Map<Integer, String> files = new HashMap<>();
    private final Map<Long, TdApi.NotificationSettings> notificationSettings = new HashMap<>();
    private final List<TdApi.Sticker> stickers = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private TdApi.AuthState state = new TdApi.AuthStateWaitSetPhoneNumber();
    private String phone;
    private long codeSentAt;
    private TdApi.User me;

    /** A private chat between two users, or a group (then groupChat is set). */
    private static class Conversation {
        TdApi.GroupChat groupChat;
        final Set<Integer> members = new LinkedHashSet<>();
        final List<TdApi.Message> messages = new ArrayList<>();
        final Map<Integer, Integer> readUpTo = new HashMap<>();
        int nextId = 1;
    }

    Client(String dir, ResultHandler updatesHandler) {
        this.dir = dir;
        this.updatesHandler = updatesHandler;
    }

    /**
     * Runs the request on the calling thread and changes the in-memory state before send returns;
     * only the handler call is deferred to the main looper. TDLib's send only queues the request
     * and returns at once.
     */
    public void send(TdApi.Function function, ResultHandler handler) {
        TdApi.TLObject result;
        try {
            result = execute(function);
        } catch (IOException e) {
            result = new TdApi.Error(500, e.toString());
        }
        deliver(handler, result);
    }

    private void deliver(final ResultHandler handler, final TdApi.TLObject object) {
        if (handler == null) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                handler.onResult(object);
            }
        });
    }

    private TdApi.TLObject execute(TdApi.Function f) throws IOException {
        if (f instanceof TdApi.AuthGetState) return state;
        if (f instanceof TdApi.AuthSetPhoneNumber) {
            String number = ((TdApi.AuthSetPhoneNumber) f).phoneNumber;
            if (number == null || !number.matches("\\+\\d+")) return new TdApi.Error(400, "PHONE_NUMBER_INVALID");
            phone = number.substring(1);
            String code = String.format("%05d", random.nextInt(100000));
            codes.put(phone, code);
            codeSentAt = SystemClock.elapsedRealtime();
            System.out.println("SMS to +" + phone + ": your code is " + code);
            return state = new TdApi.AuthStateWaitSetCode();
        }
        if (f instanceof TdApi.AuthSetCode) {
            if (!(state instanceof TdApi.AuthStateWaitSetCode)) return new TdApi.Error(400, "PHONE_NUMBER_UNOCCUPIED");
            if (SystemClock.elapsedRealtime() - codeSentAt > CODE_LIFETIME_MS) return new TdApi.Error(400, "PHONE_CODE_EXPIRED");
            if (!codes.get(phone).equals(((TdApi.AuthSetCode) f).code)) return new TdApi.Error(400, "PHONE_CODE_INVALID");
            me = accounts.get(phone);
            return state = me == null ? new TdApi.AuthStateWaitSetName() : new TdApi.AuthStateOk();
        }
        if (f instanceof TdApi.AuthSetName) {
            if (!(state instanceof TdApi.AuthStateWaitSetName)) return new TdApi.Error(400, "NAME_NOT_EXPECTED");
            me = createAccount("+" + phone, ((TdApi.AuthSetName) f).firstName, ((TdApi.AuthSetName) f).lastName);
            return state = new TdApi.AuthStateOk();
        }
        if (f instanceof TdApi.AuthReset) {
            me = null;
            return state = new TdApi.AuthStateWaitSetPhoneNumber();
        }
        if (me == null) return new TdApi.Error(401, "UNAUTHORIZED");
        if (f instanceof TdApi.GetMe) return me;
        if (f instanceof TdApi.GetStickers) return new TdApi.Stickers(stickers.toArray(new TdApi.Sticker[0]));
        if (f instanceof TdApi.DownloadFile) return download(((TdApi.DownloadFile) f).fileId);
        if (f instanceof TdApi.GetChats) {
            TdApi.GetChats getChats = (TdApi.GetChats) f;
            List<TdApi.Chat> list = new ArrayList<>();
            for (Conversation c : conversations) {
                if (c.members.contains(me.id) && !c.messages.isEmpty()) list.add(chat(c));
            }
            list.sort((a, b) -> b.topMessage.date != a.topMessage.date ? b.topMessage.date - a.topMessage.date : Long.compare(b.id, a.id));
            int from = Math.min(getChats.offset, list.size());
            return new TdApi.Chats(list.subList(from, Math.min(list.size(), from + getChats.limit)).toArray(new TdApi.Chat[0]));
        }
        if (f instanceof TdApi.GetGroupChatFull) {
            Conversation c = find(me.id, ((TdApi.GetGroupChatFull) f).groupChatId);
            if (c == null || c.groupChat == null) return new TdApi.Error(3, "CHAT_NOT_FOUND");
            List<TdApi.ChatParticipant> participants = new ArrayList<>();
            for (int id : c.members) participants.add(new TdApi.ChatParticipant(users.get(id)));
            return new TdApi.GroupChatFull(c.groupChat, participants.toArray(new TdApi.ChatParticipant[0]));
        }
        long chatId = chatIdOf(f);
        Conversation c = find(me.id, chatId);
        if (c == null) return new TdApi.Error(3, "CHAT_NOT_FOUND");
        if (f instanceof TdApi.GetChat) return chat(c);
        if (f instanceof TdApi.GetChatHistory) {
            TdApi.GetChatHistory h = (TdApi.GetChatHistory) f;
            List<TdApi.Message> page = new ArrayList<>();
            int skipped = 0;
            for (int i = c.messages.size() - 1; i >= 0 && page.size() < h.limit; i--) {
                TdApi.Message m = c.messages.get(i);
                if (m.id < h.fromId && skipped++ >= h.offset) page.add(view(m, me.id, c));
            }
            if (!c.messages.isEmpty()) c.readUpTo.put(me.id, c.messages.get(c.messages.size() - 1).id);
            return new TdApi.Messages(page.toArray(new TdApi.Message[0]));
        }
        if (f instanceof TdApi.SendMessage) {
            TdApi.InputMessageContent in = ((TdApi.SendMessage) f).message;
            TdApi.MessageContent content;
            if (in instanceof TdApi.InputMessageText) {
                content = new TdApi.MessageText(((TdApi.InputMessageText) in).text);
            } else {
                String path = ((TdApi.InputMessagePhoto) in).path;
                if (!new File(path).isFile()) return new TdApi.Error(400, "FILE_NOT_FOUND");
                addFile(path);
                BitmapFactory.Options o = bounds(path);
                content = new TdApi.MessagePhoto(new TdApi.Photo(new TdApi.PhotoSize[]{
                        new TdApi.PhotoSize(new TdApi.FileLocal(path), o.outWidth, o.outHeight)}));
            }
            return post(c, me.id, (int) (System.currentTimeMillis() / 1000), content);
        }
        if (f instanceof TdApi.DeleteMessages) {
            for (int id : ((TdApi.DeleteMessages) f).messageIds) {
                c.messages.removeIf(m -> m.id == id);
            }
            return new TdApi.Ok();
        }
        if (f instanceof TdApi.DeleteChatHistory) {
            c.messages.clear();
            return new TdApi.Ok();
        }
        if (f instanceof TdApi.DeleteChatParticipant) {
            if (c.groupChat == null) return new TdApi.Error(400, "CHAT_NOT_GROUP");
            c.members.remove(((TdApi.DeleteChatParticipant) f).userId);
            return new TdApi.Ok();
        }
        notificationSettings.put(chatId, ((TdApi.SetNotificationSettings) f).notificationSettings);
        return new TdApi.Ok();
    }

    private static long chatIdOf(TdApi.Function f) {
        if (f instanceof TdApi.GetChat) return ((TdApi.GetChat) f).chatId;
        if (f instanceof TdApi.GetChatHistory) return ((TdApi.GetChatHistory) f).chatId;
        if (f instanceof TdApi.SendMessage) return ((TdApi.SendMessage) f).chatId;
        if (f instanceof TdApi.DeleteMessages) return ((TdApi.DeleteMessages) f).chatId;
        if (f instanceof TdApi.DeleteChatHistory) return ((TdApi.DeleteChatHistory) f).chatId;
        if (f instanceof TdApi.DeleteChatParticipant) return ((TdApi.DeleteChatParticipant) f).chatId;
        return ((TdApi.NotificationSettingsForChat) ((TdApi.SetNotificationSettings) f).scope).chatId;
    }

    /** The chat as the viewer sees it: a private chat's id is the other member's user id. */
    private Conversation find(int viewer, long chatId) {
        for (Conversation c : conversations) {
            if (!c.members.contains(viewer)) continue;
            if (c.groupChat != null ? c.groupChat.id == chatId : other(c, viewer) == chatId) return c;
        }
        return null;
    }

    private static int other(Conversation c, int viewer) {
        for (int id : c.members) {
            if (id != viewer) return id;
        }
        return viewer;
    }

    private TdApi.Message view(TdApi.Message m, int viewer, Conversation c) {
        long chatId = c.groupChat != null ? c.groupChat.id : other(c, viewer);
        return new TdApi.Message(m.id, m.fromId, chatId, m.date, m.forwardFromId, m.message);
    }

    private TdApi.Chat chat(Conversation c) {
        TdApi.Message top = c.messages.isEmpty() ? null : view(c.messages.get(c.messages.size() - 1), me.id, c);
        int unread = 0;
        Integer read = c.readUpTo.get(me.id);
        for (TdApi.Message m : c.messages) {
            if (m.fromId != me.id && (read == null || m.id > read)) unread++;
        }
        TdApi.ChatInfo type = c.groupChat != null ? new TdApi.GroupChatInfo(c.groupChat)
                : new TdApi.PrivateChatInfo(users.get(other(c, me.id)));
        return new TdApi.Chat(c.groupChat != null ? c.groupChat.id : other(c, me.id), top, unread, type);
    }

    private TdApi.Message post(Conversation c, int fromId, int date, TdApi.MessageContent content) {
        TdApi.Message m = new TdApi.Message(c.nextId++, fromId, 0, date, 0, content);
        c.messages.add(m);
        if (me != null && fromId != me.id && c.members.contains(me.id)) {
            deliver(updatesHandler, new TdApi.UpdateNewMessage(view(m, me.id, c)));
        }
        return me != null && c.members.contains(me.id) ? view(m, me.id, c) : m;
    }

    private TdApi.TLObject download(int fileId) throws IOException {
        String path = files.get(fileId);
        if (path == null) return new TdApi.Error(400, "FILE_NOT_FOUND");
        File src = new File(path);
        File dst = new File(dir, "files/" + fileId + "_" + src.getName());
        dst.getParentFile().mkdirs();
        int size = (int) src.length();
        deliver(updatesHandler, new TdApi.UpdateFileProgress(fileId, size, size / 2));
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        deliver(updatesHandler, new TdApi.UpdateFile(fileId, size, dst.getPath()));
        return new TdApi.Ok();
    }

    // The other side: the other people on the service.

    /** Creates an account for a number given as "+digits". */
    public TdApi.User createAccount(String phoneNumber, String firstName, String lastName) {
        TdApi.User user = new TdApi.User(users.size() + 1, firstName, lastName, "", phoneNumber.substring(1),
                new TdApi.UserStatusEmpty(), null);
        users.put(user.id, user);
        accounts.put(user.phoneNumber, user);
        return user;
    }

    /** Creates a group whose first message is MessageGroupChatCreate; returns its chat id. */
    public long createGroup(int creatorId, String title, int... memberIds) {
        Conversation c = new Conversation();
        c.groupChat = new TdApi.GroupChat(1000000 + conversations.size(), title, null);
        c.members.add(creatorId);
        for (int id : memberIds) c.members.add(id);
        conversations.add(c);
        post(c, creatorId, (int) (System.currentTimeMillis() / 1000), new TdApi.MessageGroupChatCreate(title));
        return c.groupChat.id;
    }

    /**
     * Sends a message from an account into a chat as that account sees it (a private chat's id is
     * the other user's id, and the chat starts with its first message).
     */
    public TdApi.Message sendFrom(int fromId, long chatId, int date, TdApi.MessageContent content) {
        Conversation c = find(fromId, chatId);
        if (c == null) {
            c = new Conversation();
            c.members.add(fromId);
            c.members.add((int) chatId);
            conversations.add(c);
        }
        if (content instanceof TdApi.MessageChatAddParticipant) c.members.add(((TdApi.MessageChatAddParticipant) content).user.id);
        if (content instanceof TdApi.MessageChatChangeTitle) c.groupChat.title = ((TdApi.MessageChatChangeTitle) content).title;
        if (content instanceof TdApi.MessageChatChangePhoto) c.groupChat.photoSmall = ((TdApi.MessageChatChangePhoto) content).photo.photos[0].photo;
        return post(c, fromId, date, content);
    }

    public void setStatus(int userId, TdApi.UserStatus status) {
        users.get(userId).status = status;
        deliver(updatesHandler, new TdApi.UpdateUserStatus(userId, status));
    }

    /** Puts a file on the service; the app gets it by DownloadFile. */
    public int addFile(String path) {
        files.put(files.size() + 1, path);
        return files.size();
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o;
    }

    public TdApi.Sticker addSticker(String path) {
        BitmapFactory.Options o = bounds(path);
        TdApi.Sticker sticker = new TdApi.Sticker(o.outWidth, o.outHeight, new TdApi.FileEmpty(addFile(path)));
        stickers.add(sticker);
        return sticker;
    }

    public String lastCode(String phoneNumber) {
        return codes.get(phoneNumber.substring(1));
    }
}
