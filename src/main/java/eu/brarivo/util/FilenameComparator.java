/*
 * Sorts folders before files and otherwise compares names with String.compareTo, which is
 * case-sensitive, so "Zoo" comes before "apple".
 */
package eu.brarivo.util;

import java.io.File;
import java.util.Comparator;

public class FilenameComparator implements Comparator<File>{

	@Override
	public int compare(File object1, File object2) {
		return (object1.isDirectory()|object2.isDirectory())
				?((!object1.isDirectory()&(object2.isDirectory()))
						?1
						:((object1.isDirectory()&(!object2.isDirectory()))
								?-1
								:object1.getName().compareTo(object2.getName())))
				:object1.getName().compareTo(object2.getName());
	}
	
}
