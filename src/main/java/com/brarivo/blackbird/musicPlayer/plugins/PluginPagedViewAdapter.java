/*
 * Feeds a PagedView with one page per PluginWithGalleryView, in the order of the given list. It
 * keeps the same per-plugin view cache and selection bookkeeping as the gallery adapter. Page
 * changes update which plugin is selected before they are passed on to an optional outside
 * listener. It also listens for skin changes and empties its cache so that views are recreated.
 */
package com.brarivo.blackbird.musicPlayer.plugins;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import eu.brarivo.ui.Skin;

import greendroid.widget.PagedAdapter;
import greendroid.widget.PagedView;

import java.util.ArrayList;
import java.util.HashMap;

public class PluginPagedViewAdapter extends PagedAdapter implements PagedView.OnPagedViewChangeListener, Skin.OnSkinChangeListener
{
	
	public static final String TAG="PluginPagedAdapter";
	ArrayList<PluginWithGalleryView> plugins;
	Context context;
	HashMap<PluginWithGalleryView,View> viewCache=new HashMap<PluginWithGalleryView, View>();
	int currentVisibleId=0;
	private ViewGroup parent;
	PagedView pv;
	
	public PluginPagedViewAdapter(Context context,ArrayList<PluginWithGalleryView> plugins,PagedView pv,PagedView.OnPagedViewChangeListener listener) {
		
		this.plugins=plugins;
		this.context=context;
		currentVisibleId=0;
		this.pv = pv;		
		
		pv.setOnPageChangeListener(this);
		this.listener=listener;
		
		// Registering here lets onSkinChange drop cached views; finalize unregisters it.
		Skin.addSkinChangeListener(this);
	}
	@Override
	public int getCount() {
		return plugins.size();
	}

	@Override
	public Object getItem(int pos) {
		return plugins.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		
		// Views cached for another parent are discarded so each container gets its own.
		if(parent!=this.parent)
		{
			this.viewCache.clear();
			this.parent=parent;
		}
		PluginWithGalleryView plugin=plugins.get(pos);
		
	
		View v;
		
		if(viewCache.containsKey(plugin))
		{
			v=viewCache.get(plugin);
		}
		else
		{			
			v=plugin.getViewForPluginGallery(context,parent);
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));			
			viewCache.put(plugin, v);
			plugin.hasGui=true;
			// Runs preUpdateUI then postUpdateUI once so the freshly created page shows current
			// data.
			plugin.updateUI();
			
		}
		
		return v;
	}


    public PluginWithGalleryView getCurrentVisiblePlugin()
    {
    	return plugins.get(currentVisibleId);
    }

    /**
     * get the integer position of the plugin where is mentioned class
     * @param cl
     * @return
     */
	public int getPosition(Class cl) {
		int i=0;
		for(Plugin pl: plugins){
			if(cl.isInstance(pl))
				return i;
			i++;
		}		
		return -1;
	}
	
	PagedView.OnPagedViewChangeListener listener;
	@Override
	public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {        
		
    	// For a move from page 0 to page 2, plugin 0 gets onSelected(false) and plugin 2 gets
    	// onSelected(true). A page change to the index already stored sends nothing.
    	if(currentVisibleId!=newPage){
    		if(currentVisibleId!=-1)
	    		plugins.get(currentVisibleId).onSelected(false);    				
	    	currentVisibleId=newPage;
	    	plugins.get(currentVisibleId).onSelected(true);
    	}
    	// Forwarded after the bookkeeping, so the outside listener already sees the new page from
    	// getCurrentVisiblePlugin. A null listener is allowed.
    	if(listener !=null)
    		listener.onPageChanged(pagedView, previousPage, newPage);
    }
	@Override
	public void onStartTracking(PagedView pagedview) {}
	@Override
	public void onStopTracking(PagedView pagedview) {}	

	@Override
	public void onSkinChange(String skinName) {
		// With the cache empty, the next getView call for each position asks its plugin for a new
		// view.
		this.viewCache.clear();
	}
	
	@Override
	protected void finalize() throws Throwable {
		Skin.removeSkinChangeListener(this);
		super.finalize();
	}		   
}
