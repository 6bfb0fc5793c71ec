/*
 * Collects the login phone number as a dial code plus a local number and passes their
 * concatenation to ActivityCode under the phone_number string key. Tapping the country field opens
 * ActivityCountries for a result, which fills in the country name and the dial code. Enter in the
 * number field and the Done menu item both start ActivityCode the same way.
 */
package org.pelretra.speedymsg;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class ActivityPhone extends ActivityBase {
    private EditText phoneNumber;
    private EditText code;
    private EditText country;
    private Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);

        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.phone_number);

        phoneNumber = (EditText) findViewById(R.id.phone_number);
        country = (EditText) findViewById(R.id.country);
        code = (EditText) findViewById(R.id.code);
        code.setInputType(InputType.TYPE_CLASS_PHONE);
        code.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        // Caps the dial code field at four characters, which leaves room for "+" and three digits.
        InputFilter[] inputFilters = {new InputFilter.LengthFilter(4)};
        code.setFilters(inputFilters);


        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityPhone.this, ActivityCountries.class);
                startActivityForResult(i, 1);

            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        phoneNumber.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    Intent intent = new Intent(activity, ActivityCode.class);
                    // The dial code already carries its "+", so "+7" and "123" give "+7123".
                    intent.putExtra(getString(R.string.phone_number), code.getText().toString() + phoneNumber.getText().toString());
                    // With CLEAR_TOP, if an ActivityCode is already in the task, the activities
                    // above it are cleared and it is relaunched with this intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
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

                Intent intent = new Intent(activity, ActivityCode.class);
                intent.putExtra(getString(R.string.phone_number), code.getText().toString() + phoneNumber.getText().toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Ignores requestCode and resultCode and acts whenever data comes back; a missing code extra
     * falls back to 1, which gives "+1".
     */
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        if (data != null) {
            country.setText(data.getStringExtra("name"));
            code.setText("+" + data.getIntExtra("code",1));

        }
    }

}
