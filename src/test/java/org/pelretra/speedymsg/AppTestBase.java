package org.pelretra.speedymsg;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the job tests: the real App, its TDLib stand-in and the screens it starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected App app;
    protected Client client;
    protected TdApi.User me;

    @Before
    public void setUpApp() {
        app = (App) RuntimeEnvironment.getApplication();
        client = app.client;
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Signs in as a new account (the first, id 1) with the texted code, as the code screen does. */
    protected void signIn() {
        me = client.createAccount("+15550001", "Alice", "Smith");
        client.send(new TdApi.AuthSetPhoneNumber("+15550001"), null);
        client.send(new TdApi.AuthSetCode(client.lastCode("+15550001")), null);
        idle();
    }

    /** Asks the service as the app does, and waits for the answer. */
    protected TdApi.TLObject ask(TdApi.Function function) {
        final TdApi.TLObject[] answer = new TdApi.TLObject[1];
        client.send(function, new Client.ResultHandler() {
            @Override
            public void onResult(TdApi.TLObject object) {
                answer[0] = object;
            }
        });
        idle();
        return answer[0];
    }

    /** Builds the screen that the given one started last, after checking its class. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens a chat as a user does: the chat list, then a tap on that chat's row. */
    protected ActivityChat openChat(long chatId) {
        ActivityChats chats = Robolectric.setupActivity(ActivityChats.class);
        idle();
        RecyclerView list = recycler(chats.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = row(chats, i);
            holder.itemView.performClick();
            if (app.currentChat.id == chatId) break;
            shadowOf(chats).getNextStartedActivity();
        }
        return next(chats, ActivityChat.class);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Binds row i of a screen's list as the list itself does. */
    protected static RecyclerView.ViewHolder row(Activity activity, int i) {
        RecyclerView list = recycler(activity.getWindow().getDecorView());
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder;
    }

    /** The message texts of all a screen's list rows, joined by "|". */
    protected static String messages(Activity activity) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < recycler(activity.getWindow().getDecorView()).getAdapter().getItemCount(); i++) {
            texts.append(i == 0 ? "" : "|").append(((TextView) row(activity, i).itemView.findViewById(R.id.message)).getText());
        }
        return texts.toString();
    }

    protected static File image(String path, int width, int height) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), path);
        file.getParentFile().mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
