/*
 * Supplies a Gallery with one view per PluginWithGalleryView, in the order of the given list, and
 * tracks which plugin is selected. getView builds each plugin's view once and reuses it while the
 * parent stays the same. The selection callbacks call onSelected(false) on the previously selected
 * plugin and onSelected(true) on the new one, and getCurrentVisiblePlugin returns the plugin of
 * the last selection.
 */
package com.brarivo.blackbird.musicPlayer.plugins;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.HashMap;

public class PluginGalleryAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener
{
	
	public static final String TAG="PluginGalleryAdapter";
	ArrayList<PluginWithGalleryView> plugins;
	Context context;
	/**
	 * Views are cached per plugin, not per position, and convertView is never reused.
	 */
	HashMap<PluginWithGalleryView,View> viewCache=new HashMap<PluginWithGalleryView, View>();
	int currentVisibleId=0;
	Gallery gallery;
	private ViewGroup parent;
	
	public PluginGalleryAdapter(Context context,ArrayList<PluginWithGalleryView> plugins,Gallery gallery) {
		
		this.plugins=plugins;
		this.context=context;
		gallery.setOnItemSelectedListener(this);
		currentVisibleId=0;
		this.gallery=gallery;		
	}
	@Override
	public int getCount() {
		return plugins.size();
	}

	@Override
	public Object getItem(int arg0) {
		return plugins.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// A different parent means the cached views belong to another container, so all of them
		// are dropped and rebuilt.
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
			v=plugin.getViewForPluginGallery(context,(Gallery) parent);
			v.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));			
			viewCache.put(plugin, v);
			// Marks the plugin as having a view, then runs preUpdateUI and postUpdateUI once to
			// fill the new view.
			plugin.hasGui=true;
			plugin.updateUI();
		}
		
		return v;
	}
	@Override
    public void onItemSelected(AdapterView<?> adapterView,
            View view, int position, long id) {
		
    	if(currentVisibleId!=position){
    		// A value of -1 means onNothingSelected already deselected the old plugin, so it is
    		// not notified twice. Because the index starts at 0, a first selection of position 0
    		// sends no onSelected call.
    		if(currentVisibleId!=-1)
	    		plugins.get(currentVisibleId).onSelected(false);    				
	    	currentVisibleId=position;
	    	plugins.get(currentVisibleId).onSelected(true);
    	}
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    	plugins.get(currentVisibleId).onSelected(false);
    	currentVisibleId=-1;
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
		// Returns the index of the first plugin that is an instance of cl. For a list of three
		// plugins where only the third matches, the result is 2, and it is -1 when none match.
		int i=0;
		for(Plugin pl: plugins){
			if(cl.isInstance(pl))
				return i;
			i++;
		}		
		return -1;
	}
}
