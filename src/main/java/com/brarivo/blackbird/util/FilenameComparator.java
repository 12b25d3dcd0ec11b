/*
 * Sorts directories ahead of plain files, and sorts within each group by name with case-sensitive
 * String.compareTo.
 */
package com.brarivo.blackbird.util;

import java.io.File;
import java.util.Comparator;

public class FilenameComparator implements Comparator<File>{

	@Override
	public int compare(File object1, File object2) {
		if( (!object1.isDirectory() & !object2.isDirectory()) )
			return object1.getName().compareTo(object2.getName());
		// A file compared with a directory returns 1, so "a.txt" sorts after a folder "src"
		// whatever the names.
		if( !object1.isDirectory() & object2.isDirectory() )
			return 1;
		if( object1.isDirectory() & !object2.isDirectory() )
			return -1;	
		return object1.getName().compareTo(object2.getName());
	}
	
	
	
}
