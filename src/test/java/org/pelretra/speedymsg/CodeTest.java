/*
 * Drives the code-entry screen. Each test builds it with a phone number extra, types a code and
 * presses Enter, then checks where the app goes: the chat list after a correct code, a wrong-code
 * notice, a toast and close for an expired code or a bad number, and the name step for a number
 * that has no account yet. Codes come from the test client's record of the last code sent to each
 * number.
 */
package org.pelretra.speedymsg;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CodeTest extends AppTestBase {
    /**
     * The number is passed under the phone_number string resource as key; a null number leaves the
     * extra out entirely.
     */
    private ActivityCode codeScreen(String number) {
        Intent intent = new Intent(app, ActivityCode.class);
        if (number != null) intent.putExtra(app.getString(R.string.phone_number), number);
        ActivityCode code = Robolectric.buildActivity(ActivityCode.class, intent).setup().get();
        idle();
        return code;
    }

    /**
     * Enter is sent as a key press after the text is set, so the screen submits through its key
     * handling.
     */
    private static void type(ActivityCode screen, String code) {
        EditText field = (EditText) screen.findViewById(R.id.code);
        field.setText(code);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    @Test
    public void theTextedCodeSignsInAndOpensTheChatList() {
        client.createAccount("+15550001", "Alice", "Smith");
        ActivityCode screen = codeScreen("+15550001");
        // The phone line is expected to end with a space and the number.
        assertTrue(text(screen, R.id.phone).endsWith(" +15550001"));
        type(screen, client.lastCode("+15550001"));
        next(screen, ActivityChats.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aWrongCodeShowsWrongCodeAndTheRightOneStillWorks() {
        client.createAccount("+15550001", "Alice", "Smith");
        ActivityCode screen = codeScreen("+15550001");
        String code = client.lastCode("+15550001");
        // Any code different from the real one will do: "11111" if the real code is "00000", and
        // "00000" otherwise.
        type(screen, code.equals("00000") ? "11111" : "00000");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wrongCode).getVisibility());
        assertFalse(screen.isFinishing());
        ((EditText) screen.findViewById(R.id.code)).setText(code);
        // The done menu item submits the corrected code as Enter does.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        idle();
        next(screen, ActivityChats.class);
    }

    @Test
    public void anExpiredCodeToastsAndCloses() {
        ActivityCode screen = codeScreen("+15550001");
        // The main looper is run a second past CODE_LIFETIME_MS, so the code has expired before it
        // is typed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Client.CODE_LIFETIME_MS + 1000));
        type(screen, client.lastCode("+15550001"));
        assertEquals("PHONE_CODE_EXPIRED", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aNewNumberGoesThroughTheNameStep() {
        // No account exists for this number, so signing in has to go through the name step.
        ActivityCode screen = codeScreen("+15550002");
        type(screen, client.lastCode("+15550002"));
        next(screen, ActivityChats.class);
        TdApi.User me = (TdApi.User) ask(new TdApi.GetMe());
        // The account is expected to store the number without its "+", and to use the number with
        // "+" as the first name.
        assertEquals("15550002", me.phoneNumber);
        assertEquals("+15550002", me.firstName);
    }

    @Test
    public void aBadOrMissingNumberToastsTheErrorAndCloses() {
        // A number without "+" and a missing number are both expected to toast
        // PHONE_NUMBER_INVALID and close the screen.
        for (String number : new String[]{"15550001", null}) {
            ActivityCode screen = codeScreen(number);
            assertEquals("PHONE_NUMBER_INVALID", ShadowToast.getTextOfLatestToast());
            assertTrue(screen.isFinishing());
        }
    }
}
