package com.brarivo.blackbird.musicPlayer.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ListView;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.plugins.Plugin;

import eu.brarivo.util.Log;

public class SettingsActivity extends Activity{

	public static final String TAG = "SettingsActivity";
	SettingsAdapter adapter;
	ListView listView;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        listView = (ListView) findViewById(R.id.settings_list);
        updateAdapter();
	}
	
	private void updateAdapter(){
        // Items are fetched again from the plugins each time, so the rows show the values the
        // plugins hold now.
        adapter = new SettingsAdapter(this, Plugin.createSettingItems(this));
        listView.setAdapter(adapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, requestCode + " " + resultCode);
		
		// Only successful results are applied. A cancelled activity still reaches the adapter
		// rebuild at the end.
		if (resultCode == Activity.RESULT_OK){
			// The request code is the item id that SettingsAdapter passed to
			// startActivityForResult when the row was clicked.
			for (SettingsItem itm : adapter.itms){
				if (itm.id == requestCode){
					//Some item has a request id equals to the one of the activity that just returned
					if (itm.getType() == SettingsItem.TYPE_INTENT_RESULT){
						//The item is a result intent item, we have to manage the possible results
						switch (itm.getIntentResultType()) {
						// Result type TYPE_STRING reads one string extra, named by the item's intent
						// result id, and stores it. Any other result type is only logged.
						case SettingsItem.TYPE_STRING:
							itm.parent.setSettings(itm, data.getStringExtra(itm.getIntentResultId()));
							break;
						default:
							Log.e(TAG, "not implement yet");
							break;
						}
					}else{
						//otherwise the data is the entire intent
						itm.parent.setSettings(itm, data);
					}
					//only the first matching item is handled
					break;
				}
			}
		}
		
		//update the list in any case, time consuming but has to be done...
		updateAdapter();
	}
}
