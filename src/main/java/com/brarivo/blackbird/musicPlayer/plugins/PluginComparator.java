package com.brarivo.blackbird.musicPlayer.plugins;

import java.util.Comparator;

/**
 * This is comparator to compare mode PluginWithGalleyView objects. 
 * It compares by order attribute.
 * equal if both are left or both are right. 
 * if first is left and second is right then returns -1.
 * if first is right and second is left then return 1. 
 * else return 0
 *
 */
public class PluginComparator implements Comparator<PluginWithGalleryView>{

	/**
	 * Left sorts before right and every other pair is equal, so a stable sort keeps registration
	 * order on each side.
	 */
	@Override
	public int compare(PluginWithGalleryView lhs, PluginWithGalleryView rhs) {
		return ((lhs.getOrder()==PluginWithGalleryView.Direction.left)&(rhs.getOrder()==PluginWithGalleryView.Direction.left))?0:
				((lhs.getOrder()==PluginWithGalleryView.Direction.left)&(rhs.getOrder()==PluginWithGalleryView.Direction.right))?-1:
					((lhs.getOrder()==PluginWithGalleryView.Direction.right)&(rhs.getOrder()==PluginWithGalleryView.Direction.left))?1:
						0;
	}

}
