package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's Facebook class (a sign-in service that can't be had here; no
 * network): authorize hands out an access token at once, setAccessToken restores a saved one, and
 * request answers a post that carries a non-empty access_token with an id, any other with an
 * error. What was posted is logged under the tag "Facebook".
 */
public class Facebook {
	private static final String TAG = "Facebook";
	private String accessToken;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath, Bundle params, String httpMethod)
			throws MalformedURLException, IOException {
		Log.i(TAG, httpMethod + " " + graphPath + " message=" + params.getString("message")
				+ " link=" + params.getString("link"));
		String token = params.getString("access_token");
		if (token == null || token.isEmpty()) {
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used.\"}}";
		}
		return "{\"id\":\"" + UUID.randomUUID() + "\"}";
	}
}
