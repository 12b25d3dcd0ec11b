/*
 * A gallery page that shows the platform Equalizer, attached to the player's audio session, as one
 * vertical slider per band, plus a menu entry for applying a built-in preset. onPlayerConnected
 * creates the Equalizer, and getViewForPluginGallery builds sliders only if it exists, so a page
 * built earlier shows an empty container. Settings store band levels in decibels under the keys
 * band0, band1 and so on, while the Equalizer works in millibels. updateBandValue copies the saved
 * values onto the sliders when the page is built or selected, or when a preset is applied.
 */
package com.brarivo.blackbird.musicPlayer.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.settings.SettingsItem;
import com.brarivo.blackbird.ui.VerticalSeekBar;
import com.brarivo.blackbird.util.Util;

import eu.brarivo.util.Log;

import java.util.ArrayList;

public class EqualiserPlugin extends PluginWithGalleryView {

	public static final String TAG = "EqualizerPlugin";
	/**
	 * Stays null until onPlayerConnected succeeds, and stays null if the platform rejects the
	 * effect.
	 */
	Equalizer equalizer = null;
	
	VerticalSeekBar[] bars; 
	
	/**
	 * Integer division drops fractions, so 3500 gives 3kHz and 999 gives 999Hz.
	 */
	private String getReadableString(int freq) {
		if(freq>=1000) {
			return (freq/1000)+"kHz";
		} else {
			return freq+"Hz";
		}
	}

	@Override
	protected View getViewForPluginGallery(Context activity, ViewGroup parent) {
		TypedArray a = activity.getTheme().obtainStyledAttributes(R.styleable.Equaliser);
		
		LayoutInflater lin = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = lin.inflate(a.getResourceId(R.styleable.Equaliser_equaliser_layout, R.layout.equaliser_layout), null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.equalizer_container);
        // Clears any views in the inflated layout before one bar per band is added.
        layout.removeAllViews();
        
        Log.i(TAG, activity.getTheme().toString());
		
		if(equalizer!=null) {
			final short count = equalizer.getNumberOfBands();
			bars = new VerticalSeekBar[count];
			
			int orientation = Util.getscrOrientation((Activity) activity);
			
			for(short i=0;i<count;i++) {
				TypedArray barStyle = activity.getTheme().obtainStyledAttributes(R.styleable.VerticalSeekBar);
				VerticalSeekBar vb = new VerticalSeekBar(activity, barStyle);
				if(orientation==Configuration.ORIENTATION_LANDSCAPE) {
					vb.setDrawOrDial(false);
				}
				bars[i] = vb;
	        	// The center frequency comes in milliHertz, and dividing by 1000 gives Hz, so
	        	// 60000 becomes 60Hz.
	        	vb.setLabel(getReadableString(equalizer.getCenterFreq(i)/1000));
	        	// Copied into a final local so that each listener keeps its own band index.
	        	final short pos = i;
	        	vb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
						VerticalSeekBar vsb = ((VerticalSeekBar) bar);
						// Saving only when the touch ends writes one settings value per drag
						// instead of one per step.
						saveValueToSettings("band"+pos, vsb.getValue());
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean input) {
						// Progress is taken as decibels, and multiplying by 100 gives millibels,
						// so 5 sets 500. The slider range comes from updateBandValue.
						if(equalizer!=null)
							equalizer.setBandLevel(pos, (short) (progress*100));
					}
				});
	        	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	        	param.weight = 1;
	        	vb.setLayoutParams(param);
				layout.addView(vb);
				
			}
			
			updateBandValue();
			return v;
		} else {
			return v;
		}
	}

	/**
	 * Menu item id that onMenuItemSelected uses to recognise the preset entry.
	 */
	private final static int SET_PRESET = 456;

	@Override
	public void onMenuCreate(Menu menu) {
		menu.add(0, SET_PRESET, 1,
				R.string.plugin_equaliser_preset);
	}

	@Override
	public void onMenuItemSelected(int itemId) {
		switch (itemId) {
		case SET_PRESET:
			if (equalizer != null) {

				final int count = equalizer.getNumberOfPresets();
				String[] items = new String[count];
				for (short i = 0; i < count; i++) {
					items[i] = equalizer.getPresetName(i);
				}

				AlertDialog.Builder builder;
				AlertDialog alertDialog;

				builder = new AlertDialog.Builder(context);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// After the preset is applied, each band's new level is saved in dB, so
						// later loads keep the preset instead of older slider values.
						equalizer.usePreset((short) item);

						for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
							saveValueToSettings("band"+i, equalizer.getBandLevel(i)/100f);
						}
						
						updateBandValue();
					}
				});
				alertDialog = builder.create();
				alertDialog.show();
			}
			break;
		default:

		}
	}

	@Override
	protected void preUpdateUI() {
	}

	@Override
	protected void onSelected(boolean selected) {
		if(selected) {
			updateBandValue();
		}
	}
	
	private void updateBandValue() {
		// bars stays null while the page was built before the player connected
		if(equalizer!=null && bars!=null) {
			// The range is in millibels, so -1500..1500 becomes -15..15 dB on every bar.
			short[] range = equalizer.getBandLevelRange();
			
			for(short i=0;i<bars.length; i++) {
				VerticalSeekBar bar = bars[i];
				bar.setRange(range[0]/100f, range[1]/100f);
				// Falls back to the Equalizer's current level when no value is saved for that
				// band.
				bar.setValue((Float) (loadValueFromSettings("band"+i, equalizer.getBandLevel(i)/100f)));
				Log.i(TAG, "set band "+i+" value:"+(equalizer.getBandLevel(i)/100f));
			}
		}
	}
	
	@Override
	protected void postUpdateUI() {
	}

	@Override
	public int getIcon() {
		return 0;
	}

	@Override
	public int getTitle() {
		return R.string.plugin_equaliser;
	}

	@Override
	public void perform(View v, Activity activity) {

	}

	@Override
	protected int arePrerequisitesFulfilled() {
		// Below GINGERBREAD_MR1 this returns a message id that explains the lack of support,
		// instead of 0.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD_MR1)
			return 0;
		else 
			return R.string.plugin_equaliser_no_support;
	}

	@Override
	public void createSettingsItem(ArrayList<SettingsItem> itms) {

	}

	@Override
	public boolean integrateToActionBar() {
		return false;
	}

	@Override
	public void onPlayer(int action, Song song) {
	}
	
	@Override
	protected void setSettingsPrivate(int controlId, Object value) {
	}

	@Override
	protected Direction getOrder() {
		return Direction.left;
	}
	
	@Override
	protected void onPlayerConnected() {
		// The previous instance is released before a new one is created, so reconnecting does not
		// hold two effects on the session.
		if (equalizer != null)
			equalizer.release();
		equalizer = null;
		try {
			// Uses priority 0 on the player's audio session. If the platform refuses, the catch
			// leaves equalizer null and the page shows no bars.
			equalizer = new Equalizer(0, context.getAudionSession());
			equalizer.setEnabled(true);
		} catch(UnsupportedOperationException e) {
			Log.e(TAG, "equalizer init", e);
		}
	}

}
