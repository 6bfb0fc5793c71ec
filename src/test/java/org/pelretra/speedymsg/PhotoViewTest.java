/*
 * Tapping a photo row opens the photo viewer. The test waits for the image to load, then saves it
 * into the public Pictures directory with a media-scanner broadcast. Finally it deletes the
 * message, which finishes the viewer and leaves only the earlier text message in the chat history.
 */
package org.pelretra.speedymsg;

import android.content.Intent;
import android.os.Environment;

import com.polites.android.GestureImageView;

import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoViewTest extends AppTestBase {
    @Test
    public void tappingAPhotoOpensTheViewerWhichSavesAndDeletesIt() throws Exception {
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        TdApi.File file = new TdApi.FileEmpty(client.addFile(image("p.png", 30, 20).getPath()));
        // The text at now()-10 sorts first, so the photo is row 1.
        client.sendFrom(bob.id, me.id, now() - 10, new TdApi.MessageText("look"));
        TdApi.Message photo = client.sendFrom(bob.id, me.id, now(), new TdApi.MessagePhoto(new TdApi.Photo(new TdApi.PhotoSize[]{new TdApi.PhotoSize(file, 30, 20)})));
        ActivityChat chat = openChat(bob.id);
        row(chat, 1).itemView.findViewById(R.id.imagePhoto).performClick();
        ActivityPhotoView viewer = next(chat, ActivityPhotoView.class);

        GestureImageView image = (GestureImageView) viewer.findViewById(R.id.image);
        // Sleeping between idle() calls gives the load time that idle() alone does not. The loop
        // stops after 500 rounds of 10 ms, about 5 s, and the assertion below then fails.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(image.getDrawable());

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_saveto));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one saved file is expected, so the Pictures directory must start empty.
        assertEquals(1, saved.length);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        idle();
        assertTrue(viewer.isFinishing());
        TdApi.Messages history = (TdApi.Messages) ask(new TdApi.GetChatHistory(bob.id, Integer.MAX_VALUE, 0, 10));
        assertEquals(1, history.messages.length);
        // One message remains and it is not the photo, so the delete hit the shown message and not
        // the text.
        assertTrue(history.messages[0].id != photo.id);
    }
}
