/*
 * Checks that every message kind binds to its own row. Text gets link spans for mentions and
 * hashtags plus an emoji span, and the photo, video, audio, document, sticker and location rows
 * each show their content. The map tile opens a geo intent, and a long-press copy puts the text on
 * the clipboard. The second test checks that group events render as status rows and update the
 * chat title and avatar. Images come from PNGs registered with the fake client, and the map tile
 * is seeded into AQuery's file cache before the chat opens.
 */
package org.pelretra.speedymsg;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;

import java.io.File;
import java.nio.file.Files;

import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Test;
import org.pelretra.speedymsg.Emoji.Emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RowsTest extends AppTestBase {
    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given text
     * ignoring case, so "copy" matches "Copy". Returns null if none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Every file is a 30x20 PNG whatever its name says, including v.mp4, a.ogg and d.pdf.
     */
    private TdApi.File file(String name) throws Exception {
        return new TdApi.FileEmpty(client.addFile(image(name, 30, 20).getPath()));
    }

    @Test
    public void everyKindOfMessageHasItsRow() throws Exception {
        // The map tile comes from AQuery's file cache, so no request leaves this machine.
        String mapUrl = "http://maps.googleapis.com/maps/api/staticmap?center=55.75,37.62&zoom=16&size=800x800&maptype=roadmap&markers=color:red|55.75,37.62";
        // The tile is stored under the cache path AQuery derives from this exact URL. It is found
        // only if the location row requests the same string, character for character.
        File tile = AQUtility.getCacheFile(AQUtility.getCacheDir(app), mapUrl);
        tile.getParentFile().mkdirs();
        // A 16x16 tile gives the map a width that no other image here has.
        Files.copy(image("map.png", 16, 16).toPath(), tile.toPath());
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        int t = now() - 100;
        client.sendFrom(bob.id, me.id, t, new TdApi.MessageText("hi @alice_smith and @bob see #news " + Emoji.pages[0][0]));
        client.sendFrom(bob.id, me.id, t + 1, new TdApi.MessagePhoto(new TdApi.Photo(new TdApi.PhotoSize[]{new TdApi.PhotoSize(file("p.png"), 30, 20)})));
        client.sendFrom(bob.id, me.id, t + 2, new TdApi.MessageVideo(new TdApi.Video(30, 20, new TdApi.PhotoSize(file("thumb.png"), 30, 20), file("v.mp4"))));
        // 125 seconds is expected to show as " 2:05": minutes, then zero-padded seconds, after a
        // leading space.
        client.sendFrom(bob.id, me.id, t + 3, new TdApi.MessageAudio(new TdApi.Audio(125, file("a.ogg"))));
        client.sendFrom(bob.id, me.id, t + 4, new TdApi.MessageDocument(new TdApi.Document("report.pdf", "application/pdf", file("d.pdf"))));
        client.sendFrom(bob.id, me.id, t + 5, new TdApi.MessageSticker(client.addSticker(image("s.png", 24, 24).getPath())));
        client.sendFrom(bob.id, me.id, t + 6, new TdApi.MessageGeoPoint(new TdApi.GeoPoint(55.75, 37.62)));
        ActivityChat chat = openChat(bob.id);

        TextView text = (TextView) row(chat, 0).itemView.findViewById(R.id.message);
        Spanned spanned = (Spanned) text.getText();
        URLSpan[] links = spanned.getSpans(0, spanned.length(), URLSpan.class);
        // Exactly two links are expected, @alice_smith and #news, so @bob must get no span.
        assertEquals(2, links.length);
        assertEquals("@alice_smith", links[0].getURL());
        assertEquals("#news", links[1].getURL());
        assertEquals(1, spanned.getSpans(0, spanned.length(), Emoji.EmojiSpan.class).length);
        assertEquals("Bob Brown", ((TextView) row(chat, 0).itemView.findViewById(R.id.author)).getText().toString());

        ImageView photo = (ImageView) row(chat, 1).itemView.findViewById(R.id.imagePhoto);
        idle();
        assertEquals(30, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // The video row is only checked for a visible layout, not for its thumbnail.
        assertEquals(View.VISIBLE, row(chat, 2).itemView.findViewById(R.id.videoLayout).getVisibility());
        View audio = row(chat, 3).itemView;
        assertEquals(View.VISIBLE, audio.findViewById(R.id.audioLayout).getVisibility());
        assertEquals(" 2:05", ((TextView) audio.findViewById(R.id.audioDur)).getText().toString());
        View doc = row(chat, 4).itemView;
        assertEquals("report.pdf", ((TextView) doc.findViewById(R.id.textDocTop)).getText().toString());
        assertEquals("application/pdf", ((TextView) doc.findViewById(R.id.textDocBtm)).getText().toString());
        ImageView sticker = (ImageView) row(chat, 5).itemView.findViewById(R.id.imagePhoto);
        idle();
        assertEquals(24, ((BitmapDrawable) sticker.getDrawable()).getBitmap().getWidth());
        ImageView map = (ImageView) row(chat, 6).itemView.findViewById(R.id.imagePhoto);
        // Polls like the photo viewer test: up to 500 rounds of 10 ms with idle() until the tile
        // appears as a bitmap.
        for (int i = 0; i < 500 && !(map.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(16, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
        map.performClick();
        // Clicking the map must start an activity whose data is geo:lat,lon built from the
        // message's point.
        assertEquals("geo:55.75,37.62", shadowOf(chat).getNextStartedActivity().getDataString());

        text.performLongClick();
        // The long-press shows an item whose text is the copy string, and find locates it anywhere
        // in the window.
        find(chat.getWindow().getDecorView(), chat.getString(R.string.copy)).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void groupEventsShowAsStatusRows() throws Exception {
        signIn();
        TdApi.User carol = client.createAccount("+15550003", "Carol", "Clark");
        TdApi.User dave = client.createAccount("+15550004", "Dave", "Doe");
        long group = client.createGroup(carol.id, "Book club", me.id);
        client.sendFrom(carol.id, group, now() + 1, new TdApi.MessageChatAddParticipant(dave));
        client.sendFrom(carol.id, group, now() + 2, new TdApi.MessageChatChangeTitle("Readers"));
        client.sendFrom(carol.id, group, now() + 3, new TdApi.MessageChatChangePhoto(new TdApi.Photo(new TdApi.PhotoSize[]{new TdApi.PhotoSize(file("g.png"), 30, 20)})));
        ActivityChat chat = openChat(group);
        // Row 0 is expected to have an empty status text. Rows 1 to 3 follow the send times; the
        // title change puts a line break before the new name.
        String[] rows = {"", "Carol Clark added Dave Doe", "Carol Clark changed the group name to\nReaders", "Carol Clark changed the group photo"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], ((TextView) row(chat, i).itemView.findViewById(R.id.statusMsg)).getText().toString());
        }
        assertEquals("Readers", text(chat, R.id.chatTitle));
        // The chat header must pick up both events: the new title and the changed photo as a
        // bitmap.
        assertTrue(((ImageView) chat.findViewById(R.id.chatAvatar)).getDrawable() instanceof BitmapDrawable);
    }
}
