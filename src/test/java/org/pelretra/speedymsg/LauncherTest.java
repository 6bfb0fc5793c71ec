/*
 * Checks where the launcher sends the user for each sign-in state. Signed out goes to the phone
 * screen and the launcher finishes; signed in goes to the chat list. A sent code goes to the code
 * screen, and any other auth state is shown as its toString() text in the fullscreen view.
 */
package org.pelretra.speedymsg;

import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LauncherTest extends AppTestBase {
    @Test
    public void signedOutOpensThePhoneScreen() {
        ActivityLauncher launcher = Robolectric.setupActivity(ActivityLauncher.class);
        idle();
        next(launcher, ActivityPhone.class);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void signedInOpensTheChatList() {
        signIn();
        ActivityLauncher launcher = Robolectric.setupActivity(ActivityLauncher.class);
        idle();
        next(launcher, ActivityChats.class);
    }

    @Test
    public void codeSentOpensTheCodeScreenAndAnyOtherStateShowsAsText() {
        // Setting a phone number leaves the fake client waiting for the code before the launcher
        // starts.
        client.send(new TdApi.AuthSetPhoneNumber("+15550009"), null);
        ActivityLauncher launcher = Robolectric.setupActivity(ActivityLauncher.class);
        idle();
        next(launcher, ActivityCode.class);

        // Sending the code the client issued for that number moves it to the wait-for-name state,
        // which has no screen and so is printed as text.
        client.send(new TdApi.AuthSetCode(client.lastCode("+15550009")), null);
        launcher = Robolectric.setupActivity(ActivityLauncher.class);
        idle();
        assertEquals(new TdApi.AuthStateWaitSetName().toString(), text(launcher, R.id.fullscreen_content));
    }
}
