/*
 * Tests the phone-number screen reached from a signed-out launcher. The Enter key and the Done
 * menu item both start the code screen, passing the code and number joined, e.g. "+44" and "7000"
 * become "+447000". That value goes in an extra keyed by the phone_number string resource. Picking
 * a country fills its name and dialling code. pick drives the picker round trip by hand: it takes
 * the start-for-result intent, builds the countries activity from it, clicks the matching row, and
 * feeds the result back to the phone screen.
 */
package org.pelretra.speedymsg;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhoneTest extends AppTestBase {
    private ActivityPhone phoneScreen() {
        ActivityLauncher launcher = Robolectric.setupActivity(ActivityLauncher.class);
        idle();
        return next(launcher, ActivityPhone.class);
    }

    /**
     * Takes the next started activity, so each call checks exactly one launch. The extra's key is
     * the text of the phone_number string resource.
     */
    private static String sentNumber(Activity phone) {
        Intent intent = shadowOf(phone).getNextStartedActivity();
        assertEquals(ActivityCode.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(phone.getString(R.string.phone_number));
    }

    @Test
    public void enterOrDoneSendsTheCodeAndNumberToTheCodeScreen() {
        ActivityPhone phone = phoneScreen();
        ((EditText) phone.findViewById(R.id.code)).setText("+44");
        EditText number = (EditText) phone.findViewById(R.id.phone_number);
        number.setText("7000");
        // Only an ACTION_DOWN Enter event is dispatched; the screen is expected to send on that
        // alone.
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("+447000", sentNumber(phone));

        // A new number sent through Done keeps the same +44 prefix and gives a second, separate
        // launch.
        number.setText("7001");
        phone.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertEquals("+447001", sentNumber(phone));
    }

    /** Taps the country field, then the picker's row of the named country, and hands its result back. */
    private void pick(ActivityPhone phone, String country) {
        phone.findViewById(R.id.country).performClick();
        ShadowActivity.IntentForResult request = shadowOf(phone).getNextStartedActivityForResult();
        assertEquals(ActivityCountries.class.getName(), request.intent.getComponent().getClassName());

        ActivityCountries countries = Robolectric.buildActivity(ActivityCountries.class, request.intent).setup().get();
        // The countries list is taken as the first child of the activity's content frame.
        ListView list = (ListView) ((ViewGroup) countries.findViewById(android.R.id.content)).getChildAt(0);
        int at = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // Rows read "Name (+code)", so matching "Name (+" excludes countries whose name only
            // starts with the given one. The last match wins; with no match at stays -1.
            if (((String) list.getItemAtPosition(i)).startsWith(country + " (+")) at = i;
        }
        list.performItemClick(null, at, at);
        assertTrue(countries.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(countries).getResultCode());
        // The picker's result is not delivered to the phone screen by itself here, so it is handed
        // back with receiveResult using the same request intent.
        shadowOf(phone).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
    }

    @Test
    public void pickingACountryFillsItsNameAndCode() {
        ActivityPhone phone = phoneScreen();
        pick(phone, "United Kingdom");
        assertEquals("United Kingdom", text(phone, R.id.country));
        assertEquals("+44", text(phone, R.id.code));
        ((EditText) phone.findViewById(R.id.phone_number)).setText("7000");
        phone.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertEquals("+447000", sentNumber(phone));

        // A second pick must overwrite both fields; Bermuda is expected to show +1 as its code.
        pick(phone, "Bermuda");
        assertEquals("Bermuda", text(phone, R.id.country));
        assertEquals("+1", text(phone, R.id.code));
    }
}
