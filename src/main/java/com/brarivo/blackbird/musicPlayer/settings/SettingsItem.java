package com.brarivo.blackbird.musicPlayer.settings;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.brarivo.blackbird.musicPlayer.plugins.Plugin;

/**
 * One row of a plugin's settings list. The type decides how the value is read and shown, and which
 * of the other fields apply.
 */
public class SettingsItem {

	public final static int TYPE_BOOL = 1;
	public final static int TYPE_FLOAT = 2;
	public final static int TYPE_INT = 3;
	public final static int TYPE_STRING = 4;
	public final static int TYPE_PASSWORD = 5;
	public final static int TYPE_HEADER = 6;
	public final static int TYPE_INTENT = 7;
	public final static int TYPE_DISABLE = 8;
	public final static int TYPE_ACTION = 9;
	public final static int TYPE_LABEL = 10;
	public final static int TYPE_INTENT_RESULT = 11;
	public final static int TYPE_COMBOBOX = 12;
	
	/**
	 * -1 means no resource icon. In that case the icon drawable is used if one is set.
	 */
	int iconResId = -1;
	Drawable icon;
	int type;
	Object value;
	String name;
	Plugin parent;
	/**
	 * The id is also the request code for intent items. SettingsActivity handles only the first
	 * item with a matching id.
	 */
	int id;
	String intentExtraId = "";
	/**
	 * Only used by TYPE_INTENT_RESULT items. -1 matches no handled result type, so such a result
	 * is only logged.
	 */
	int intentResultType = -1;
	float min;
	float max;

	/**
	 * Settings item constructor
	 * @param parent the owner plugin of the settings
	 * @param id the unique id used in the settings
	 * @param type the type of setting that describes how the setting is shown and handled
	 * @param name the string that will be shown to the user
	 * @param value the actual value (Object)
	 * @param iconResId the resource id that will be shown on the left of the setting
	 */
	public SettingsItem(Plugin parent, int id, int type, String name, Object value, int iconResId){
		this.type = type;
		this.value = value;
		this.iconResId = iconResId;
		this.name = name;
		this.parent = parent;
		this.id = id;
	}
	
	/**
	 * Settings item constructor
	 * @param parent the owner plugin of the settings
	 * @param id the unique id used in the settings
	 * @param type the type of setting that describes how the setting is shown and handled
	 * @param name the string that will be shown to the user
	 * @param value the actual value (Object)
	 */
	public SettingsItem(Plugin parent, int id, int type, String name, Object value){
		this(parent, id, type, name, value, -1);
	}
	/**
	 * Settings item constructor
	 * @param parent the owner plugin of the settings
	 * @param id the unique id used in the settings
	 * @param type the type of setting that describes how the setting is shown and handled
	 * @param name the string that will be shown to the user
	 * @param value the actual value (Object)
	 * @param icon the drawable that will be shown on the left of the setting
	 */
	public SettingsItem(Plugin parent, int id, int type, String name, Object value, Drawable icon){
		// Delegates with -1 so that the drawable is shown instead of a resource icon.
		this(parent, id, type, name, value, -1);
		this.icon = icon;
	}
	
	/**
	 * Creates a TYPE_INTENT_RESULT item. Its Intent is launched on click. On RESULT_OK, when the
	 * result type is TYPE_STRING, the extra named EXTRA_ID is read as a string and stored.
	 */
	public static SettingsItem intentItemResult(Plugin parent, int id, String name, Intent i, String EXTRA_ID, int intentResultType, Drawable icon){
		SettingsItem item = new SettingsItem(parent, id, SettingsItem.TYPE_INTENT_RESULT, name, i, icon);
		item.intentExtraId = EXTRA_ID;
		item.intentResultType = intentResultType;
		return item;
	}
	
	public int getId(){
		return id;
	}
	public int getType(){
		return type;
	}
	public Object getValue(){
		return value;
	}
	
	public String getIntentResultId(){
		return intentExtraId;
	}
	
	public int getIntentResultType(){
		return intentResultType;
	}
}
