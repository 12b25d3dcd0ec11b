/*
 * Activity that reads a MIFARE Classic card's id and returns it to its caller. While resumed, it
 * claims tech-discovered NFC intents through foreground dispatch, so a tapped card comes back to
 * this same instance. resolveIntent authenticates sector 0 with the default key A and hex-encodes
 * block 0. It returns that value as CARD_ID_EXTRA with RESULT_OK and finishes.
 */
package com.brarivo.blackbird.musicPlayer.plugins;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.view.WindowManager;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.util.Util;

import eu.brarivo.util.Log;

import java.io.IOException;

public class NFCRegistrationActivity extends Activity {

	private static final String TAG = "NFCRegistrationActivity";
	/**
	 * Static fields, rebuilt on every onCreate and shared by any instances.
	 */
	private static NfcAdapter mAdapter;
	private static PendingIntent mPendingIntent;
	private static IntentFilter[] mFilters;
	private static String[][] mTechLists;
	public static final String CARD_ID_EXTRA = "CARD_ID_EXTRA";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		Resources res = getResources();
		ProgressDialog pd =  new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(res.getString(R.string.plugin_nfc_label_loading));
		pd.setTitle(R.string.plugin_nfc_registration);
		pd.setCancelable(true);
		pd.show();
		
		mAdapter = NfcAdapter.getDefaultAdapter(this);

		// SINGLE_TOP delivers a tag to onNewIntent of this instance rather than starting a new
		// one.
		mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				NFCRegistrationActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		IntentFilter ndef = new IntentFilter(
				NfcAdapter.ACTION_TECH_DISCOVERED);
		try {
			ndef.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}
		mFilters = new IntentFilter[] { ndef, };

		// Only tags with the MifareClassic technology match the dispatch.
		mTechLists = new String[][] { new String[] { MifareClassic.class.getName() } };

		// Also handles the case where a tag intent itself started the activity.
		resolveIntent(getIntent());
	}

	void resolveIntent(Intent intent) {
		String action = intent.getAction();
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			MifareClassic mfc = MifareClassic.get(tagFromIntent);			
			try {
				mfc.connect();
				// If authentication fails, nothing is read and no result is set, so the activity
				// waits for another tag.
				if (mfc.authenticateSectorWithKeyA(0, MifareClassic.KEY_DEFAULT)) {
			    	byte[] data = mfc.readBlock(0);
			    	// A MIFARE Classic block is 16 bytes, so this yields the hex string of those
			    	// bytes.
			    	String cardData = Util.getHexString(data,data.length);
			    	if (cardData!=null){
			    		Log.i(TAG, "blok0:"+ cardData);
			    		Intent result = new Intent();
			    		result.putExtra(CARD_ID_EXTRA, cardData);
						setResult(RESULT_OK, result);
						// finish does not end this method; block 1 is still read and logged before
						// the connection closes.
						finish();
			    	}			    	
			    	
			    	data = mfc.readBlock(1);
			    	cardData = Util.getHexString(data,data.length);
			    	if (cardData!=null){
			    		Log.i(TAG, "blok1:"+ cardData);
			    	}

				}
			} catch (IOException e) {
				Log.e(TAG, e.getLocalizedMessage());
			} finally {
				// the card is read once; an open connection would block the next read
				try {
					mfc.close();
				} catch (IOException e) {
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.i(TAG, "Discovered tag" + " with intent: " + intent);
		resolveIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// On a device with no NFC adapter, getDefaultAdapter returns null and no dispatch is set
		// up.
		if (mAdapter != null) {
			mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters,
					mTechLists);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Foreground dispatch must be disabled before the activity leaves the foreground, matching
		// the enable in onResume.
		if (mAdapter != null)
			mAdapter.disableForegroundDispatch(this);
	}

}
