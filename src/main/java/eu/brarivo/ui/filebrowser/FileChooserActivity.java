/*
 * Lets the user browse external storage and returns a single file, a set of checked files or a
 * folder to the calling activity through setResult. onCreate reads the start folder, extension
 * list and select mode from the intent, then calls load, which fills the shared files array and
 * root. A new FileChooserAdapter is built over that array after each load, and its row controls
 * call back into onClickOnFile, onClickOnDir, showPopUp and hidePopUp and read selectedFiles.
 * Every exit that returns a result first stores root, so the next launch reopens the same folder.
 */
package eu.brarivo.ui.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import eu.brarivo.R;
import eu.brarivo.util.FilenameComparator;
import eu.brarivo.util.FilenameExtFilter;
import eu.brarivo.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

public class FileChooserActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Preference key for the folder that was shown at exit; onCreate reads it back and prefers it
	 * over the start folder extra.
	 */
	private static final String SETTINGS_KEY_LASTPATH = "last_path";
	private static final String SETTINGS_NAME = "file_chooser_settings";
	//in
	public static final String IN_EXTRA_MODE= "extra_mode";
	/**
	 * Int extra holding one of the MODE_SELECT_ values; when it is absent, onCreate uses
	 * MODE_SELECT_SINGLE_FILE.
	 */
	public static final String IN_EXTRA_SELECT_MODE = "extra_select_mode";
	/**
	 * String array of extensions without the dot, compared exactly; when the extra is absent the
	 * filter gets null and lists every name that has an extension.
	 */
	public static final String IN_EXTRA_FILES_EXT_STRING_ARR = "extra_ext";
	public static final String IN_EXTRA_START_URL = "extra_url";
	//out
	public static final String OUT_EXTRA_FILES = "extra_files";
	/**
	 * Carries one path, with RESULT_OK for a file or RESULT_SINGLE_DIR for a folder.
	 */
	public static final String OUT_EXTRA_FILE = "extra_file";
	//view mode
	public static final int MODE_OPEN = 1;
	public static final int MODE_SAVE = 2;
	//select mode
	public static final int MODE_SELECT_SINGLE_FILE = 1 << 2;
	/**
	 * The select modes are bit fields: 4 marks file selection, 8 marks folder selection and 1
	 * marks multiple selection, so MULTI_FILE is 5 and MULTI_DIR is 9. The adapter tests the 4 and
	 * 8 bits, and onClickOnFile tests the 1 bit.
	 */
	public static final int MODE_SELECT_MULTI_FILE = 1 << 2 | 1;
	public static final int MODE_SELECT_SINGLE_DIR = 1 << 3;
	public static final int MODE_SELECT_MULTI_DIR = 1 << 3 | 1;
	//result
	public static final int RESULT_SINGLE_DIR = 1;
	/**
	 * Custom result codes let the caller tell a folder (1) from a checked file set (2); a single
	 * file comes back with RESULT_OK instead.
	 */
	public static final int RESULT_FILES = 1 << 1;
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	public static final int NO_SDCARD_DIALOG = 1<<0;
	
	public static final String TAG = "FileChooserActivity";
	
	/**
	 * Both values are copied from the intent in onCreate and handed to every adapter this activity
	 * creates.
	 */
	int mode = 0;
	int selectMode = 0;
	
	/**
	 * With an empty extension list this initial filter lets only folders through; onCreate
	 * replaces it before the first load.
	 */
	FilenameExtFilter filter = new FilenameExtFilter(new String[0], true, false);
	FilenameComparator comparator = new FilenameComparator();
	
	ListView list = null;
	File root = new File("/sdcard");
	/**
	 * Ordering and equality come from the comparator, which looks only at names and whether an
	 * entry is a folder. The set is shared with the adapter's checkboxes and outlives folder
	 * changes.
	 */
	TreeSet<File> selectedFiles = new TreeSet<File>(comparator);
	/**
	 * Holds the add and play buttons for checked files; it starts invisible and fades in when the
	 * first file is checked.
	 */
	LinearLayout popupContainer;
	
	/**
	 * The current listing, rebuilt by load. Adapter rows and onItemClick positions index straight
	 * into it.
	 */
	File files[];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//hide the status bar
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.file_chooser_layout);
		//test for SD-card availability
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			showDialog(FileChooserActivity.NO_SDCARD_DIALOG);
			return;
		}
		popupContainer = (LinearLayout) findViewById(R.id.file_chooser_popup);
		popupContainer.setVisibility(View.INVISIBLE);
		// Both buttons route to onClick, which uses the view id to tell add from play.
		findViewById(R.id.file_chooser_popup_button_add).setOnClickListener(this);
		findViewById(R.id.file_chooser_popup_button_play).setOnClickListener(this);
		list = (ListView)findViewById(R.id.file_chooser_lv);
		final SharedPreferences settings = this.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		final Intent i = getIntent();
		// Uses /sdcard when no start folder extra is given.
		final String url = i.getStringExtra(IN_EXTRA_START_URL)!=null?i.getStringExtra(IN_EXTRA_START_URL):"/sdcard";
		//get all extensions/file names which can be shown in the file chooser
		String[] exts = i.getStringArrayExtra(IN_EXTRA_FILES_EXT_STRING_ARR);
		filter = new FilenameExtFilter(exts,true,false);
		// A saved last path wins over url. load also sets root and files, which must happen before
		// the adapter is built below.
		final int level = load(new File(settings.getString(SETTINGS_KEY_LASTPATH, url)));
		mode = i.getIntExtra(IN_EXTRA_MODE,MODE_OPEN);
		//adjust select mode
		selectMode = i.getIntExtra(IN_EXTRA_SELECT_MODE,MODE_SELECT_SINGLE_FILE);
	    list.setAdapter(
	    		new FileChooserAdapter(this, files, this, level, mode, selectMode));
	    list.setOnItemClickListener(this);
	    return;
	}

	/**
	 * Fills files and returns the level for the adapter: 0 for /mnt/sdcard and the root folder,
	 * with no parent row, otherwise 1, with the parent at index 0. root keeps the requested path even when the
	 * fallback is listed. If the target is not a directory, files keeps its old contents and 1 is
	 * returned.
	 */
	private int load(File file) {
		Log.i(TAG, "PATH:"+file.getAbsolutePath());
		root = file;
		// A path that no longer exists falls back to /mnt/sdcard, but root keeps the requested
		// path.
		if (!file.exists())
			file = new File("/mnt/sdcard");
		int ret=1;
		// When neither path is a directory, nothing is listed and files keeps the previous
		// listing.
		if (file.isDirectory()) {
			File[] temp = file.listFiles(filter);
			// a folder that can't be read lists as empty
			if (temp == null)
				temp = new File[0];
			Arrays.sort(temp, comparator);
			// Example: loading /mnt/sdcard/Music gives files[0] = /mnt/sdcard followed by the
			// sorted entries and level 1. Loading /mnt/sdcard itself gives only the entries and
			// level 0.
			if (file.getAbsolutePath().equals("/mnt/sdcard") || file.getParent() == null) {
				files = temp;
				ret = 0;
			} else {
				files = new File[temp.length + 1];
				System.arraycopy(temp, 0, files, 1, temp.length);
				files[0] = new File(file.getParent());
				ret = 1;
			}
		}
		return ret;
	};

	@Override
	public void onClick(View v) {
		// save Button
		final Intent i = new Intent();
		// The paths come out in comparator order, so the caller receives them sorted by name.
		final String files[] = new String[selectedFiles.size()];
		int ind=0;
		for(File f:selectedFiles){
			files[ind++] = f.getAbsolutePath();
		}
		i.putExtra(OUT_EXTRA_FILES, files);
		// Uses the same menu_item convention as onClickOnDir: 1 means add, 0 means play.
		i.putExtra("menu_item", v.getId() == R.id.file_chooser_popup_button_add ? 1 : 0);
		setResult(RESULT_FILES, i);
		// Stores the folder being shown so the next launch starts there.
		savePathToSettings(root.getAbsolutePath());
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position matches the adapter's array, so at level 1 position 0 is the parent folder.
		File file = files[position];
		this.setTitle(file.getAbsolutePath());
		// Tapping a file row only updates the title; files are picked through their checkbox.
		if(file.isDirectory()){
			int level = load(file);
			// A fresh adapter is built for every folder, while selectedFiles keeps checks made in
			// earlier folders.
			list.setAdapter(
					new FileChooserAdapter(this,files,this, level, mode, selectMode));
		}
	};
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		view.showContextMenu();
		return false;
	}
	
	protected void onClickOnFile(File f) {
		// When bit 1 is clear (modes 4 and 8), the checked file is returned at once. In multi
		// modes the activity stays open, and the file remains only in selectedFiles until the
		// popup is used.
		if((selectMode& 1) == 0){// 1; multiple 0: single
			final Intent i = new Intent();
			final String path = f.getAbsolutePath();
			i.putExtra(OUT_EXTRA_FILE, path);
			setResult(Activity.RESULT_OK, i);
			savePathToSettings(root.getAbsolutePath());
			finish();
		}
	}
	
	/**
	 * Returns the folder with RESULT_SINGLE_DIR; menuItem 1 adds it, 0 plays it.
	 */
	protected void onClickOnDir(File dir, int menuItem) {
		final Intent i = new Intent();
		i.putExtra(OUT_EXTRA_FILE, dir.getAbsolutePath());
		i.putExtra("menu_item", menuItem);
		setResult(RESULT_SINGLE_DIR, i);
		savePathToSettings(root.getAbsolutePath());
		finish();
	}

	/**
	 * commit writes synchronously, so the path is stored before each caller's finish runs.
	 */
	private void savePathToSettings(String path) {
		final SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString(SETTINGS_KEY_LASTPATH, path);
		editor.commit();
	}
	
	protected void hidePopUp() {
		// fillAfter keeps the faded-out state once the animation ends; visibility itself stays
		// VISIBLE.
		final Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out); 
		animation.setFillAfter(true);
		// Clearing first stops a fade that is still running, so quick check and uncheck taps do
		// not overlap.
		popupContainer.clearAnimation();
		popupContainer.startAnimation(animation);
	}
	
	protected void showPopUp() {
		final Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		animation.setFillAfter(true);
		// Needed because onCreate starts the container as INVISIBLE, and a fade alone would not
		// make it visible.
		popupContainer.setVisibility(View.VISIBLE);
		popupContainer.clearAnimation();
		popupContainer.startAnimation(animation);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = null;
		switch (id) {
		case FileChooserActivity.NO_SDCARD_DIALOG:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the only way out is the button, and that finishes the activity.
			builder.setMessage(R.string.no_sdcard_title_dialog)
					.setCancelable(false)
					.setPositiveButton(R.string.no_sdcard_button_dialog,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									FileChooserActivity.this.finish();
								}
							});
			alert = builder.create();
			break;
		// Unknown ids yield null, and then no dialog is shown.
		default:
			break;
		}
		return alert;
	}
	
}
