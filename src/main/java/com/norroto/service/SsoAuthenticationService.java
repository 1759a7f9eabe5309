/*
 * Runs an SSO token exchange on the worker thread of an IntentService and reports the outcome
 * through a local broadcast whose action is SSO_AUTHENTICATION. Listeners read the "status" extra
 * and, on success, the "response" extra. Any exception becomes status 500 with no response extra.
 */
package com.norroto.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norroto.managers.AuthenticationManager;

public class SsoAuthenticationService extends IntentService {
	
	public static String SSO_AUTHENTICATION = "sso-authentication";
	
	public SsoAuthenticationService() {
		super("Sso Authentication Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(SsoAuthenticationService.SSO_AUTHENTICATION);
		try {	
			// The token comes from the "token" extra of the intent that started the service.
			AuthenticationManager.AuthenticationResults response = AuthenticationManager.sso(intent.getStringExtra("token"));
			responseIntent.putExtra("response", response.content);
			responseIntent.putExtra("status", response.status);
			LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);		
		} catch(Exception e) {
			responseIntent.putExtra("status", 500);
			LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
			e.printStackTrace();
		}
	}
	
}
