/*
 * Handles entry of the login code. onCreate sends the phone number from the launching intent to
 * the client, and the user then types the code and submits it with Enter or the Done menu item,
 * both of which call processCode. Replies arrive through client callbacks. An OK auth state opens
 * ActivityChats and finishes this screen, while a name-required state first sends AuthSetName with
 * the phone and an empty second value. Toasts and the wrong-code label are posted to the UI
 * thread.
 */
package org.pelretra.speedymsg;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;

public class ActivityCode extends ActivityBase  {
    private EditText code;
    private TextView wrongCode;
    private Menu menu;
    private String phone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(R.string.activation_code);


        wrongCode = (TextView) findViewById(R.id.wrongCode);
        try {
            // The extra is keyed by the phone_number string resource, the same key ActivityPhone
            // uses; concatenating with "" turns a missing extra into the text "null".
            phone = "" + getIntent().getStringExtra(getString(R.string.phone_number));

        } catch (Exception e) {finish();}
        client.send(new TdApi.AuthSetPhoneNumber(phone), new Client.ResultHandler() {
            @Override
            public void onResult(TdApi.TLObject object) {
                AQUtility.debug("ActivityCode", object.toString());
                // A 400 error from setting the number shows the server's error text in a toast and
                // closes this screen.
                if (object instanceof TdApi.Error && ((TdApi.Error) object).code==400) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(activity, ((TdApi.Error) object).text, Toast.LENGTH_LONG).show();
                        }
                    });

                    finish();
                }

                if (object instanceof TdApi.AuthStateWaitSetName) {
                    client.send(new TdApi.AuthSetName(phone, ""), new Client.ResultHandler() {
                        @Override
                        public void onResult(TdApi.TLObject object) {
                            if (object instanceof TdApi.AuthStateOk) {
                                Intent intent = new Intent(activity, ActivityChats.class);
                                // SINGLE_TOP reuses an ActivityChats already at the top of the
                                // stack instead of creating another.
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                finish();
                            }
                        }

                    });
                }
            }
        });

        // The help text is followed by the number the code was requested for.
        aq.id(R.id.phone).text(getString(R.string.activation_code_help) + " " + phone);

        code = (EditText) findViewById(R.id.code);

        // Shows the soft keyboard when the window gets focus, so the code can be typed straight
        // away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        code.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down of Enter submits; returning true consumes the event so the
                // EditText does not also handle it.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    processCode();
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.action_done:
                processCode();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Sends the field's text as the code with no local check, and the reply decides what happens.
     * An OK state opens the chat list. PHONE_CODE_INVALID reveals the wrong-code label and keeps
     * the screen open for another try. PHONE_CODE_EXPIRED shows a toast and closes the screen. A
     * name-required state completes sign-up the same way as in onCreate.
     */
    void processCode() {
        client.send(new TdApi.AuthSetCode(code.getText().toString()), new Client.ResultHandler() {
            @Override
            public void onResult(TdApi.TLObject object) {
                if (object instanceof TdApi.AuthStateOk) {
                    Intent intent = new Intent(activity, ActivityChats.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else  if (object instanceof TdApi.Error) {
                    if (((TdApi.Error) object).text.equals("PHONE_CODE_INVALID")) {
                        runOnUiThread(new Runnable() {

                            public void run() {
                                wrongCode.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                    if (((TdApi.Error) object).text.equals("PHONE_CODE_EXPIRED")){
                        runOnUiThread(new Runnable() {

                            public void run() {
                                Toast.makeText(activity, "PHONE_CODE_EXPIRED", Toast.LENGTH_LONG).show();
                            }
                        });

                        finish();
                    }
                }
                if (object instanceof TdApi.AuthStateWaitSetName) {
                    client.send(new TdApi.AuthSetName(phone, ""), new Client.ResultHandler() {
                        @Override
                        public void onResult(TdApi.TLObject object) {
                            if (object instanceof TdApi.AuthStateOk) {
                                Intent intent = new Intent(activity, ActivityChats.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                finish();
                            }
                        }

                    });
                }
            }
        });
    }
}
