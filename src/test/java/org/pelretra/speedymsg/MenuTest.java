/*
 * Exercises the chat options menu. Clear history empties both the list and the client's history
 * and shows the no-message view. Leave group finishes the chat, toasts a text starting "Ok", and
 * makes the group unreadable. Mute stores the chat id in the default shared preferences, after
 * which that group raises no notification while a private message still does. setUpChats builds
 * the shared fixture: a private chat in which Bob has sent one message, and a group created by
 * Carol with me and Bob.
 */
package org.pelretra.speedymsg;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTestBase {
    private TdApi.User bob, carol;
    private long group;

    private void setUpChats() {
        signIn();
        bob = client.createAccount("+15550002", "Bob", "Brown");
        carol = client.createAccount("+15550003", "Carol", "Clark");
        client.sendFrom(bob.id, me.id, now() - 10, new TdApi.MessageText("hi"));
        group = client.createGroup(carol.id, "Book club", me.id, bob.id);
    }

    @Test
    public void clearHistoryEmptiesTheChat() {
        setUpChats();
        ActivityChat chat = openChat(bob.id);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_history));
        idle();
        assertEquals(0, recycler(chat.getWindow().getDecorView()).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.noMessage).getVisibility());
        // GetChatHistory from Integer.MAX_VALUE asks for the newest 10 messages. Zero proves the
        // clear reached the client, not only the adapter.
        assertEquals(0, ((TdApi.Messages) ask(new TdApi.GetChatHistory(bob.id, Integer.MAX_VALUE, 0, 10))).messages.length);
    }

    @Test
    public void leavingAGroupClosesItAndTheGroupIsGone() {
        setUpChats();
        ActivityChat chat = openChat(group);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_leave_group));
        idle();
        assertTrue(chat.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ok"));
        // After leaving, the client answers the group lookup with an Error whose code the test
        // expects to be 3.
        assertEquals(3, ((TdApi.Error) ask(new TdApi.GetGroupChatFull((int) group))).code);
    }

    @Test
    public void aMutedChatGivesNoMoreNotifications() {
        setUpChats();
        ActivityChat chat = openChat(group);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_mute));
        idle();
        // The preference key is the chat id as a string; only its presence is checked, not its
        // value.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("" + group));
        chat.finish();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Carol's group message after muting must not notify. Bob's private message that follows
        // must, which shows the silence is per chat and notifications still work.
        client.sendFrom(carol.id, group, now(), new TdApi.MessageText("anyone?"));
        idle();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        client.sendFrom(bob.id, me.id, now(), new TdApi.MessageText("still there?"));
        idle();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
