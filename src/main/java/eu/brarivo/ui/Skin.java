/*
 * Keeps a static registry of named skins and one current skin. Each skin maps a class to a layout
 * id, a theme id and a table of integer properties. createSkin registers a skin and makes the
 * first one created current. registerActivity, registerProperties and addProperty fill it in.
 * setCurrentSkin switches by name and notifies every listener. Lookups use the runtime class of
 * the object passed and fall back to the caller's default.
 */
package eu.brarivo.ui;

import android.app.Activity;

import java.util.HashMap;
import java.util.HashSet;

public class Skin {
	private static Skin currentSkin;
	private static HashMap<String, Skin> skins = new HashMap<String, Skin>();
	
	public static Skin getCurrentSkin(){
		// With no skin created, this returns a new unnamed, unregistered and empty Skin, so every
		// lookup returns its default.
		if(currentSkin==null) currentSkin= new Skin();
		return currentSkin;
	}
	
	public static void setCurrentSkin(String skinName){
		currentSkin=skins.get(skinName);
		// An unknown name falls back to whichever skin the HashMap yields first. With no skins
		// registered, next() throws NoSuchElementException. Listeners still receive the requested
		// name, not the fallback's.
		if(currentSkin == null)
			currentSkin=skins.get(skins.keySet().iterator().next());
		
		for(OnSkinChangeListener l:listeners){
			l.onSkinChange(skinName);
		}
	}
	
	public static String[] getSkinsNames(){
		return skins.keySet().toArray(new String[skins.size()]);
	}
	
	String name;
	HashMap<Class, Integer> thems=new HashMap<Class, Integer>();
	HashMap<Class, Integer> layouts=new HashMap<Class, Integer>();	
	HashMap<Class, HashMap<Integer, Integer>> properties=new HashMap<Class, HashMap<Integer,Integer>>();
	
	/**
	 * Etapy tworzenia skorki.
	 * 1 Wywolujemy createSkin(nazwa);
	 * 2 zwroceni obiekt konfigurujemy przez metody:
	 *	registerActivity i registerProperties
	 * 3 na koniec rejestrujemy skore metoda setCurrentSkin(nazwa); 
	 * @param name nazwa skorki
	 * @return obiekt konstruktora skorki
	 */
	public static Skin createSkin(String name){
		Skin s= new Skin();
		s.name=name;
		skins.put(s.name, s);
		if(currentSkin==null) currentSkin = s;
		return s;
	}
	
	public static interface OnSkinChangeListener{
		public void onSkinChange(String newSkinName);
	}
	
	private static HashSet<OnSkinChangeListener> listeners=new HashSet<OnSkinChangeListener>();	
	public static void addSkinChangeListener(OnSkinChangeListener l){
		listeners.add(l);
	}
	public static void removeSkinChangeListener(OnSkinChangeListener l){
		listeners.remove(l);
	}
	
	
	private Skin() {
		super();
	}
	
	public int getLayout(Activity a){
		return getLayout(a, 0);
	}
	public int getLayout(Activity a, int defValue){
		// Lookup uses the exact runtime class, so a subclass of a registered activity gets the
		// default.
		Integer res=layouts.get(a.getClass());
		return res==null?defValue:res;
	}
	public int getTheme(Activity a, int defaultResId){
		Integer res=thems.get(a.getClass());
		return res==null?defaultResId:res;
	}
	public int getTheme(Activity a){
		return getTheme(a, 0);
	}
	
	public void registerActivity(Class cl, int resLayout, int resTheme, HashMap<Integer, Integer> prop){
		layouts.put(cl, resLayout);
		thems.put(cl, resTheme);
		// Replaces any properties table already held for this class, including entries added
		// earlier through addProperty.
		properties.put(cl, prop);
	}
	
	public void registerProperties(Class cl, HashMap<Integer, Integer> prop){
		properties.put(cl, prop);
	}
	public void addProperty(Class cl, int key, int value){
		HashMap<Integer, Integer> prop = properties.get(cl);
		if(prop==null){
			prop=new HashMap<Integer, Integer>();
			properties.put(cl, prop);
		}
		prop.put(key, value);
	}
	
	public int getProperties(Object o, int key, int defValue){
		HashMap<Integer, Integer> prop = properties.get(o.getClass());
		if(prop==null)
			return defValue;
		Integer value = prop.get(key);
		return value==null?defValue:value;
	}
	
	
}
