/*
 * NFC plugin, disabled by default, that builds its own settings entries. Under the header, the
 * entries depend on the platform: on API 10 or later with an NFC adapter present, an enabled
 * adapter adds a sleeping-mode toggle bound to enable and a registration item. The registration
 * item launches NFCRegistrationActivity and receives its CARD_ID_EXTRA string; a disabled adapter
 * instead adds an item that opens the wireless settings. setSettingsPrivate stores the returned
 * values, and the card id appears as a label once stored.
 */
package com.brarivo.blackbird.musicPlayer.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.view.View;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.settings.SettingsItem;

import java.util.ArrayList;

public class NFCPlugin extends Plugin {
	
	private static final int GET_ID_REQUEST = 0x2;
	String cardId = null;
	
	public NFCPlugin(){
		// Starts disabled until the sleeping-mode setting turns it on.
		enable = false;
	}
	
	@Override
	public int getTitle() {
		return R.string.plugin_nfc;
	}

	@Override
	public int getIcon() {
		return R.drawable.nfc;
	}

	@Override
	public void perform(View view, Activity context) {
	}

	@Override
	public boolean integrateToActionBar() {
		return false;
	}

	@Override
	public void onPlayer(int type, Song song) {
	}

	
	@Override
	public void createSettingsItem(ArrayList<SettingsItem> itms) {
		Resources res = context.getResources();
		
		SettingsItem item = new SettingsItem(this, 0, SettingsItem.TYPE_HEADER,res.getString(getTitle()), null, getIcon());
		itms.add(item);		
		
		// NfcAdapter.getDefaultAdapter(Context) exists only from API 10, so older devices get just
		// the header.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
			if (adapter != null) {
				if (adapter.isEnabled()){
					SettingsItem settings = new SettingsItem(this, R.string.plugin_nfc_sleeping_mode, SettingsItem.TYPE_BOOL,res.getString(R.string.plugin_nfc_sleeping_mode), enable);
					itms.add(settings);
					
					Intent regIntent = new Intent(context,NFCRegistrationActivity.class);
					SettingsItem registrationItem = SettingsItem.intentItemResult(this, 
							R.string.plugin_nfc_registration,
							res.getString(R.string.plugin_nfc_registration),
							regIntent,
							NFCRegistrationActivity.CARD_ID_EXTRA,
							SettingsItem.TYPE_STRING,
							null);
					itms.add(registrationItem);
					// The label appears only after a registration has returned a card id.
					if (cardId!=null){
						SettingsItem cardIdItem = new SettingsItem(this, R.string.plugin_nfc_card_id, SettingsItem.TYPE_LABEL,new StringBuilder(res.getString(R.string.plugin_nfc_card_id)).append(":").append(cardId).toString(),cardId);
						itms.add(cardIdItem);
					}										
				} else {
					Intent i = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					SettingsItem enableItent = new SettingsItem(this, 0, SettingsItem.TYPE_INTENT, 
							res.getString(R.string.plugin_nfc_power_off), i);					
					itms.add(enableItent);					
				}
			}
		}
	}
	
	@Override
	protected void setSettingsPrivate(int id, Object value) {
		// Ids are the string resource ids used when building the items above.
		switch (id){
		case R.string.plugin_nfc_registration:
			cardId = (String)value;
			break;
		case R.string.plugin_nfc_sleeping_mode:
			enable = (Boolean)value;
			break;
		}
	}

	@Override
	public int getSettingsItemDrawableId() {
		return R.drawable.nfc_settings_item_bckg;
	}
	
	@Override
	protected int arePrerequisitesFulfilled() {
		// 0 means usable; otherwise the string id of the reason is returned.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
			if (adapter != null) 
				return(0);
			else
				return R.string.plugin_nfc_is_not_available;
		}
		else
			return R.string.plugin_nfc_is_not_available;			
	}
	
}
