/*
 * Collects a feedback message, an email address or a device report and sends it as a GET request.
 * The spinner's position drives everything: onItemSelected shows or hides the email and append
 * sections and enables the message fields. checkOutButtonSendStatus, run on every spinner change
 * and keystroke, decides whether Send is enabled. On Send the text is Base64-encoded into the
 * query string and fetched on a background thread. The activity then closes without waiting for
 * the reply.
 */
package com.brarivo.blackbird.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.util.DropDownAnimation;

import eu.brarivo.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackActivity extends Activity implements AdapterView.OnItemSelectedListener, TextWatcher{

	public static final String TAG = "FeedbackActivity";
	Spinner typeMessage;
	EditText message;
	EditText email;
	LinearLayout emailContainer;
	LinearLayout appendContainer;
	Pattern pattern;
	TextView emailLabel;
	/**
	 * Real heights are measured by the layout listeners once the views are laid out; these are
	 * only the values used before that happens.
	 */
	int emailHeight = 150;
	int appendHeight = 150;
	/**
	 * These flags track what is currently shown so the expand methods animate only on an actual
	 * change; the append section starts visible and the email one hidden.
	 */
	boolean appendVisible = true;
	boolean emailVisible = false;
	LinearLayout messageContainer;
	CheckBox append;
	Button sendButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);
		
		
		typeMessage = (Spinner) findViewById(R.id.feedback_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		        this, R.array.feedback_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeMessage.setAdapter(adapter);
		typeMessage.setPrompt("I want to");
		typeMessage.setOnItemSelectedListener(this);
		
		message = (EditText) findViewById(R.id.feedback_message);
		message.addTextChangedListener(this);
		
		emailContainer = (LinearLayout) findViewById(R.id.feedback_email_container);
		email = (EditText) findViewById(R.id.feedback_email);
		email.addTextChangedListener(this);
		
		// The pattern has only lowercase letters and is compiled without a case flag, so an
		// address containing capitals does not match and Send stays disabled.
		pattern = Pattern.compile("[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?");
		emailLabel = (TextView) findViewById(R.id.feedback_email_label);
		
		messageContainer = (LinearLayout) findViewById(R.id.feedback_message_container);
		appendContainer = (LinearLayout) findViewById(R.id.feedback_append_container);
		// Before the first layout pass this normally reads 0; the global layout listener below
		// overwrites it with the measured height.
		appendHeight = appendContainer.getHeight();
		append = (CheckBox) findViewById(R.id.feedback_append);
		
		sendButton = (Button) findViewById(R.id.feedback_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				try {
					String type = (String) typeMessage.getSelectedItem();
					String messageS;
					// Position 1 sends the email address as the body instead of the message text.
					if (typeMessage.getSelectedItemPosition() == 1)
						messageS = email.getText().toString();
					else
						messageS = message.getText().toString();
					// Device details are added only for position 0 with the checkbox ticked;
					// getDeviceInfo ends each entry with a newline.
					if (append.isChecked() & (typeMessage.getSelectedItemPosition() == 0))
						messageS += "\n"+getDeviceInfo();
					
					// NO_WRAP keeps the encoding on one line so no line breaks end up in the URL;
					// getBytes uses the platform's default charset.
					messageS = Base64.encodeToString(messageS.getBytes(), Base64.NO_WRAP);

					// The encoded body is wrapped in literal double quotes inside the parameter. Both
					// values are escaped for the query, so that "+" and "/" arrive as sent.
					final URL url = new URL("http://feedback.example/feedback.php?program=blackbird&message=\""
							+ URLEncoder.encode(messageS, "UTF-8") + "\"&type=" + URLEncoder.encode(type, "UTF-8"));
					
					Log.i(TAG, url+"");
					// Android refuses network access on the UI thread, so the request runs on its own.
					new Thread(new Runnable() {
						public void run() {
							try {
								URLConnection conn = url.openConnection();
								// open the stream and put it into BufferedReader
								try (BufferedReader rd = new BufferedReader(
										new InputStreamReader(conn.getInputStream()))) {
									String line;
									while ((line = rd.readLine()) != null) {
										Log.i(TAG, line);
									}
								}
							} catch (IOException e) {
								Log.e(TAG, "", e);
							}
						}
					}).start();
				} catch (MalformedURLException e) {
					Log.wtf(TAG, "", e);
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
				// Runs right after the thread is started, or after a logged exception, so the
				// screen closes in every case without waiting for the server.
				FeedbackActivity.this.finish();
			}
		});
		
		emailContainer.getViewTreeObserver().addOnGlobalLayoutListener(
    			new ViewTreeObserver.OnGlobalLayoutListener() {
        		@Override
        		public void onGlobalLayout() {
            		// The listener removes itself so the measurement happens only once, on the
            		// first layout.
            		emailContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            		emailHeight = emailContainer.getHeight();
            		// After recording the natural height the container is collapsed to 0, matching
            		// emailVisible being false; DropDownAnimation later grows it back to
            		// emailHeight.
            		emailContainer.getLayoutParams().height = 0;
    				emailContainer.requestLayout();
        		}
    	});
		appendContainer.getViewTreeObserver().addOnGlobalLayoutListener(
    			new ViewTreeObserver.OnGlobalLayoutListener() {
        		@Override
        		public void onGlobalLayout() {
            		appendContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            		appendHeight = appendContainer.getHeight();
        		}
    	});
	}
	
	private String getDeviceInfo(){
		String result = "";
		result += "Manufacturer:" + Build.MANUFACTURER +"\n";
		result += "Device:" + Build.DEVICE +"\n";
		result += "Model:" + Build.MODEL +"\n";
		result += "FINGERPRINT:" + Build.FINGERPRINT +"\n";
		result += "SDK:" + Build.VERSION.SDK_INT+"\n";
		
		//resolution
		WindowManager wm = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		result += "resolution:" + d.getWidth()+"x"+d.getHeight()+"\n";
		
		Locale l = Locale.getDefault();
		result += "locale:" + l.toString()+"\n";
		
		//sdcard
		String state = Environment.getExternalStorageState();
		result += "sdcard state:" + state+"\n";

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The cast to long comes before the multiply to avoid int overflow: 4096-byte blocks times
        // 1,000,000 blocks is 4,096,000,000, above the int limit, and dividing by 1,048,576 gives
        // 3906 MB.
        long size = (long)stat.getBlockSize() * stat.getBlockCount()/(1024*1024);
        long free = (long)stat.getBlockSize() * stat.getFreeBlocks()/(1024*1024);
        // Written as total size, then free space, both in MB.
        result += "sdcard size:"+size+"MB/"+free+"MB\n";
		
		return result;
	}
	
	
	/**
	 * Expands or collapses the email container
	 * @param expandCollapse true to expand, false to collapse
	 */
	private void expandEmailContaner(boolean expandCollapse){
		if (emailVisible != expandCollapse){
			DropDownAnimation anim = new DropDownAnimation(emailContainer, expandCollapse, emailHeight);
			anim.setDuration(500);
			emailContainer.setAnimation(anim);
			emailContainer.startAnimation(anim);
			
			emailVisible = expandCollapse;
		}
	}

	private void expandAppendContaner(boolean expandCollapse){
		if (appendVisible != expandCollapse){
			DropDownAnimation anim = new DropDownAnimation(appendContainer, expandCollapse, appendHeight);
			anim.setDuration(500);
			appendContainer.setAnimation(anim);
			appendContainer.startAnimation(anim);
			
			appendVisible = expandCollapse;
		}
	}
	
	public void showDeviceReport(View v){
		TextView tv = new TextView(this);
		tv.setText(getDeviceInfo());
		Dialog dialog = new Dialog(this);
		dialog.setContentView(tv);
		dialog.setTitle("Device info");
		dialog.show();
	}
	
	/**
	 * Recurses into nested groups, disabling each child; the group passed in keeps its own enabled
	 * state.
	 */
	private void setEnableMessageContainer(ViewGroup group, boolean en){
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof ViewGroup)
				setEnableMessageContainer((ViewGroup) v, en);
			v.setEnabled(en);
	    }
	}

	/**
	 * Position 0 sends a message with optional device info, position 1 only an email address,
	 * position 2 a plain message. Other positions change nothing but still recheck the Send
	 * button.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case 0:
			expandEmailContaner(false);
			expandAppendContaner(true);
			setEnableMessageContainer(messageContainer, true);
			message.requestFocus();
			break;
		case 1:
			expandEmailContaner(true);
			expandAppendContaner(false);
			setEnableMessageContainer(messageContainer, false);
			email.requestFocus();
			break;
		case 2:
			expandEmailContaner(false);
			expandAppendContaner(false);
			setEnableMessageContainer(messageContainer, true);
			message.requestFocus();
			break;
		default:
			break;
		}
		checkOutButtonSendStatus();
	}

	public void onNothingSelected(AdapterView<?> parent) {}
	public void afterTextChanged(Editable s) {}
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	/**
	 * Both the message and the email field share this watcher, so any edit in either rechecks the
	 * Send button.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		checkOutButtonSendStatus();
	}
	
	private void checkOutButtonSendStatus(){
		switch (typeMessage.getSelectedItemPosition()) {
		case 0:
			// Empty text disables Send; whitespace alone still counts as text.
			sendButton.setEnabled(!message.getText().toString().equals(""));
			break;
		case 1:
			Matcher m = pattern.matcher(email.getText().toString());
			if (!m.matches()){
				// A non-matching address turns red and blocks sending until the full string
				// matches the pattern.
				email.setTextColor(Color.RED);
				sendButton.setEnabled(false);
			}else{
				email.setTextColor(Color.BLACK);
				sendButton.setEnabled(true);
			}
			break;
		case 2:
			sendButton.setEnabled(!message.getText().toString().equals(""));
			break;
		}
		
		
	}
}
