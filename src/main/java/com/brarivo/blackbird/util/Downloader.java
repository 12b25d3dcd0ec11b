/*
 * Holds one public method, putRequestToFront, which takes no arguments and has an empty body.
 */
package com.brarivo.blackbird.util;

public class Downloader {
	public void putRequestToFront(){
	}
	
}
