/*
 * Checks the app's text helpers and list ordering. It covers convertTime and convertDate for
 * today, another day this month and an earlier year, and author names and initials.
 * ActivityChat.orderedAdd must keep messages oldest first without repeats, and
 * ActivityChats.orderedAdd must keep chats newest first without repeats. A chat that disappears
 * before its screen opens must show the err_nochat toast.
 */
package org.pelretra.speedymsg;

import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class RulesTest extends AppTestBase {
    /**
     * Returns local-time Unix seconds; month is the 0-based Calendar value. Milliseconds keep
     * whatever getInstance() had, but the division by 1000 drops them.
     */
    private static int at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hour, minute, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    @Test
    public void timesAndDatesDependOnHowLongAgo() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH), today = now.get(Calendar.DAY_OF_MONTH);
        // A day of the current month that is not today: 1, or 2 when today is the 1st.
        int otherDay = today == 1 ? 2 : 1;
        // Today's times are 12-hour without a leading zero on the hour: 0:05 gives "12:05 AM",
        // 12:30 gives "12:30 PM", 21:07 gives "9:07 PM".
        assertEquals("12:05 AM", app.convertTime(at(year, month, today, 0, 5)));
        assertEquals("11:59 AM", app.convertTime(at(year, month, today, 11, 59)));
        assertEquals("12:30 PM", app.convertTime(at(year, month, today, 12, 30)));
        assertEquals("9:07 PM", app.convertTime(at(year, month, today, 21, 7)));
        // Another day this year shows a two-digit day and a 1-based month before the time. The
        // expected string adds 1 to the Calendar month.
        assertEquals(String.format("%02d.%02d 3:07 PM", otherDay, month + 1), app.convertTime(at(year, month, otherDay, 15, 7)));
        // A past year shows only the date as dd.MM.yyyy, with no time.
        assertEquals("02.01.2001", app.convertTime(at(2001, Calendar.JANUARY, 2, 15, 7)));

        // convertDate gives an empty string for today and "dd MMMM yyyy" for the old date; other
        // days are not checked.
        assertEquals("", app.convertDate(at(year, month, today, 9, 0)));
        assertEquals("02 January 2001", app.convertDate(at(2001, Calendar.JANUARY, 2, 9, 0)));
    }

    @Test
    public void namesAndInitials() {
        // A null user gives an empty name. A user with both names empty falls back to the
        // username.
        assertEquals("", app.getAuthor(null));
        TdApi.User user = new TdApi.User(7, "Bob", "Brown", "bobby", "1555", null, null);
        assertEquals("Bob Brown", app.getAuthor(user));
        user.firstName = "";
        user.lastName = "";
        assertEquals("bobby", app.getAuthor(user));
        // Two words give the first letter of each; one word gives its first two characters,
        // keeping their case, so "bobby" gives "bo" and "Bob" gives "Bo".
        assertEquals("BB", app.getInitials("Bob Brown"));
        assertEquals("bo", app.getInitials("bobby"));
        assertEquals("Bo", app.getInitials("Bob"));
    }

    @Test
    public void messagesStayInDateOrderWithoutRepeats() {
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        client.sendFrom(bob.id, me.id, 1000, new TdApi.MessageText("a"));
        client.sendFrom(bob.id, me.id, 3000, new TdApi.MessageText("c"));
        ActivityChat chat = openChat(bob.id);
        // b at 2000 must fall between a and c, and d shares c's 3000 and must follow it. "a again"
        // carries id 1 and date 1000; the expected a|b|c|d with four rows shows it is not added.
        chat.orderedAdd(new TdApi.Message(10, bob.id, bob.id, 2000, 0, new TdApi.MessageText("b")), true);
        chat.orderedAdd(new TdApi.Message(11, bob.id, bob.id, 3000, 0, new TdApi.MessageText("d")), true);
        chat.orderedAdd(new TdApi.Message(1, bob.id, bob.id, 1000, 0, new TdApi.MessageText("a again")), true);
        assertEquals("a|b|c|d", messages(chat));
        assertEquals(4, recycler(chat.getWindow().getDecorView()).getAdapter().getItemCount());
    }

    @Test
    public void chatsStayNewestFirstWithoutRepeats() {
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        TdApi.User carol = client.createAccount("+15550003", "Carol", "Clark");
        client.sendFrom(bob.id, me.id, 2000, new TdApi.MessageText("b"));
        org.robolectric.android.controller.ActivityController<ActivityChats> screen = org.robolectric.Robolectric.buildActivity(ActivityChats.class).setup();
        ActivityChats chats = screen.get();
        idle();
        screen.pause();
        // Bob's chat is fetched while it is the only one, then re-added last below as a repeat.
        TdApi.Chat bobs = ((TdApi.Chats) ask(new TdApi.GetChats(0, 10))).chats[0];
        TdApi.User dave = client.createAccount("+15550004", "Dave", "Doe");
        client.sendFrom(carol.id, me.id, 3000, new TdApi.MessageText("c"));
        client.sendFrom(dave.id, me.id, 1000, new TdApi.MessageText("a"));
        for (TdApi.Chat chat : ((TdApi.Chats) ask(new TdApi.GetChats(0, 10))).chats) {
            // Carol's chat at 3000 goes before Bob's and Dave's at 1000 after. Re-adding Bob's
            // chat must not make a fourth row.
            if (chat.id != bob.id) chats.orderedAdd(chat, true);
        }
        chats.orderedAdd(bobs, true);
        assertEquals("c|b|a", messages(chats));
        assertEquals(3, recycler(chats.getWindow().getDecorView()).getAdapter().getItemCount());
    }

    @Test
    public void aChatThatIsGoneShowsChatNotFound() {
        signIn();
        TdApi.User carol = client.createAccount("+15550003", "Carol", "Clark");
        long group = client.createGroup(carol.id, "Book club", me.id);
        ActivityChats chats = org.robolectric.Robolectric.setupActivity(ActivityChats.class);
        idle();
        row(chats, 0).itemView.performClick();
        client.send(new TdApi.DeleteChatParticipant(group, me.id), null);
        next(chats, ActivityChat.class);
        assertEquals(app.getString(R.string.err_nochat), ShadowToast.getTextOfLatestToast());
    }
}
