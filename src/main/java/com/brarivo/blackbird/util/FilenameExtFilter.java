/*
 * Accepts a directory entry when the text after its last dot exactly matches one of the given
 * extensions. Flags can also let directories through and let names starting with a dot through.
 * The two shorter constructors pass into the array constructor with both flags false.
 */
package com.brarivo.blackbird.util;

import java.io.File;
import java.io.FilenameFilter;

public class FilenameExtFilter implements FilenameFilter {
	boolean showDir = false;
	boolean showHiden = false;
	String[] exts;	
	public FilenameExtFilter(String[] exts, boolean showDirs, boolean showHiden) {
		this.exts = exts;
		this.showDir = showDirs;
		this.showHiden = showHiden;
	}
	
	/**
	 * Creates instance with showDirs=false and showHiden=false
	 * @param exts
	 */
	public FilenameExtFilter(String... exts) {
		this(exts,false,false);
	}
	/**
	 * Creates instance with one ext showDirs=false and showHiden=false
	 * @param str
	 */
	public FilenameExtFilter(String str) {
		this(new String[]{str},false,false);
	}
	@Override
	public boolean accept(File dir, String filename) {
		// The filename must be non-empty because charAt(0) is read. This test runs before the
		// directory test, so a hidden directory is refused whenever showHiden is false.
		if( !showHiden & filename.charAt(0)=='.')
			return false;
		if( showDir ){
			File f=new File(dir, filename);
			if( f.isDirectory()) return true;
		}
		int idx = filename.lastIndexOf('.');
		if( idx<0)
			return false;
		else if( idx!=filename.length()-1){
			String ext=filename.substring(idx+1, filename.length());
			for(int i=0;i<exts.length;i++){
				if(ext.equals(exts[i])) return true;				
			}
			return false;
		}
		return false;
	}
	
	

}
