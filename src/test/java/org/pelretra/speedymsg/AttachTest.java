/*
 * Drives the chat screen's attach panel against a media store that exists only in the test. The
 * provider returns whatever rows a test adds to its shared cursor and answers a scan call with a
 * file Uri. One test picks gallery photos from the panel strip and sends them. The other serves a
 * camera capture by writing an image to the requested output file before it returns the result.
 * Both open a chat that already has one incoming message, and both count the sent photos as rows
 * that show a bitmap.
 */
package org.pelretra.speedymsg;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AttachTest extends AppTestBase {
    /** The device's media store: it lists the images that a test puts in it and scans files as they are. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so a test can fill it before the screen queries the provider; it is replaced
         * before each test.
         */
        static MatrixCursor images;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Every query gets this same cursor, whatever the projection, selection or sort order.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return images;
        }

        /**
         * Answers the scan call: the path in arg comes back as a file Uri under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityChat chat;

    @Before
    public void setUpMediaStore() {
        // The cursor has exactly two columns, the file path and the bucket name, which is the
        // order addRow values must follow.
        MediaStoreProvider.images = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
        // The provider is registered under the media store authority, so the app's media queries
        // reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * A row counts only when its photo view is visible and holds a bitmap, so text rows and photos
     * not yet drawn are left out.
     */
    private int photoRows() {
        RecyclerView list = recycler(chat.getWindow().getDecorView());
        int photos = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ImageView photo = (ImageView) row(chat, i).itemView.findViewById(R.id.imagePhoto);
            if (photo.getVisibility() == View.VISIBLE && photo.getDrawable() instanceof BitmapDrawable) photos++;
        }
        return photos;
    }

    /**
     * The incoming text makes the chat show up in the chat list, which openChat needs in order to
     * tap it.
     */
    private ActivityChat chatWithBob() {
        signIn();
        TdApi.User bob = client.createAccount("+15550002", "Bob", "Brown");
        client.sendFrom(bob.id, me.id, now() - 10, new TdApi.MessageText("send me photos"));
        return openChat(bob.id);
    }

    @Test
    public void checkedGalleryPhotosAreSentOneMessageEach() throws Exception {
        // Three 30×20 PNGs are added, two in the Camera bucket and one in Download.
        MediaStoreProvider.images.addRow(new Object[]{image("DCIM/Camera/a.png", 30, 20).getPath(), "Camera"});
        MediaStoreProvider.images.addRow(new Object[]{image("DCIM/Camera/b.png", 30, 20).getPath(), "Camera"});
        MediaStoreProvider.images.addRow(new Object[]{image("Download/c.png", 30, 20).getPath(), "Download"});
        chat = chatWithBob();

        chat.findViewById(R.id.attach).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.attachPanel).getVisibility());
        LinearLayout strip = (LinearLayout) chat.findViewById(R.id.imageContainer);
        // The strip is expected to hold two thumbnails from the three stored images.
        assertEquals(2, strip.getChildCount());
        chat.findViewById(R.id.choosePhoto).performClick();
        // Sending with nothing chosen only shows a toast and leaves the panel open.
        assertEquals(chat.getString(R.string.choose_some_photo), ShadowToast.getTextOfLatestToast());

        // A tap on a thumbnail toggles it, so two taps give a count of 2, and tapping the second
        // again brings the count back to 1.
        strip.getChildAt(0).performClick();
        strip.getChildAt(1).performClick();
        assertEquals(chat.getString(R.string.send_photos, 2), text(chat, R.id.textChoosePhoto));
        strip.getChildAt(1).performClick();
        assertEquals(chat.getString(R.string.send_photos, 1), text(chat, R.id.textChoosePhoto));
        // Sending with one photo chosen closes the panel, resets the label and yields one photo
        // row.
        chat.findViewById(R.id.choosePhoto).performClick();
        idle();
        assertEquals(View.GONE, chat.findViewById(R.id.attachPanel).getVisibility());
        assertEquals(chat.getString(R.string.choose_photo), text(chat, R.id.textChoosePhoto));
        assertEquals(1, photoRows());
    }

    @Test
    public void aPhotoTakenWithTheCameraIsSent() throws Exception {
        // A camera activity is registered for the capture intent, so the take-photo button finds
        // something to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        chat = chatWithBob();

        chat.findViewById(R.id.attach).performClick();
        chat.findViewById(R.id.takePhoto).performClick();
        // The capture request names the file the camera should write, under EXTRA_OUTPUT.
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera here, putting a 40×30 PNG at the requested path.
        Files.copy(image("shot.png", 40, 30).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result carries no data intent, so the app has to read the photo from the output path
        // it chose.
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, photoRows());
    }
}
