/*
 * Decides which names appear in a directory listing. Names starting with '.' are dropped unless
 * showHiden is set, and folders pass when showDir is set. Any other name passes only if the text
 * after its last dot equals one of exts exactly, case included; with null exts, any non-empty
 * extension passes.
 */
package eu.brarivo.util;

import java.io.File;
import java.io.FilenameFilter;

public class FilenameExtFilter implements FilenameFilter{
	boolean showDir=false;
	String[] exts;
	boolean showHiden=false;
	
	public FilenameExtFilter(String[] exts,boolean showDirs,boolean showHiden) {
		this.exts = exts;
		showDir = showDirs;
		this.showHiden = showHiden;
	}

	public FilenameExtFilter(String... exts) {
		this(exts, false, false);
	}
	
	public FilenameExtFilter(String ext) {
		this(new String[]{ext}, false, false);
	}


	@Override
	public boolean accept(File dir, String filename){
		if( (!showHiden) & (filename.charAt(0)=='.') ) {
			return false;
		}
		if( showDir ){
			// Only reached when showDir is set, because checking for a folder needs a file system
			// lookup.
			final File f = new File(dir, filename);
			if(f.isDirectory()) return true;
		}
		final int idx = filename.lastIndexOf('.');
		if(idx<0)
			return false;
		else if( idx == (filename.length()-1) )
			return false;
		else if( exts!=null ) {
			// Example: "track.mp3" gives "mp3" and passes with exts {"mp3"}, while "track.MP3"
			// fails against the same list.
			final String ext = filename.substring(idx+1, filename.length());
			for( int i = 0; i < exts.length; i++ ){
				if ( ext.equals(exts[i]) ) {
					return true;
				}
			}
		} else {
			return true;	
		}
		return false;
	}

}
