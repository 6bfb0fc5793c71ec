/*
 * Checks that messages from other accounts reach the running app: into an open group chat, as a
 * notification for a different chat, and into the chat list. Each test signs in and creates the
 * other accounts and chats through the in-memory client. It then has those accounts post, and
 * calls idle before checking so that delivered updates have been handled.
 */
package org.pelretra.speedymsg;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesTest extends AppTestBase {
    @Test
    public void aNewMessageLandsInTheOpenChatWithItsSendersStatusAndOthersNotify() {
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        TdApi.User carol = client.createAccount("+15550003", "Carol", "Clark");
        long group = client.createGroup(carol.id, "Book club", me.id, bob.id);
        ActivityChat chat = openChat(group);
        RecyclerView list = recycler(chat.getWindow().getDecorView());

        // Carol's status is set before her message, so her row is built while she is online.
        client.setStatus(carol.id, new TdApi.UserStatusOnline(now() + 300));
        client.sendFrom(carol.id, group, now() + 1, new TdApi.MessageText("I'm back"));
        idle();
        // Two rows: the group's creation message, which createGroup posts first, and Carol's.
        assertEquals(2, list.getAdapter().getItemCount());
        View row = row(chat, 1).itemView;
        assertEquals("I'm back", ((TextView) row.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.status).getVisibility());

        // Bob names the chat by the receiver's id, which is how a private chat looks from his
        // side. This is a different chat from the open group.
        client.sendFrom(bob.id, me.id, now(), new TdApi.MessageText("lunch?"));
        idle();
        // Still two rows: a message for another chat must not be added to this list.
        assertEquals(2, list.getAdapter().getItemCount());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Bob's message is the only thing here that should raise a notification. It is titled with
        // his first and last name and carries the message text.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob Brown", shadowOf(notification).getContentTitle().toString());
        assertEquals("lunch?", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void theChatListRefreshesOnANewMessage() {
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        // The earlier message, dated now() - 10, makes the chat exist before the list screen
        // opens.
        client.sendFrom(bob.id, me.id, now() - 10, new TdApi.MessageText("hi"));
        ActivityChats chats = Robolectric.setupActivity(ActivityChats.class);
        idle();
        client.sendFrom(bob.id, me.id, now(), new TdApi.MessageText("hello again"));
        idle();
        // The only chat is row 0. Its preview must now show the newer message instead of "hi".
        assertEquals("hello again", ((TextView) row(chats, 0).itemView.findViewById(R.id.message)).getText().toString());
    }
}
