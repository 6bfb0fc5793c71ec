/*
 * Binds each chat in a list owned by the chats screen to a row of avatar, title, last message
 * text, time and unread badge. All drawing goes through App helpers: initials in a circle, the
 * chat photo fetched or downloaded, formatted time and the badge image. A tap stores the chat in
 * app.currentChat and then starts ActivityChat, which opens whatever chat that field holds.
 */
package org.pelretra.speedymsg;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.LinkedList;

import org.drinkless.td.libcore.telegram.TdApi;

/**
 * Adapter over ActivityChats' list of chats: avatar, title, last message, its time and the unread
 * badge. A tap makes the chat the current one and opens it.
 */
public class AdapterChats extends RecyclerView.Adapter<AdapterChats.ViewHolderChat> {
    private Activity activity;
    private AQuery aq;
    /**
     * This is the caller's own list, not a copy, so the caller's edits show up here once the
     * adapter is notified.
     */
    private LinkedList<TdApi.Chat> data;
    private App app;

    public AdapterChats(Activity _activity, LinkedList<TdApi.Chat> data) {
        activity = _activity;
        this.data = data;
        aq = new AQuery(activity);
        app = ((App) activity.getApplication());
    }

    /**
     * Looks up the row's views once, so binding a recycled row does not search the layout again.
     */
    public static class ViewHolderChat extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView title;
        private TextView message;
        private TextView time;
        private ImageView countMsg;

        public ViewHolderChat(View holderView) {
            super(holderView);
            avatar = (ImageView) holderView.findViewById(R.id.avatar);
            title = (TextView) holderView.findViewById(R.id.title);
            message = (TextView) holderView.findViewById(R.id.message);
            time = (TextView) holderView.findViewById(R.id.time);
            countMsg = (ImageView) holderView.findViewById(R.id.countMsg);
        }
    }

    @Override
    public ViewHolderChat onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderChat(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chats, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolderChat holder, int i) {
        // Position i indexes the shared list directly, so rows follow the order the list holds.
        final TdApi.Chat chat = data.get(i);
        String title = app.getChatTitle(chat);
        // The 60-pixel initials circle is drawn first and stays in place if the photo is never
        // found or downloaded.
        aq.id(holder.avatar).image(app.drawCircle(60, app.getInitials(title)));
        // Private chats take the other user's small photo; every other chat type takes the group's
        // photo.
        TdApi.File photo = chat.type instanceof TdApi.PrivateChatInfo
                ? ((TdApi.PrivateChatInfo) chat.type).user.photoSmall
                : ((TdApi.GroupChatInfo) chat.type).groupChat.photoSmall;
        app.findFileAndDrawOrDownload(photo, "circle", holder.avatar);
        aq.id(holder.title).text(title);

        // Only plain text messages supply a preview, so a photo or other kind of last message
        // leaves the line blank instead of showing the previous row's text.
        String text = "";
        if (chat.topMessage.message instanceof TdApi.MessageText) {
            text = ((TdApi.MessageText) chat.topMessage.message).text;
        }
        aq.id(holder.message).text(text);
        aq.id(holder.time).text(app.convertTime(chat.topMessage.date));

        // A recycled row can still hold an old badge, so it is hidden explicitly when the count is
        // zero.
        if (chat.unreadCount > 0) {
            aq.id(holder.countMsg).visible().image(app.getUnread(chat.unreadCount));
        } else {
            aq.id(holder.countMsg).gone();
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat must be stored before the activity starts, because ActivityChat reads
                // app.currentChat to know which chat to show.
                app.currentChat = chat;
                activity.startActivity(new Intent(activity, ActivityChat.class));
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
