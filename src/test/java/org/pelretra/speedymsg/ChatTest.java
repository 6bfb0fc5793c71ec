/*
 * Checks the chat screen against messages set up on the test client: date order with date headers,
 * the new-messages banner, the header line for private and group chats, and paging back through
 * history while scrolling. Each test signs in, creates the other accounts and messages, idles the
 * main looper so updates arrive, then opens the chat through the chat list.
 */
package org.pelretra.speedymsg;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class ChatTest extends AppTestBase {
    /**
     * Returns local time in seconds at hour:00, daysBack days ago; todayAt(12, 2) is noon two days
     * back and todayAt(0, 0) is this midnight.
     */
    private static int todayAt(int hour, int daysBack) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.add(Calendar.DAY_OF_MONTH, -daysBack);
        return (int) (c.getTimeInMillis() / 1000);
    }

    /**
     * Each message row has a dataTitle view, which shows either a date header or the new-messages
     * banner, or is hidden.
     */
    private static TextView header(ActivityChat chat, int i) {
        return (TextView) row(chat, i).itemView.findViewById(R.id.dataTitle);
    }

    @Test
    public void historyInDateOrderWithDateHeadersAndTheNewMessagesBanner() {
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        // Messages are sent out of time order, so the list has to sort them by date rather than by
        // arrival.
        client.sendFrom(me.id, bob.id, todayAt(12, 2) + 60, new TdApi.MessageText("second"));
        client.sendFrom(bob.id, me.id, todayAt(12, 2), new TdApi.MessageText("first"));
        // The history request comes after the two older messages and before the two newer ones;
        // the screen is then expected to count only the two newer ones as new.
        client.send(new TdApi.GetChatHistory(bob.id, 100, 0, 10), null);
        client.sendFrom(bob.id, me.id, todayAt(0, 0) + 60, new TdApi.MessageText("fourth"));
        client.sendFrom(bob.id, me.id, todayAt(0, 0), new TdApi.MessageText("third"));
        // The last-seen time is midnight, and the description is expected to show it through
        // convertTime.
        client.setStatus(bob.id, new TdApi.UserStatusOffline(todayAt(0, 0)));
        idle();

        ActivityChat chat = openChat(bob.id);
        assertEquals("Bob Brown", text(chat, R.id.chatTitle));
        assertEquals(chat.getString(R.string.group_chat_descr, app.convertTime(todayAt(0, 0))), text(chat, R.id.chatDescr));
        // Rows are expected oldest first and joined by "|", whatever order they were sent in.
        assertEquals("first|second|third|fourth", messages(chat));
        assertEquals(app.convertDate(todayAt(12, 2)), header(chat, 0).getText().toString());
        assertEquals(View.GONE, header(chat, 1).getVisibility());
        // Row 0 gets the date, row 1 shares that day and hides its header, row 2 starts the unread
        // run with the banner, and row 3 is hidden again.
        assertEquals("2 new messages", header(chat, 2).getText().toString());
        assertEquals(View.GONE, header(chat, 3).getVisibility());
    }

    @Test
    public void headerShowsOnlineForAPrivateChatAndCountsForAGroup() {
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        TdApi.User carol = client.createAccount("+15550003", "Carol", "Clark");
        // Online until five minutes from now, so the status is still current when the chat opens.
        client.setStatus(bob.id, new TdApi.UserStatusOnline(now() + 300));
        client.sendFrom(bob.id, me.id, now(), new TdApi.MessageText("hi"));
        // The group has three members and only one is online, so the expected description uses 3
        // and 1.
        long group = client.createGroup(carol.id, "Book club", me.id, bob.id);
        idle();
        assertEquals(app.getString(R.string.online), text(openChat(bob.id), R.id.chatDescr));
        assertEquals(app.getString(R.string.group_chat_online, 3, 1), text(openChat(group), R.id.chatDescr));
    }

    @Test
    public void scrollingUpLoadsOlderPagesAndShowsTheScrollDownButton() {
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        // Sixty messages sent one second apart, starting ten minutes ago, keep message i in index
        // order.
        for (int i = 0; i < 60; i++) {
            client.sendFrom(bob.id, me.id, now() - 600 + i, new TdApi.MessageText("message " + i));
        }
        ActivityChat chat = openChat(bob.id);
        RecyclerView list = recycler(chat.getWindow().getDecorView());
        // The first page holds 51 rows, message 9 through 59.
        assertEquals(51, list.getAdapter().getItemCount());
        assertEquals("message 9", ((TextView) row(chat, 0).itemView.findViewById(R.id.message)).getText().toString());

        // Scrolling near the top fetches the older page, which brings the total to 60 with message
        // 0 first.
        list.scrollToPosition(2);
        idle();
        assertEquals(60, list.getAdapter().getItemCount());
        assertEquals("message 0", ((TextView) row(chat, 0).itemView.findViewById(R.id.message)).getText().toString());

        View scrollDown = chat.findViewById(R.id.scrollDown);
        assertEquals(View.GONE, scrollDown.getVisibility());
        // Two upward scrolls of 100 pixels move off the bottom far enough for the scroll-down
        // button to appear.
        list.scrollBy(0, -100);
        list.scrollBy(0, -100);
        idle();
        assertEquals(View.VISIBLE, scrollDown.getVisibility());
        // The button is expected to bring the last message, position 59, back into view.
        scrollDown.performClick();
        idle();
        list.scrollBy(0, 0);
        idle();
        assertEquals(59, ((android.support.v7.widget.StaggeredGridLayoutManager) list.getLayoutManager()).findLastVisibleItemPositions(null)[0]);
    }
}
