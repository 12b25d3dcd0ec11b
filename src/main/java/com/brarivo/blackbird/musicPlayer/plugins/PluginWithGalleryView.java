package com.brarivo.blackbird.musicPlayer.plugins;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

/**
 * Represent Plugin which can be used in galleryView. The order attribute means the order in gallery view. For example 
 * if the order in LEFT direction then this plugin should be show left of the songInfo plugin.
 *
 */
public abstract class PluginWithGalleryView extends Plugin
{	
	/**
	 * Represent the order
	 *
	 */	
	protected static enum Direction{left,right};
	/**
	 * Stays false until an adapter builds this plugin's view.
	 */
	public boolean hasGui=false;
	/**
	 * Return the view which represent the plugin
	 * @param context
	 * @param parent
	 * @return 
	 */
	protected abstract View getViewForPluginGallery(Context context, ViewGroup parent);
	
	/**
	 * If this plugin is not visible in galleryView then return LEFT if this plugin should be show before songInfo plugin
	 * or right if after this. songInfo is base window in galleryLayout.  
	 * @return Direction order
	 */
	protected abstract Direction getOrder();
	/**
	 * This method is called after finish change the plug in. 
	 * This function should update UI of the plugin. 
	 */
	protected abstract void postUpdateUI();
	/**
	 * This method is called before change the plug in. This function should update the data for the UI but this is called
	 *even the plugin has not GUI
	 */
	protected abstract void preUpdateUI();
	
	/**
	 * if this PluginsWithGalleryView is visible, this method is called
	 * @param menu
	 */		
	public abstract void onMenuCreate(Menu menu);
	/**
	 * this method is called when a menu item is clicked.
	 */
	public abstract void onMenuItemSelected(int itemID);	
	/**
	 * the method is called when the view is chosen
	 */
	protected abstract void onSelected(boolean selected);
	/**
	 * if you want that your plugin updateUI you have to call this function
	 */
	protected final void updateUI()
	{
		// preUpdateUI runs even without a view and prepares data; postUpdateUI then draws it, so
		// the order matters.
		preUpdateUI();
		postUpdateUI();
	}
	/**
	 * This method is trivial and is used to check if this plugin is visible 
	 * @return true if is visible and false if is not
	 */
	protected final boolean isVisible() {		
		// Identity comparison against the paged view adapter. Needs context set by initPlugins and
		// that adapter to exist.
		return context.getPagedViewAdapter().getCurrentVisiblePlugin()==this;
	}
	
	
}
