/*
 * Checks the chat list screen against the test client: rows newest first, with title, preview,
 * time, badge and avatar; the drawer header with the signed-in user; a tap that opens the chat;
 * pull to refresh picking up a chat that arrived while paused; and logout from the drawer. Each
 * test signs in, sets up accounts and messages, and idles the main looper before reading rows
 * through the base helpers.
 */
package org.pelretra.speedymsg;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ChatsTest extends AppTestBase {
    /**
     * Binds row i fresh and reads the text of one of its views by id.
     */
    private static String rowText(ActivityChats screen, int i, int id) {
        return ((TextView) row(screen, i).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEachChatNewestFirstWithTheSignedInUserInTheDrawer() throws Exception {
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        TdApi.User carol = client.createAccount("+15550003", "Carol", "Clark");
        client.sendFrom(bob.id, me.id, now() - 60, new TdApi.MessageText("hi Alice"));
        client.sendFrom(bob.id, me.id, now() - 50, new TdApi.MessageText("are you there?"));
        // The group is created after both messages, so it is the newest chat and fills row 0.
        long group = client.createGroup(me.id, "Book club", bob.id, carol.id);
        // The signed-in user's small photo is a real 40×40 PNG registered with the client, so the
        // drawer can decode it.
        me.photoSmall = new TdApi.FileEmpty(client.addFile(image("me.png", 40, 40).getPath()));
        // Bob's photo file is no image, and decodes to nothing as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Ten zero bytes saved as a .png give the other user a photo file that does not decode.
        java.io.File notAnImage = new java.io.File(app.getCacheDir(), "bob.png");
        java.nio.file.Files.write(notAnImage.toPath(), new byte[10]);
        bob.photoSmall = new TdApi.FileEmpty(client.addFile(notAnImage.getPath()));

        ActivityChats screen = Robolectric.setupActivity(ActivityChats.class);
        idle();
        // Two chats are expected: one private and one group.
        assertEquals(2, recycler(screen.getWindow().getDecorView()).getAdapter().getItemCount());
        assertEquals("Book club", rowText(screen, 0, R.id.title));
        assertEquals("Bob Brown", rowText(screen, 1, R.id.title));
        assertEquals("are you there?", rowText(screen, 1, R.id.message));
        assertEquals(app.convertTime(now() - 50), rowText(screen, 1, R.id.time));
        // That chat holds two unread incoming messages, so its badge is expected to be visible.
        ImageView badge = (ImageView) row(screen, 1).itemView.findViewById(R.id.countMsg);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.GONE, row(screen, 0).itemView.findViewById(R.id.countMsg).getVisibility());
        // The group has no photo, yet its avatar is still expected to hold a bitmap.
        assertTrue(((ImageView) row(screen, 0).itemView.findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable);

        ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
        // The drawer's first child is its header view.
        View header = drawer.getChildAt(0) != null ? drawer.getChildAt(0) : null;
        assertNotNull(header);
        assertEquals("Alice Smith", ((TextView) header.findViewById(R.id.name)).getText().toString());
        assertEquals("+15550001", ((TextView) header.findViewById(R.id.phone)).getText().toString());
        ImageView avatar = (ImageView) header.findViewById(R.id.avatar);
        // A width of 40 shows the avatar came from the PNG file itself.
        assertEquals(40, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

        // The tap is expected to set app.currentChat to the group before ActivityChat starts.
        row(screen, 0).itemView.performClick();
        assertEquals(group, app.currentChat.id);
        ActivityChat chat = next(screen, ActivityChat.class);
        assertEquals("Book club", text(chat, R.id.chatTitle));
    }

    @Test
    public void pullToRefreshLoadsChatsThatCameSince() {
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        client.sendFrom(bob.id, me.id, now(), new TdApi.MessageText("hi"));
        ActivityController<ActivityChats> controller = Robolectric.buildActivity(ActivityChats.class).setup();
        ActivityChats screen = controller.get();
        idle();
        // The screen is paused before the new chat arrives, so only the refresh can bring it in.
        controller.pause();
        TdApi.User carol = client.createAccount("+15550003", "Carol", "Clark");
        client.sendFrom(carol.id, me.id, now() + 1, new TdApi.MessageText("news"));
        idle();
        // onRefresh is called directly, as a pull gesture would do.
        screen.onRefresh();
        idle();
        assertEquals("news", rowText(screen, 0, R.id.message));
        // The new chat is expected at the top and the spinner is expected to have stopped.
        assertSame(false, ((SwipeRefreshLayout) screen.findViewById(R.id.refresh)).isRefreshing());
    }

    @Test
    public void theDrawersFirstItemLogsOutToThePhoneScreen() {
        signIn();
        ActivityChats screen = Robolectric.setupActivity(ActivityChats.class);
        idle();
        ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
        // Position 1 is the first entry after the header at position 0, which logs out.
        drawer.performItemClick(null, 1, 0);
        idle();
        assertTrue(screen.isFinishing());
        // Logging out finishes this screen and starts the launcher, which then goes on to the
        // phone screen.
        ActivityLauncher launcher = next(screen, ActivityLauncher.class);
        next(launcher, ActivityPhone.class);
    }
}
