/*
 * Robolectric tests that media rows fetch their files and show them. In the first test, video,
 * audio and document rows each download through their button and then open in an ACTION_VIEW
 * viewer whose type matches the media. In the second, two rows waiting on one avatar file both end
 * up with its bitmap. In the third, photos on screen keep bitmaps that are not recycled when the
 * memory cache has to evict. Each test signs in, has the fake client create Bob and send messages
 * carrying files registered with it, and opens the chat. It then takes views from bound rows and
 * asserts on their drawables only after idle().
 */
package org.pelretra.speedymsg;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilesTest extends AppTestBase {
    /** Taps download in a row: progress shows (audio keeps its icon), then the file's icon, which opens it in a viewer. */
    private Intent download(ActivityChat chat, int row, int button, int icon) {
        ImageView view = (ImageView) row(chat, row).itemView.findViewById(button);
        view.performClick();
        // Only audio, whose finished icon is ic_file_play, still shows the ic_download_blue
        // resource right after the tap. Video and documents show a progress bitmap instead, which
        // Robolectric reports as created from resource id -1.
        int loading = icon == R.mipmap.ic_file_play ? R.mipmap.ic_download_blue : -1;
        assertEquals("a progress bitmap, none for audio", loading, shadowOf(view.getDrawable()).getCreatedFromResId());
        idle();
        assertEquals(icon, shadowOf(view.getDrawable()).getCreatedFromResId());
        // The second tap lands on the finished icon, so it starts the viewer rather than another
        // download.
        view.performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // 1000 is the byte count file() writes, so the viewer's URI must point at a file of the
        // same length.
        assertEquals(1000, new File(viewer.getData().getPath()).length());
        return viewer;
    }

    /**
     * Writes 1000 zero bytes under the app cache dir and registers the path with the fake client.
     * Messages carry the returned id wrapped in a FileEmpty.
     */
    private TdApi.File file(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), new byte[1000]);
        return new TdApi.FileEmpty(client.addFile(file.getPath()));
    }

    @Test
    public void videoAudioAndDocumentDownloadThenOpenInAViewer() throws Exception {
        // Creates the external storage root before anything runs; the test relies on that
        // directory existing.
        new File(android.os.Environment.getExternalStorageDirectory().getPath()).mkdirs();
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        // The timestamps t, t+1 and t+2 fix the row order: video is row 0, audio row 1, the
        // document row 2.
        int t = now() - 100;
        TdApi.PhotoSize thumb = new TdApi.PhotoSize(new TdApi.FileEmpty(client.addFile(image("thumb.png", 30, 20).getPath())), 30, 20);
        client.sendFrom(bob.id, me.id, t, new TdApi.MessageVideo(new TdApi.Video(30, 20, thumb, file("v.mp4"))));
        client.sendFrom(bob.id, me.id, t + 1, new TdApi.MessageAudio(new TdApi.Audio(5, file("a.ogg"))));
        client.sendFrom(bob.id, me.id, t + 2, new TdApi.MessageDocument(new TdApi.Document("r.pdf", "application/pdf", file("r.pdf"))));
        ActivityChat chat = openChat(bob.id);

        ImageView video = (ImageView) row(chat, 0).itemView.findViewById(R.id.imageVideo);
        idle();
        // The video row shows its 30x20 thumbnail as a bitmap before any download is tapped.
        assertTrue(video.getDrawable() instanceof BitmapDrawable);
        assertEquals("video/*", download(chat, 0, R.id.imageVideoBtn, R.mipmap.ic_play).getType());
        assertEquals("audio/*", download(chat, 1, R.id.imageAudio, R.mipmap.ic_file_play).getType());
        assertEquals("application/pdf", download(chat, 2, R.id.imageDoc, R.mipmap.ic_file).getType());
    }

    @Test
    public void everyRowWaitingForTheSameAvatarGetsIt() throws Exception {
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        long group = client.createGroup(me.id, "Book club", bob.id);
        client.sendFrom(bob.id, group, now() - 2, new TdApi.MessageText("one"));
        client.sendFrom(bob.id, group, now() - 1, new TdApi.MessageText("two"));
        ActivityChat chat = openChat(group);
        // Bob's photo comes after the chat opened, so both of his rows bound below wait for the one file.
        bob.photoSmall = new TdApi.FileEmpty(client.addFile(image("bob.png", 40, 40).getPath()));

        List<ImageView> avatars = new ArrayList<>();
        // Walks every adapter position and keeps the avatar only from rows whose author reads "Bob
        // Brown". Rows without an author view fail the null check and are skipped.
        for (int i = 0; i < recycler(chat.getWindow().getDecorView()).getAdapter().getItemCount(); i++) {
            View row = row(chat, i).itemView;
            TextView author = (TextView) row.findViewById(R.id.author);
            if (author != null && author.getText().toString().equals("Bob Brown")) avatars.add((ImageView) row.findViewById(R.id.avatar));
        }
        idle();
        // Exactly two of Bob's rows were bound, and each avatar must hold the 40-px bitmap, not
        // just the first one to ask.
        assertEquals(2, avatars.size());
        for (ImageView avatar : avatars) assertEquals(40, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void photosOnScreenStayDrawableWhenTheCacheMakesRoom() throws Exception {
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        // Three 1000-px photos overfill the 8 MB cache that a 16 MB memory class gives.
        for (int i = 0; i < 3; i++) {
            TdApi.File file = new TdApi.FileEmpty(client.addFile(image("p" + i + ".png", 1000, 1000).getPath()));
            client.sendFrom(bob.id, me.id, now() - 10 + i, new TdApi.MessagePhoto(new TdApi.Photo(new TdApi.PhotoSize[]{new TdApi.PhotoSize(file, 1000, 1000)})));
        }
        ActivityChat chat = openChat(bob.id);
        List<ImageView> photos = new ArrayList<>();
        // All three rows are bound before idle(), so every photo is on screen while the cache
        // makes room.
        for (int i = 0; i < 3; i++) photos.add((ImageView) row(chat, i).itemView.findViewById(R.id.imagePhoto));
        idle();
        // A recycled bitmap would mean eviction freed a bitmap that a visible view still draws.
        for (ImageView photo : photos) assertFalse(((BitmapDrawable) photo.getDrawable()).getBitmap().isRecycled());
    }
}
