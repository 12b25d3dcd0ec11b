package com.brarivo.blackbird.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarivo.blackbird.R;

import eu.brarivo.util.Log;

/**
 * Simple dialog activity which loads the page given in the intent data, reads
 * from it through a javascript prompt and returns the content of the first
 * <code>code</code> element as the "code" result extra.
 */
public class WebDialogActivity extends Activity {
	private static final String TAG = "WebDialogActivity";
	private static final String PROMPT_TAG = "MY_JS";
	String code = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_dialog_layout);

		WebView wv = (WebView) findViewById(R.id.web_dialog_webview);
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(TAG, view.getUrl());
				wv.loadUrl("javascript:prompt(document.getElementsByTagName('code')[0].innerHTML, '" + PROMPT_TAG + "')");
			}

		});
		wv.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				if (PROMPT_TAG.equals(defaultValue)) {
					result.confirm();
					new MyJavaScriptInterface().showHTML(message);
					return true;
				}
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

		});
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		wv.loadUrl(getIntent().getDataString());
	}

	class MyJavaScriptInterface {

		public void showHTML(String html) {
			Log.i(TAG, html);
			code = html;
			setResult(RESULT_OK,new Intent().putExtra("code", code));
			finish();
		}

	}

}
