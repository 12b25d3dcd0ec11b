/*
 * Static helpers for an Android app. They pack an int into big-endian bytes and back, hex-encode
 * bytes, check connectivity, and download a URL into a string or a file. They also rescale a
 * stored image to the screen width, format durations, strip accents and read screen orientation.
 * The methods share no mutable state, only constants and the hex lookup table. The NETWORK_*
 * values are bit flags, so NETWORK_WIFI_MOBILE_OK equals NETWORK_WIFI_OK ORed with
 * NETWORK_MOBILE_OK.
 */
package com.brarivo.blackbird.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Display;

import eu.brarivo.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Util {
	public static final int NETWORK_UNAVAILABLE=0;
	public static final int NETWORK_WIFI_OK=1;
	public static final int NETWORK_MOBILE_OK=2;
	public static final int NETWORK_WIFI_MOBILE_OK=3;
	/**
	 * The display width is divided by this value, so 1 keeps the full width.
	 */
	static final float SCALE=1f;
	public static final String TAG = "com.brarivo.util.Util";
	private static final byte[] HEX_CHAR_TABLE = {
	    (byte)'0', (byte)'1', (byte)'2', (byte)'3',
	    (byte)'4', (byte)'5', (byte)'6', (byte)'7',
	    (byte)'8', (byte)'9', (byte)'A', (byte)'B',
	    (byte)'C', (byte)'D', (byte)'E', (byte)'F'    
	};
	
	/**
	 * Reads four bytes from b[pos] to b[pos+3], most significant first, which inverts
	 * intToByteArray. For example {0,0,1,2} at pos 0 gives 258. The top byte is not masked, so its
	 * sign becomes the int's sign. A negative pos returns 0 without touching the array.
	 */
	public static final int byteArrayToInt(byte[] b, int pos) 
    {
    	return pos<0?0
    	:   ((b[pos]<<24)
            +((b[pos+1] & 0xFF)<<16)
            +((b[pos+2] & 0xFF)<<8)
            +(b[pos+3] & 0xFF));
    }
	
	/**
	 * Splits the value most significant byte first, so 258 becomes {0,0,1,2}.
	 */
	public static final byte[] intToByteArray(int value) 
    {
            return new byte[] 
            {
                    (byte)(value >>> 24),
                    (byte)(value >>> 16),
                    (byte)(value >>> 8),
                    (byte)value};
    }
	
	/**
	 * 
	 * @param raw
	 * @param len
	 * @return
	 */
	public static String getHexString(byte[] raw, int len) 
	{
		// Each byte takes two hex characters: {0x1F,(byte)0xA0} with len 2 gives "1FA0". If raw
		// holds fewer than len bytes, the unfilled end of hex stays zero and those bytes become
		// NUL characters in the result.
		byte[] hex = new byte[2 * len];
	    int index = 0;
	    int pos = 0;
	    for (byte b : raw) {
	         // Stops after len bytes even when raw is longer, so only a prefix is encoded.
	         if(pos++>=len) break;
	        int v = b & 0xFF;
	        hex[index++] = HEX_CHAR_TABLE[v >>> 4];
	        hex[index++] = HEX_CHAR_TABLE[v & 0xF];
	    }
	    return new String(hex);
	}
	
	
	/**
	 * sprawdza czy istnieje dostep do neta
	 * @param context
	 * @param isMobileNetworkAcceptable czy logujemy sie przez net mobilny
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context,boolean isMobileNetworkAcceptable) {
    	// NETWORK_WIFI_OK is set for a connected Wi-Fi network and NETWORK_MOBILE_OK for mobile,
    	// together NETWORK_WIFI_MOBILE_OK. A null ConnectivityManager leaves it at
    	// NETWORK_UNAVAILABLE.
    	int netstatus=NETWORK_UNAVAILABLE;
    	ConnectivityManager con=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	if(con==null){
    		Log.e(TAG, "weird");
    	}else{
    	 NetworkInfo[] n=con.getAllNetworkInfo();
    	 if(n!=null)
    		 for(int i=0;i<n.length;i++){
    			 if(n[i].getState()==NetworkInfo.State.CONNECTED)
    				 switch(n[i].getType()){
    				 case ConnectivityManager.TYPE_WIFI:
    					 netstatus|=NETWORK_WIFI_OK; break;
    				 case ConnectivityManager.TYPE_MOBILE:
    					 netstatus|=NETWORK_MOBILE_OK; break;
					 default:
						 break;
    				 }
    		 }
    	}
    	Log.v(TAG, "Network status:"+netstatus);
    	// A connected Wi-Fi network always counts. Mobile counts only when the caller allows it,
    	// so a mobile-only status of 2 returns false when isMobileNetworkAcceptable is false.
    	if(netstatus==NETWORK_UNAVAILABLE) return false;
    	else if( (netstatus&NETWORK_WIFI_OK)==NETWORK_WIFI_OK ) return true;
    	else if( ((netstatus&NETWORK_MOBILE_OK)==NETWORK_MOBILE_OK)&isMobileNetworkAcceptable )
    		return true;
    	
    	return false;
    }
	/**
	 * pobiera dokument do stringa
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public static String downloadString(URL url) throws IOException{

		URLConnection con=url.openConnection();
		Log.i(TAG, "dowloading "+url);
		StringBuilder sb=new StringBuilder();
		
		try (BufferedReader r=new BufferedReader(new InputStreamReader(con.getInputStream()))) {
			String line;
			// readLine strips line terminators and nothing is added back, so a body "a\nb" comes
			// back as "ab".
			while((line=r.readLine())!=null){
				sb.append(line);
			}
		}
		// Logs the whole downloaded body, however large it is.
		Log.v(TAG, sb.toString());
		return sb.toString();	
	}
	/**
	 * pobiera do zadanego pliku localfile
	 * @param url
	 * @param localfile
	 * @throws IOException
	 */
	public static void downloadFile(URL url, File localfile) throws IOException{

		URLConnection con=url.openConnection();
		try (FileOutputStream fos=new FileOutputStream(localfile);
				InputStream is=con.getInputStream()) {
			// Copies the stream in chunks of at most 2048 bytes, writing only the count actually
			// read on each pass.
			byte[] buffer=new byte[2048];

			int count;
			while((count=is.read(buffer))!=-1){
				fos.write(buffer, 0, count);
			}
		} catch (IOException e) {
			// a cut-off file would pass for a downloaded one
			localfile.delete();
			throw e;
		}
		Log.i(TAG, "file "+localfile.getPath()+" was dowloaded.");
	}
	
	/**
	 * resize the image and rewrite acording to screen width and orientation 
	 * @param context
	 * @param imgFile
	 * @throws Exception
	 */
	public static void resizeImageToProperSize(android.app.Activity context,
			File imgFile) throws Exception{

		Bitmap mBitmap;
		try {
			mBitmap = BitmapFactory.decodeFile(imgFile
					.getPath());
			if (mBitmap == null) {
				Log.e(TAG,
						"load file " + imgFile.getPath()
								+ " error.");
				// A null from decodeFile means the file could not be decoded, and a bare Exception
				// reports that.
				throw new Exception();
			}
			int orgW = mBitmap.getWidth(), orgH = mBitmap.getHeight();
			android.view.Display display = context.getWindowManager()
					.getDefaultDisplay();
			int w = (int) (display.getWidth() / SCALE);

			int h = 0;
			// fit a 2page picture to screen
			float orgRatio=orgW/(orgH*1f);

			// A width more than 1.6 times the height is taken as a two-page spread. Only the right
			// half (x from orgW/2 to orgW) is drawn, scaled to the screen width. With a 2000x1000
			// image and w=800, ratio is 0.8 and h is 800.
			if (orgRatio>1.6) {
				float ratio = w / (orgW / 2f);
				h = (int) (1f * mBitmap.getHeight() * ratio + 0.5f);
				Bitmap res = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
				Paint p = new Paint();
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				Canvas c = new Canvas(res);
				Rect src=new Rect(orgW/2, 0, orgW, orgH);
				Rect dst=new Rect(0, 0, w, h);
				c.drawBitmap(mBitmap, src, dst, null);
				mBitmap = res;
					
			} else {
				// Otherwise the whole image is scaled to the screen width with the aspect kept.
				// 1000x1500 with w=800 gives ratio 0.8 and h=1200, and the 0.5 added before the
				// cast rounds.
				float ratio = w / (orgW * 1f);
				h = (int) (1f * mBitmap.getHeight() * ratio + 0.5f);
				mBitmap = Bitmap.createScaledBitmap(mBitmap, w, h, true);
			}		

			
			// The result overwrites the source file as JPEG at quality 90, whatever the source's
			// format was.
			try (FileOutputStream out = new FileOutputStream(imgFile)) {
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				Log.i(TAG, "file " + imgFile.getPath() + " was resized from("+orgW+","+orgH+")("+w+","+h+").");
			} catch (Exception e) {
				Log.e(TAG,
						"resizeImageToProperSize(File imgFile)",
						e);
				throw e;
			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG,
					"resizeImageToProperSize(File imgFile)",
					e);
			throw e;
		}
	}
	/**
	 * A length in milliseconds as minutes and seconds: 185000 gives "03:05", an hour "60:00".
	 */
	public static String formatDuration(long ms){
		return String.format("%02d:%02d", ms / 60000, ms / 1000 % 60);
	}

	/**
	 * usuwa akcenty z ciagu znakow
	 * @param string
	 * @return
	 */
	public static String removeDiacritics(String string){
		// Runs 18 replaceAll passes, each over the whole string. Only the listed lowercase letters
		// and the capital Ô, which becomes lowercase "o", are changed. Every other character,
		// including other capitals, passes through unchanged.
		String replaced = string
			    .replaceAll("[ẃẅ]", "w")
			    .replaceAll("[èéêëę]", "e")
			    .replaceAll("[řŕ]", "r")
			    .replaceAll("[ť]", "t")
			    .replaceAll("[ýÿ]", "y")
			    .replaceAll("[ûùůüǚű]", "u")
			    .replaceAll("[ïîíï]", "i")
			    .replaceAll("[Ôóǒöøő]", "o")
			    .replaceAll("[àâáäă]", "a")
			    .replaceAll("[šś]", "s")
			    .replaceAll("[ďđ]", "d")
			    .replaceAll("[ḱǩ]", "k")
			    .replaceAll("[ĺľ]", "l")
			    .replaceAll("[žź]", "z")
			    .replaceAll("[ẍ]", "x")
			    .replaceAll("[čćç]", "c")
			    .replaceAll("[ňń]", "n")
			    .replaceAll("[ḿ]", "m")
			    ;
		return replaced;
	}
	
	// metoda do spr orientacji ekranu
	public static int getscrOrientation(Activity activity){
		Display display = activity.getWindowManager().getDefaultDisplay();
        int orientation=0;
        // Before Froyo it reads the display's orientation first, then the resource configuration.
        // When both are undefined it compares width with height, so a square display yields
        // ORIENTATION_SQUARE.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO){
        	orientation = display.getOrientation();
        	if(orientation==Configuration.ORIENTATION_UNDEFINED){
	            Configuration config = activity.getResources().getConfiguration();
	            orientation = config.orientation;
	            if(orientation == Configuration.ORIENTATION_UNDEFINED){
	                if(display.getWidth()==display.getHeight()) 
	                	orientation = Configuration.ORIENTATION_SQUARE;
	                else if(display.getWidth() < display.getHeight()) 
	                	orientation = Configuration.ORIENTATION_PORTRAIT;
	                else orientation = Configuration.ORIENTATION_LANDSCAPE;
	            }
        	}
        }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO){
        	int rotation = display.getRotation();
	        // An even rotation (0 or 180 degrees) maps to portrait and an odd one to landscape, so
	        // ROTATION_90 with value 1 gives landscape.
	        orientation=(rotation & 1)==0?Configuration.ORIENTATION_PORTRAIT:Configuration.ORIENTATION_LANDSCAPE;	
        }
        return orientation;
	}
	
	
}
