package com.brarivo.blackbird.musicPlayer.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;
import android.view.View;
import android.widget.Gallery;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.PlayerActivity;
import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.plugins.likeit.LikeItPlugin;
import com.brarivo.blackbird.musicPlayer.settings.SettingsItem;

import eu.brarivo.util.Log;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;
import greendroid.widget.PagedView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Abstract class represent the plug in
 */
public abstract class Plugin {
	/**
	 * Action of the playing. It is used in the onPlayer function. START_PLAY: at the start song. FINISH_PLAY: at the finish
	 * song. CHANGE_PLAYLIST: after change the playlist
	 * 
	 */
	public static final int START_PLAY=1, FINISH_PLAY = 2, CHANGE_PLAYLIST=3;
	static final String TAG = "Plugin";
	/**
	 * Holds each plugin that initPlugins dropped, with its nonzero reason code. Those plugins stay
	 * out of plugins and get no further events.
	 */
	static ArrayList<Pair<Plugin,Integer>> disablePlugins = new ArrayList<Pair<Plugin,Integer>>();
	static ArrayList<Plugin> plugins = new ArrayList<Plugin>();	
	protected boolean enable=true; //if it is false then the plugin will not be work
	protected static boolean useMobileConnection = false; // plugin can use WIFI or Mobile connection. false - WIFI
	protected PlayerActivity context;
	/**
	 * Registration order is the order of the plugins list. It sets the order of settings items,
	 * action bar items and player events, and the order within each side of the sorted gallery.
	 */
	static
	{
		addPlugin(new GlobalSettings());
		addPlugin(new SongInfoPlugin());
		addPlugin(new SharePlugin());
		addPlugin(new LikeItPlugin());
		addPlugin(new LastFMPlugin());
		addPlugin(new LyricsPlugin());
		addPlugin(new EqualiserPlugin());		
		addPlugin(new ContactUsPlugin());
		addPlugin(new SkinsPlugin());
	}
	
	/**
	 * Initialize plugins => Plugin.onCreate; Plugin.loadingSettingsPrivate Plugins with not fulfilled prerequisites are store in disablePlugins
	 * @param context PlayerActivity reference
	 */
	public static void initPlugins(PlayerActivity context)
	{
		// context is set first because loadingSettingsPrivate reads preferences through it.
		// Settings are loaded before onCreate, so onCreate already sees stored values.
		// Prerequisites are checked last, after onCreate.
		for(Plugin p:plugins)
		{
			p.context=context;
			p.loadingSettingsPrivate();
			p.onCreate();
			int message = p.arePrerequisitesFulfilled();
			if(message!=0)
			{
				disablePlugins.add(new Pair<Plugin, Integer>(p, message));
			}
		}
		// Removal happens in a second loop because removing from plugins inside the for-each over
		// it would throw ConcurrentModificationException.
		for(Pair<Plugin, Integer> p:disablePlugins)
			plugins.remove(p.first);// disable plugin 			
	}
	/**
	 * Return adapter form galeryLayout fills by plugins with view of GUI.
	 * @param context
	 * @param gallery
	 * @return adapter
	 */
	public static PluginGalleryAdapter getGalleryAdapter(Context context,Gallery gallery){
		ArrayList<PluginWithGalleryView> pls = new ArrayList<PluginWithGalleryView>();

		for(Plugin plugin:plugins)
			if(plugin instanceof PluginWithGalleryView)
				pls.add((PluginWithGalleryView)plugin);

		// Collections.sort is stable, so left plugins come first and each side keeps registration
		// order.
		Collections.sort(pls, new PluginComparator());	    

		PluginGalleryAdapter adapter = new PluginGalleryAdapter(context,pls,gallery);
		return adapter;		
	}
	/**
	 * Return adapter for pagedView fills by plugins with view of GUI
	 * @param context
	 * @param pv pagedView
	 * @param listener of pagedView changes
	 * @return adapter
	 */
	public static PluginPagedViewAdapter getPagedViewAdapter(Context context,PagedView pv,PagedView.OnPagedViewChangeListener listener){
		ArrayList<PluginWithGalleryView> pls = new ArrayList<PluginWithGalleryView>();	    	

		for(Plugin plugin:plugins)
			if(plugin instanceof PluginWithGalleryView)
				pls.add((PluginWithGalleryView)plugin);

		Collections.sort(pls, new PluginComparator());
		
		PluginPagedViewAdapter adapter = new PluginPagedViewAdapter(context,pls,pv,listener);		
		return adapter;
	}
	/**
	 * Add plugin in list of plugins
	 * @param p to add
	 */
	private static void addPlugin(Plugin p)
	{
		plugins.add(p);
	}
	
	/**
	 * Return the plugin instance of the required clas
	 * @param cl class of the plugin
	 * @return plugin
	 */
	public static final Plugin getPlugin(Class cl)
	{
		// Returns the first registered plugin that is an instance of cl, so a superclass matches
		// its first subclass. Returns null if none matches, including plugins already disabled.
		Plugin pl=null;
		for(Plugin p: plugins)
		{
			if(cl.isInstance(p))
			{
				pl =p;
				break;
			}
		}
		return pl;
	}
	
	/**
	 * Return list of all plugins
	 */
	public static final ArrayList<Plugin> getPlugins()
	{
		// Returns the live registry list, so changes made by callers change which plugins receive
		// events.
		return plugins;
	}
	/**
	 * Return list of all disabled plugins <plugin, disable reason>
	 * @return list of disabled plugins
	 */
	public static final ArrayList<Pair<Plugin,Integer>> getDisablePlugins()
	{
		return disablePlugins;		
	}
	
	protected void onCreate(){}
	/**
	 * Is called when a player connects to MusicControllers
	 */
	protected void onPlayerConnected(){}
	/**
	 * Says to parent activity which string resource the plugin uses as its title
	 * @return string id of the title
	 */
	public abstract int getTitle();
	/**
	 * Says to parent activity which drawableId the plugin want to show as icon
	 * @return drawableId
	 */
	public abstract int getIcon();	
	/**
	 * Says if this plugin want to integrate into ActionBar.
	 * @return true if want else false
	 */
	public abstract boolean integrateToActionBar();
	/**
	 * should do something when user clicks on MenuItem or on Gallery
	 * @param v - the MenuItem's view the perform was called for
	 * @param context - the activity that called this plugin
	 */
	public abstract void perform(View v,Activity context);
	/**
	 * called whenever a players changes state
	 * @param action - player action
	 * @param s - data of played song, may be null
	 */
	public abstract void onPlayer(int action,Song s);	
	/**
	 * Plugins are obligated to provide information whether they are ready to use.
	 * When they aren't they are removed from plugins, but if someone wants to use this information
	 * he can use getDisablePlugins
	 * @return 0 if everything ok, otherwiseany other value specifies reason why we are not ready.
	 */
	protected abstract int arePrerequisitesFulfilled();
	
	/**
	 * Adds the settings items of this plugin to the list
	 * @param itms list of settings items
	 */
	public abstract void createSettingsItem(ArrayList<SettingsItem> itms);
	protected abstract void setSettingsPrivate(int id,Object obj);//sets settings , called when loading settings and from setSettings(...)
	
	public int getSettingsItemDrawableId(){
		return R.drawable.settings_item_bckg;
	}
		
	/**
	 * Plugin load its settings from shared preferences and set up his settings
	 */
	private void loadingSettingsPrivate(){
		if(context==null)
		{
			Log.e(TAG, "You must call initPlugins(PlayerActivity context) method");
		}
		else {
			// The file name is the Class.toString() text, e.g. "class com.brarivo...SkinsPlugin". Each
			// plugin class has its own file, and moving or renaming the class leaves old values
			// behind.
			SharedPreferences sp = context.getSharedPreferences(""+this.getClass(), context.MODE_PRIVATE);			
			
			ArrayList<SettingsItem> settingItems = new ArrayList<SettingsItem>(); 
			createSettingsItem(settingItems);			
						
			// Id 0 marks display-only items, such as the disabled-plugins header built in
			// createSettingItems. These are never loaded.
			for(SettingsItem item : settingItems)
				if(item.getId()!=0)
				{
					Log.d(TAG, this.getClass()+":load "+item.getId());
					// Keys are the decimal id. Defaults when nothing is stored: boolean true,
					// float 0, int 0, string "". TYPE_HEADER to TYPE_LABEL are never stored, and
					// TYPE_INTENT_RESULT only when its intent result type is TYPE_STRING.
					switch(item.getType())
					{
						case SettingsItem.TYPE_BOOL:setSettingsPrivate(item.getId(), sp.getBoolean(""+item.getId(), true));break;						
						case SettingsItem.TYPE_FLOAT:setSettingsPrivate(item.getId(), sp.getFloat(""+item.getId(), 0));break;
						case SettingsItem.TYPE_INT:setSettingsPrivate(item.getId(), sp.getInt(""+item.getId(), 0));break;
						case SettingsItem.TYPE_STRING:
						case SettingsItem.TYPE_PASSWORD: setSettingsPrivate(item.getId(), sp.getString(""+item.getId(), ""));break;
						
						case SettingsItem.TYPE_HEADER:
						case SettingsItem.TYPE_INTENT:
						case SettingsItem.TYPE_DISABLE:
						case SettingsItem.TYPE_ACTION:
						case SettingsItem.TYPE_LABEL: break;// do notthing it is only for displaying
						case SettingsItem.TYPE_INTENT_RESULT:
							if(item.getIntentResultType() == SettingsItem.TYPE_STRING)
								setSettingsPrivate(item.getId(), sp.getString(""+item.getId(), ""));								
							break;
						case SettingsItem.TYPE_COMBOBOX: setSettingsPrivate(item.getId(), sp.getString(""+item.getId(), ""));break;
						default: Log.e(TAG, "load settings: Loading this type ("+item.getType()+")is not implemented yet.");break;
					}
				}			
		}
	}
	/**
	 * Save the settings to shared preferences and call setSettingsPrivate of appropriate plugin
	 * @param item is setting settingsItem
	 * @param value is new value of setting item
	 */
	public void setSettings(SettingsItem item,Object value){
		// value must be the Boolean, Float, Integer or String matching the item type. Otherwise
		// the cast throws ClassCastException before anything is written.
		SharedPreferences sp = context.getSharedPreferences(""+this.getClass(), context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		Log.d(TAG, this.getClass()+":save "+item.getId()+":"+value);
		switch(item.getType())
		{
			case SettingsItem.TYPE_BOOL:editor.putBoolean(""+item.getId(), (Boolean)value);break;			
			case SettingsItem.TYPE_FLOAT:editor.putFloat(""+item.getId(), (Float)value);break;
			case SettingsItem.TYPE_INT:editor.putInt(""+item.getId(), (Integer)value);break;
			case SettingsItem.TYPE_STRING: /*it's same as TYPE_PASSWORD*/
			case SettingsItem.TYPE_PASSWORD:
			case SettingsItem.TYPE_COMBOBOX:editor.putString(""+item.getId(), (String)value);break;
			case SettingsItem.TYPE_HEADER:
			case SettingsItem.TYPE_INTENT:
			case SettingsItem.TYPE_DISABLE:
			case SettingsItem.TYPE_ACTION:
			case SettingsItem.TYPE_LABEL: break; //do nothing it is only for displaying
			case SettingsItem.TYPE_INTENT_RESULT: if(item.getIntentResultType() == SettingsItem.TYPE_STRING)
						editor.putString(""+item.getId(), (String)value);break;
			default: Log.e(TAG, "save settings: Saving this type is not implemented yet.");break;
		}	
		// commit writes synchronously, so the value is persisted before setSettingsPrivate applies
		// it.
		editor.commit();
		setSettingsPrivate(item.getId(),value);
		Log.i(TAG, this.getClass()+"");
	}
	
	/**
	 * Only String and Float values are written. Other types are logged and skipped, and a null
	 * value throws NullPointerException at value.getClass().
	 */
	public void saveValueToSettings(String key,Object value)
	{
		SharedPreferences sp = context.getSharedPreferences(""+this.getClass(), context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		Log.i(TAG, "saving "+key+":"+value);
		if(value instanceof String)
			editor.putString(key, (String)value);
		else if(value instanceof Float)
			editor.putFloat(key, (Float)value);
		else
			Log.e(TAG, "save error. This type ("+value.getClass()+")not allowed!");
		editor.commit();
	}
	
	public static boolean firstRun(Context context)
	{
		// Reads the file named after Plugin itself, not a subclass. Returns true while that file
		// holds no entries.
		SharedPreferences sp = context.getSharedPreferences(""+Plugin.class, context.MODE_PRIVATE);
		return sp.getAll().isEmpty();
	}
	
	/**
	 * Result is a String or Float read under key. Any other default type, which must not be null,
	 * is returned unchanged.
	 */
	public Object loadValueFromSettings(String key,Object defaultValue)
	{
		SharedPreferences sp = context.getSharedPreferences(""+this.getClass(), context.MODE_PRIVATE);
		Object out=null;
		Log.i(TAG, "loading "+key);
		if(defaultValue instanceof String)
			out = sp.getString(key, (String)defaultValue);
		else if(defaultValue instanceof Float)
			out = sp.getFloat(key, (Float)defaultValue);		
		else
		{
			Log.e(TAG, "loading error. This type ("+defaultValue.getClass()+")not allowed!");
			out=defaultValue;
		}
		return out;
	}
	public static boolean isAvailableMobileConnection()
	{
		return useMobileConnection;
	}
		
	
	
	public static ArrayList<SettingsItem> createSettingItems(Context context){
		ArrayList<SettingsItem> itms = new ArrayList<SettingsItem>();
		
		for(Plugin plugin : plugins)
			plugin.createSettingsItem(itms);
		
		// When some plugin is disabled, appends a TYPE_HEADER item with id 0, then one TYPE_DISABLE
		// item per disabled plugin carrying its reason code.
		if(getDisablePlugins().size()!=0)
		{
			SettingsItem disPlugin = new SettingsItem(null, 0, SettingsItem.TYPE_HEADER , 
					context.getResources().getString(R.string.settings_disable_plugins), 
					null, 
					android.R.drawable.ic_menu_close_clear_cancel);
			itms.add(disPlugin);
			for(Pair<Plugin,Integer> plugin : getDisablePlugins())
			{				
				SettingsItem item = new SettingsItem(plugin.first,0,SettingsItem.TYPE_DISABLE,
						context.getResources().getString(plugin.first.getTitle()), 
						plugin.second);
				itms.add(item);
			}
			return itms;
			
		}		
		else
			return itms;
	}
	
	/**
	 * Kept across initActionBar calls so removeActionBarItems can take every added item off an
	 * ActionBar.
	 */
	private static HashSet<ActionBarItem> actionBarsItems= new HashSet<ActionBarItem>();
	
	public static  void removeActionBarItems(ActionBar ab)
	{
		for(ActionBarItem item:actionBarsItems)
			ab.removeItem(item);
	}
	
	public static void initActionBar(GDActivity ab){
		for(Plugin p: plugins)
			if(p.integrateToActionBar()){
				// The item id is p.hashCode(), and onActionBarItemClick matches clicks back by
				// that value.
				actionBarsItems.add(ab.addActionBarItem(
						ab.getGDActionBar()
						.newActionBarItem(NormalActionBarItem.class)
						.setDrawable(p.getIcon())
						.setContentDescription(R.string.gd_export)
						, p.hashCode()));
			}		
	}	
	
	public static void onActionBarItemClick(ActionBarItem abi)
	{
		int id = abi.getItemId();
		for( Plugin pl: plugins)
			if(pl.hashCode()==id)
				pl.perform(abi.getItemView(), pl.context);			
	}	
	
	
	public static void onPlayerStatic(int action,Song song)
	{
		Log.i(TAG, "handle action player action:"+action);
		// Only enabled plugins whose context was set by initPlugins receive player events.
		for(Plugin pl: plugins)
			if(pl.enable&pl.context!=null)
				pl.onPlayer(action, song);
	}
	public static void sendOnPlayerConnected()
	{
		for(Plugin pl: plugins)
			if(pl.enable)
				pl.onPlayerConnected();
	}
}
