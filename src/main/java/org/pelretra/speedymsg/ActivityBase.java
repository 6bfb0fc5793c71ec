/*
 * Common base for the app's activities. onCreate caches this activity, an AQuery helper, the App
 * instance and the App's shared TDLib client, so subclasses must call super.onCreate before using
 * those fields. While an activity is resumed, the App records it as its current activity, and
 * pausing clears that record.
 */
package org.pelretra.speedymsg;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.androidquery.AQuery;

import org.drinkless.td.libcore.telegram.Client;

public class ActivityBase extends AppCompatActivity {
    public Activity activity;
    public ActionBar actionBar;
    public App app;
    public AQuery aq;
    public Client client;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        aq = new AQuery(activity);
        this.app = (App) this.getApplication();
        this.client = app.client;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.app.currentActivity = this.activity;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.app.currentActivity = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // The toolbar's up/home button closes this activity rather than navigating to a
            // declared parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Hides the soft keyboard only when some view holds focus, because its window token is needed;
     * with nothing focused it does nothing.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
