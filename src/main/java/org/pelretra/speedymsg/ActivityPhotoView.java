/*
 * Shows one photo in a gesture-enabled image view, loaded from a local file path that the
 * launching Intent passes along with a message id and a chat id. The options menu can copy that
 * file into a new image file and register it with the gallery. It can also send a request to
 * delete that single message, closing the screen when the result arrives.
 */
package org.pelretra.speedymsg;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.IOException;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;

public class ActivityPhotoView extends ActivityBase {
    private GestureImageView imageView;
    private AQuery aq;
    private Menu menu;
    /**
     * All three come from Intent string extras; id and chatid must hold decimal integers because
     * the delete action parses them with Integer.parseInt.
     */
    private String file, id, chatid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoview);

        aq = new AQuery(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back);

        imageView = (GestureImageView) findViewById(R.id.image);

        ViewCompat.setTransitionName(imageView, "test");

        Intent i = getIntent();
        // If any of the three extras is absent, the activity finishes instead of showing an empty
        // view.
        if (i.hasExtra("file") && i.hasExtra("id") && i.hasExtra("chatid")) {

            id = i.getStringExtra("id");
            chatid = i.getStringExtra("chatid");
            file = i.getStringExtra("file");

            aq.id(imageView).image(new File(file), 0);
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_photoview, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_saveto:

                // A copy failure is logged and shown as a long toast, and the item still counts as
                // handled.
                try {
                    File path = app.createImageFile();
                    app.copy(new File(file), path);
                    app.galleryAddPic(path.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_delete:

                // DeleteMessages takes an array of message ids; here it holds only this photo's
                // message.
                int[] ids = new int[1];
                ids[0] = Integer.parseInt(id);

                client.send(new TdApi.DeleteMessages(Integer.parseInt(chatid), ids), new Client.ResultHandler() {
                @Override
                public void onResult(TdApi.TLObject object) {
                    // The result object is not inspected, so the screen closes on success and on
                    // error alike.
                    finish();
                    }
                }
                 );

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
