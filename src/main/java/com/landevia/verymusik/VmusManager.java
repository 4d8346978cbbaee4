/*
 * Loads music scores through native libraries and keeps a static catalogue of score files grouped
 * by category. The catalogue starts with one built-in category. It grows as getMusicList scans the
 * app's files folder and a fixed external folder, keying each folder that holds .vmus or .ove
 * files by its path. loadMusic reads score bytes from a data file or an asset, has native code
 * render them into page strings, then parses the native tone text into the shared sequence array.
 * All state is static and shared by every caller.
 */
package com.landevia.verymusik;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VmusManager {
	
	static {
		System.loadLibrary("vmus");
		System.loadLibrary("vmusmidi");
	}
	
	private static final String TAG = "VmusManager";
    /**
     * loadMusic passes type 1 for .ove input and 0 otherwise, and uses the returned elements as
     * strings.
     */
    public static native Object[] loadOveMusic(byte[] file_data, byte[] text_font, int window_width, int window_height, int densitydpi, int type);
    
    public static native String GetImage(String name, String color);

	public static native String getStringFromNative();
    
	/**
	 * Keys are either the built-in category name or a folder path from File.getPath(); values list
	 * title/desc/file maps in insertion order.
	 */
	public static Map<String, List<Map<String, String>>> musicList;
	/**
	 * Starts true so the first getMusicList call scans folders; set it true again to force a
	 * rescan.
	 */
	public static boolean needReloadMusicList;
	/**
	 * Replaced by each loadMusic call that finds score bytes, with one entry per group of native
	 * tone text.
	 */
	static VmusSequence[] sequence;
    static {
    	musicList = new HashMap<String, List<Map<String, String>>>();
		List<Map<String, String>> basic_list = new ArrayList<Map<String, String>>();
		basic_list.add(musicItem("Beyer 01-02.vmus" ));
		basic_list.add(musicItem("Beyer 03-04.vmus" ));
		basic_list.add(musicItem("Beyer 05.vmus" ));
		basic_list.add(musicItem("Beyer 06.vmus" ));
		basic_list.add(musicItem("Beyer 07.vmus" ));
		basic_list.add(musicItem("Beyer 08.vmus" ));
		basic_list.add(musicItem("Beyer 09.vmus" ));
		basic_list.add(musicItem("Czerny599 01-02.vmus" ));
		basic_list.add(musicItem("Czerny599 03-04.vmus" ));
		basic_list.add(musicItem("Czerny599 05.vmus" ));
		basic_list.add(musicItem("Czerny599 06-07.vmus" ));
		basic_list.add(musicItem("Czerny599 08-09.vmus" ));
		basic_list.add(musicItem("Czerny599 10.vmus" ));
		basic_list.add(musicItem("Burgmuller 1. Sincerity.vmus" ));
		basic_list.add(musicItem("Burgmuller 2. Arabesque.vmus" ));
		basic_list.add(musicItem("Burgmuller 4. The Little Party.vmus" ));
		basic_list.add(musicItem("Burgmuller 3. Pastorale.vmus" ));
		basic_list.add(musicItem("Burgmuller 5. Innocence.vmus" ));
		basic_list.add(musicItem("Bach 1.Minuet in G major.vmus" ));
		basic_list.add(musicItem("Bach 2.Minuet in G minor.vmus" ));
		basic_list.add(musicItem("Bach 3.Minuet in G major.vmus" ));
		basic_list.add(musicItem("Bach 10.Minuet in D minor.vmus" ));
		basic_list.add(musicItem("Bach 13.Musette in D major.vmus" ));
		musicList.put("Basic musics", basic_list);
		
		needReloadMusicList = true;
    }
	/**
	 * Builds the map form of one catalogue entry; desc may be null.
	 */
	static Map<String, String> musicItem(String file, String title, String desc) {
		Map<String, String> b1 = new HashMap<String, String>();
		b1.put("title", title);
		b1.put("desc", desc);
		b1.put("file", file);
		return b1;
	}
	/**
	 * Title is everything before the last '.', so "Bach 1.Minuet in G major.vmus" gives "Bach
	 * 1.Minuet in G major"; a name without '.' makes substring(0, -1) throw.
	 */
	static Map<String, String> musicItem(String file) {
		int p = file.lastIndexOf('.');
		String title = file.substring(0, p);
		return musicItem(file, title, null);
	}
	
	public static String[] loadMusic(Context app_context, String folder, String filename, int screen_width, int screen_height, int densitydpi) {
		byte[] font = readFileAssetFile(app_context, "Aloisen New.svg");
		// A file at the filesystem path folder/filename takes precedence over an asset with the
		// same relative path; buf stays null only when both reads fail, and then null is returned
		// and sequence is left unchanged.
		byte[] buf = readFileDataFile(app_context, folder + "/" + filename);
		if(buf == null)
			buf = readFileAssetFile(app_context, folder + "/" + filename);

		// The extension starts at the last '.', so "Bach 1.Minuet.ove" is loaded as type 1; a
		// name without '.' throws.
		String ext = filename.substring(filename.lastIndexOf("."));
		int type  = 0;
		if( ext.equalsIgnoreCase(".ove") ) {
			type = 1;
		}
		String[] res = null;
		if(buf != null) {
			int w;
			int h;
			// In landscape the height is stretched to width squared over height, e.g. 1920x1080
			// gives w 1920 and h 1920*1920/1080 = 3413 after integer division; portrait sizes pass
			// through unchanged.
			if(screen_width > screen_height) {
				w = screen_width;
				h = screen_width * screen_width / screen_height;
			}
			else {
				w = screen_width;
				h = screen_height;
			}
			
			Object[] pages = VmusManager.loadOveMusic(buf, font, w, h, densitydpi, type);
			// The cast succeeds only if native code creates the array as a String[]; an Object[]
			// holding strings would throw ClassCastException.
			res = (String[])pages;
			Log.i(TAG, "pages:" + res.length);
		
			// Sequences are separated by '|': "tick;tone;tone;..." with comma-separated tone fields
			String staffs = VmusSequence.getMusicTones();
			// Example group "480;144,0,60,100,0,0,0,0,10,20,0" yields tick 480 and one tone.
			String[] sequence_strs = staffs.split("\\|");
			if(sequence_strs != null) {
				VmusManager.sequence = new VmusSequence[sequence_strs.length];
				for(int i = 0; i < sequence_strs.length; i++) {
					String[] items = sequence_strs[i].split(";");
					VmusSequence s = new VmusSequence();
					// Each later item needs 11 numeric comma fields; fewer throw
					// ArrayIndexOutOfBoundsException and non-numbers throw NumberFormatException,
					// leaving sequence partly filled.
					s.tick = Integer.valueOf(items[0]);
					if(items.length > 0) {
						s.tones = new VmusTone[items.length - 1];
						for(int j = 1; j < items.length; j++) {
							VmusTone tone = new VmusTone();
							String[] vals = items[j].split(",");
							tone.message = Integer.valueOf(vals[0]);
							// byteValue keeps the low 8 bits, so 144 (note on) is stored as -112.
							tone.channel = Integer.valueOf(vals[1]).byteValue();
							tone.value = Integer.valueOf(vals[2]).byteValue();
							tone.velocity = Integer.valueOf(vals[3]).byteValue();
							tone.measure_index = Integer.valueOf(vals[4]);
							tone.duration_index = Integer.valueOf(vals[5]);
							tone.note_index = Integer.valueOf(vals[6]);
							tone.note_staff = Integer.valueOf(vals[7]);
							tone.x = Integer.valueOf(vals[8]);
							tone.y = Integer.valueOf(vals[9]);
							tone.page = Integer.valueOf(vals[10]);
							s.tones[j-1] = tone;
						}
					}
					VmusManager.sequence[i] = s;
				}
			}
		}
		return res;
	}
	
	/**
	 * Registers each direct subfolder of file that holds .vmus or .ove names, one catalogue key
	 * per subfolder path; unlike findMusicFiles it neither sorts nor recurses and ignores files
	 * lying directly in file.
	 */
	public static void findMusicFilesOneLevel(File file) {
		File[] files = file.listFiles();
		for(File f : files) {
			if(f.isDirectory()) {
				String[] subs = f.list(new FilenameFilter() {					
					@Override
					public boolean accept(File dir, String filename) {
						// Names starting with '.' pass here, e.g. ".ove" gives an empty title.
						int p = filename.lastIndexOf('.');
						if(p < 0)
							return false;
						String ext = filename.substring(p);
						return ext.equalsIgnoreCase(".vmus") || ext.equalsIgnoreCase(".ove");
					}
				});
				if( subs != null && subs.length > 0) {
					List<Map<String, String>> items = new ArrayList<Map<String, String>>();
					for(int i = 0; i < subs.length; i++) {
						String filename = subs[i];
						items.add(musicItem(filename));
					}
					musicList.put(f.getPath(), items);
				}
			}
		}
	}
	
	/**
	 * Walks the tree depth first; every directory holding matching files gets a sorted entry keyed
	 * by its path, and put replaces an earlier list for the same path.
	 */
	public static void findMusicFiles(File file) {
		if(file.isDirectory()) {
			String[] subs = file.list(new FilenameFilter() {					
				@Override
				public boolean accept(File dir, String filename) {
					boolean ret = false;
					int p = filename.lastIndexOf('.');
					// p > 0 rejects hidden names such as ".vmus", so every accepted name has at
					// least five characters and the index 1 read by the comparator exists.
					if(p > 0) {
						String ext = filename.substring(p);
						ret = ext.equalsIgnoreCase(".vmus") || ext.equalsIgnoreCase(".ove");
					}
					return ret;
				}
			});
			if(subs != null) {
				Arrays.sort(subs, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						// Names with '.' as second character sort first
						int ret = 1;
						byte[] ch1 = lhs.getBytes();
						byte[] ch2 = rhs.getBytes();
						// Example: "2.Song.ove" precedes "10.Song.ove" because only the first has
						// '.' at index 1; when both or neither do, plain String order applies.
						if(ch1[1] == '.' && ch2[1] != '.') {
							ret = -1;
						}
						else if(ch1[1] != '.' && ch2[1] == '.') {
							ret = 1;
						}
						else {
							ret = lhs.compareTo(rhs);
						}
						return ret;
					}
				});
			}
			if( subs != null && subs.length > 0) {
				List<Map<String, String>> items = new ArrayList<Map<String, String>>();
				for(int i = 0; i < subs.length; i++) {
					String filename = subs[i];
					items.add(musicItem(filename));
				}
				musicList.put(file.getPath(), items);
			}
		}
		// Recursion follows subdirectories of every directory; listFiles returns null for a
		// non-directory or unreadable path, which ends that branch.
		File[] files = file.listFiles();
		if(files != null) {
			for(File f : files) {
				if(f.isDirectory()) {
					findMusicFiles(f);
				}
			}
		}
	}
	/**
	 * Sorted snapshot of musicList keys, rebuilt only when needReloadMusicList is set or nothing
	 * was built yet.
	 */
	private static String[] authors;
    /**
     * Rescans both roots and returns category names with built-in names first, then paths in
     * String order; entries for folders that no longer hold music stay in musicList, since
     * scanning only adds or replaces keys.
     */
    public static String[] getMusicList(Context app_context) {
		if(needReloadMusicList || authors == null) {
            File file = app_context.getFilesDir();
            findMusicFiles(file);
            File file1 = new File("/sdcard/verymusik");
			findMusicFiles(file1);
			Set<String> set = musicList.keySet();
			authors = set.toArray(new String[0]);
			Arrays.sort(authors, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					// Built-in categories (not paths) come before folder paths
					if(!lhs.startsWith("/"))
						return -1;
					else if(!rhs.startsWith("/"))
						return 1;
					return lhs.compareTo(rhs);
				}
			});
			needReloadMusicList = false;
		}
		return authors;
	}
    /**
     * Reads as many bytes as available() reports, in a single read call; returns null if opening
     * fails.
     */
    public static byte[] readFileSdcardFile(String fileName){  
        byte[] buffer = null;  
        try{
             FileInputStream fin =new FileInputStream(fileName);  
             int length = fin.available(); 
             buffer = new byte[length];  
             fin.read(buffer);      
             fin.close();     
        }
        catch(Exception ex){
             ex.printStackTrace();
        }       
        return buffer;
  	}
    /**
     * Opens fileName as a plain filesystem path; returns null when it cannot be opened, which
     * loadMusic uses to fall back to assets.
     */
    public static byte[] readFileDataFile(Context context, String fileName){  
    	File file = new File(fileName);
        byte[] buffer = null;  
        try{
             FileInputStream in =new FileInputStream(file);  
             int length = in.available(); 
             buffer = new byte[length];  
             in.read(buffer);      
             in.close();     
        }
        catch(Exception ex){
        	Log.i(TAG, "did't found file " + file);
        }       
        return buffer;
  	}
	/**
	 * Reads an asset by relative path in the same way; returns null when the asset cannot be
	 * opened.
	 */
	public static byte[] readFileAssetFile(Context context, String fileName){  
        byte[] buffer = null;  
        try{
        	 AssetManager am = context.getAssets();
        	 InputStream in =am.open(fileName);  
             int length = in.available(); 
             buffer = new byte[length];  
             in.read(buffer);      
             in.close();     
        }
        catch(Exception ex){
             ex.printStackTrace();
        }       
        return buffer;
  	}

}
