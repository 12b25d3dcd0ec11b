/*
 * Builds one row per File of the activity's listing and sends taps on the row controls back to the
 * activity. Row 0 shows ".." when level is 1, because the activity then puts the parent folder
 * there. In the file modes, file rows get a checkbox whose listener updates
 * activity.selectedFiles, toggles the popup and calls onClickOnFile. In the folder modes, folder
 * rows other than row 0 get add and play buttons while nothing is checked, and these call
 * onClickOnDir with 1 or 0.
 */
package eu.brarivo.ui.filebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.brarivo.R;

import java.io.File;

public class FileChooserAdapter extends ArrayAdapter<File> {
	File root = new File("/sdcard");
	File files[];
	Context context;
	
	FileChooserActivity activity;
	/**
	 * 1 means files[0] is the parent folder, 0 means there is no parent row.
	 */
	int level;
	int mode,selectMode;
	
	public FileChooserAdapter(Context context, File[] objects, FileChooserActivity activity, int level, int mode, int selectMode) {
		// The same array goes to ArrayAdapter, so the row count follows its length.
		super(context, R.layout.file_chooser_item_layout, objects); 
		this.files = objects;
		this.context = context;
		this.activity = activity;
		this.level = level;
		this.mode = mode;
		this.selectMode = selectMode;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = ((LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		
		final File file = files[position];
		//convertView is not reused
		View row = inflater.inflate(R.layout.file_chooser_item_layout, null);
		final ImageView icon = (ImageView) row.findViewById(R.id.file_chooser_item_icon);
		//folder symbol for directories, app icon for files
		final int imageId = file.isDirectory() 
				? R.drawable.ic_list_folder 
				: R.drawable.icon; 
		icon.setImageResource( imageId );
		
		TextView label = (TextView) row.findViewById(R.id.file_chooser_item_label);
		// fill fields
		if(position == 0 )
			if(level == 0){
				label.setText(file.getName());
			} else
				label.setText("..");
		else
			label.setText(file.getName());
		
		final LinearLayout layout = (LinearLayout)row.findViewById(R.id.file_chooser_item_button_container);
		if (!file.isDirectory()) {
			// The bit 4 test passes for both SINGLE_FILE (4) and MULTI_FILE (5).
			if ((selectMode & FileChooserActivity.MODE_SELECT_SINGLE_FILE) != 0) {
				final CheckBox checkbox = new CheckBox(context);
				checkbox.setOnClickListener(new CheckBoxOnClickListener(file));
				// Not focusable, so the ListView still receives clicks on the row itself.
				checkbox.setFocusable(false);
				// Rows are rebuilt on every call, so the check state is restored from the shared
				// set.
				if(activity.selectedFiles.contains(file)) checkbox.setChecked(true);
				layout.addView(checkbox);
			}
		} else {
			// Skips row 0, which holds the parent row at level 1, and adds buttons only while no
			// file is checked, in either folder mode (8 or 9).
			if(position != 0 
					&  activity.selectedFiles.isEmpty() 
					&& (selectMode & FileChooserActivity.MODE_SELECT_SINGLE_DIR) != 0){
				// Add button: returns the folder with menuItem 1.
				ImageButton button = new ImageButton(context);
				button.setBackgroundResource(android.R.drawable.ic_menu_add);
				button.setFocusable(false);
				button.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
				button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					activity.onClickOnDir(file, 1);
				}});
				layout.addView(button);
				// Play button: returns the folder with menuItem 0.
				button = new ImageButton(context);
				button.setImageResource(android.R.drawable.ic_media_play);
				button.setFocusable(false);
				button.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT));
				button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
					activity.onClickOnDir(file, 0);
				}});
				layout.addView(button);
			}
		}
		return row;
	}
	
	/**
	 * One listener per checkbox, bound to that row's file.
	 */
	private class CheckBoxOnClickListener implements View.OnClickListener {
		//--- members ----------------------------------------
		private File file;
		//--- constructors -----------------------------------
		public CheckBoxOnClickListener(File file) {
			this.file = file;
		}
		//--- listener methods -------------------------------
		@Override public void onClick(View v) {
			final CheckBox checkbox = (CheckBox) v;
			// The size before the change is kept so a change from 0 to 1 or more can be detected.
			final int len = activity.selectedFiles.size();
			//update set
			if(checkbox.isChecked()) {
				activity.selectedFiles.add(file);
			}
			else {
				activity.selectedFiles.remove(file);
			}
			//show/dismiss popup container
			final int newLen = activity.selectedFiles.size();
			// The popup fades in only on the first check and fades out when the last check is
			// removed; other changes leave it as it is.
			if((len==0)&(newLen>0)){
				activity.showPopUp();
			} else if(newLen == 0){
				activity.hidePopUp();
			}
			//in single select mode this returns the file to the caller
			activity.onClickOnFile(file);
		};
		
	} //end of CheckBoxOnClickListener
	
	
	
}
