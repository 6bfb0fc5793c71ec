/*
 * Entry screen that asks the client for the current authorization state and routes to phone entry,
 * code entry or the chat list, finishing itself after each route. Any other reply is shown as text
 * in the full-screen view.
 */
package org.pelretra.speedymsg;

import android.content.Intent;
import android.os.Bundle;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;

public class ActivityLauncher extends ActivityBase {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);

		// The route is chosen inside the reply callback, so nothing happens until the client
		// answers.
		client.send(new TdApi.AuthGetState(), new Client.ResultHandler() {
			@Override
			public void onResult(TdApi.TLObject object) {
				if (object instanceof TdApi.AuthStateWaitSetPhoneNumber) {
					Intent intent = new Intent(activity, ActivityPhone.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}  else
				if (object instanceof TdApi.AuthStateWaitSetCode) {
					Intent intent = new Intent(activity, ActivityCode.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}  else
				if (object instanceof TdApi.AuthStateOk) {
					Intent intent = new Intent(activity, ActivityChats.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}  else
				{ aq.id(R.id.fullscreen_content).text(object.toString());}
			}
		});

	}

}
