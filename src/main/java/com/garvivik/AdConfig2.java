/*
 * Parses one ad entry out of a line-based config text and keeps that entry's version in a file in
 * its own data directory. Keys are bracketed names suffixed with the entry index, such as
 * "[packet2]" for entry 2. extractValue reads each value from after its key to the end of that
 * line. loadVersion and saveVersion read and write a "version" file under the base directory
 * joined with packet, but only after isInDataDir confirms that path resolves inside the base
 * directory.
 */
package com.garvivik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public final class AdConfig2 {
	
	public enum NotifyType {
		notification_no,
		notification_banner,
		notification_fullad
	}
	
	public int adIndex = 0;
	public String version;
	public String packet, appUrl, resUrl;
	public boolean fullAd;
	public NotifyType notification;
	public HashMap<String, String> notifyTexts = new HashMap<String, String>();
	
	/**
	 * Precondition: the notification, fullad and notifytext keys must all be present. Otherwise
	 * parseInt throws NumberFormatException on the missing value, or split fails on null.
	 */
	AdConfig2(String strData,int index) {
		
		this.adIndex = index;
		String key = String.format("[version%d]", adIndex);
		version = extractValue(strData, key);
		key = String.format("[packet%d]",adIndex);
		packet = extractValue(strData, key);
		key = String.format("[appurl%d]",adIndex);
		appUrl = extractValue(strData, key);
		key = String.format("[resurl%d]",adIndex);
		resUrl = extractValue(strData, key);
		key = String.format("[notification%d]",adIndex);
		int n = Integer.parseInt(extractValue(strData, key));
		// Any value other than 0, 1 or 2 leaves notification null.
		switch (n) {
            case 0: {
				notification = NotifyType.notification_no;
				break;
            }
            case 1: {
				notification = NotifyType.notification_banner;
				break;
            }
            case 2: {
				notification = NotifyType.notification_fullad;
				break;
            }
		}
		key = String.format("[fullad%d]",adIndex);
		// Any non-zero number counts as true, so "2" enables it just like "1".
		fullAd =  (Integer.parseInt(extractValue(strData, key)) != 0);
		key = String.format("[notifytext%d]",adIndex);
		// entries look like "{key}text", separated by '|'
		String[] array = extractValue(strData, key).split("\\|");
		// Example: "{en}Hi|bad|{de}Hallo" maps en to "Hi" and de to "Hallo". "bad" has no braces
		// and is skipped. A repeated key keeps the later text.
		for (n = 0; n < array.length; n++) {
			int pos1 = array[n].indexOf('{');
			int pos2 = array[n].indexOf('}');
			if (pos1 != -1 && pos2 != -1) {
				key = array[n].substring(pos1 + 1, pos2);
				notifyTexts.put(key, array[n].substring(pos2 + 1, array[n].length()));
			}
		}
	}
	
	public static boolean hasAppUrl(String strData,int index){
		String key = String.format("[appurl%d]",index);
		// Only presence is tested, so a key followed directly by a line break still counts as
		// having a URL.
		return extractValue(strData,key)!=null;
	}
	
	// Returns the text after key up to the end of its line, or null if the key is absent.
	public static String extractValue(String strData, String key) {
		if (strData == null || strData.length() == 0)
			return null;
		int pos = strData.indexOf(key);
		if (pos == -1)
			return null;
		// Example: in "[fullad1]1\r\n[packet1]x" the key "[fullad1]" ends at the earlier of '\r'
		// and '\n', giving "1". A key on the last line with no break reads to the end of the text.
		// Only the first occurrence of the key is used.
		int pos1 = strData.indexOf('\r', pos);
		int pos2 = strData.indexOf('\n', pos);
		int pos3 = -1;
		if (pos1 == -1)
			pos3 = pos2;
		else if (pos2 == -1)
			pos3 = pos1;
		else {
			if (pos1 > pos2)
				pos3 = pos2;
			else if (pos1 < pos2)
				pos3 = pos1;
		}
		if (pos3 == -1)
			pos3 = strData.length();
		return strData.substring(pos + key.length(), pos3);
	}

	
	public final boolean loadVersion() {
		// Returns false without touching the disk when packet would resolve outside the base
		// directory.
		if (!isInDataDir(AdFileUtils.getBaseDir() + packet))
			return false;
		String dir = AdFileUtils.getBaseDir() + packet + "/version";
		try {
			String buf;
			File cf = new File(dir);
			// A missing version file is treated as a broken entry, and the whole packet directory
			// is deleted.
			if(cf.exists())
			{
				FileInputStream fin = new FileInputStream(cf);
				// available() serves as the file size, and a single read fills the buffer.
				int length = fin.available();
				byte [] buffer = new byte[length];
				fin.read(buffer);
				buf = new String(buffer);
				fin.close();
			}				
			else
			{
				String directory = AdFileUtils.getBaseDir() + packet;
				AdFileUtils.deleteDir(directory);
				return false;
			}
			
			// Expects the "[version]" layout that saveVersion writes. If the key is absent,
			// version becomes null but the method still returns true.
			version = extractValue(buf, "[version]");	
			
		} catch (IOException e) {
			File cf = new File(dir);
			if(cf.exists())
				cf.delete();
			e.printStackTrace();
			String directory = AdFileUtils.getBaseDir() + packet;
			AdFileUtils.deleteDir(directory);
			return false;
		}
		return true;
	}
	public final void saveVersion()
	{
		if (!isInDataDir(AdFileUtils.getBaseDir() + packet))
			return;
		try {
			String dir = AdFileUtils.getBaseDir() + packet + "/version";
			File cf = new File(dir);
			// The old file is deleted and recreated. A write failure is only printed, so the
			// caller cannot tell whether the version was saved.
			if(cf.exists())
				cf.delete();
			OutputStream os = new FileOutputStream(cf);
			String data  = "[version]"+version;
			os.write(data.getBytes());
			os.close();		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Checks that the given path lies below the ad data directory.
	private static boolean isInDataDir(String path) {
		try {
			String base = new File(AdFileUtils.getBaseDir()).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling from matching: base "/data/ads" gives prefix
			// "/data/ads/", so "/data/ads2/x" is rejected, and so is the base directory itself.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

}
