package com.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class ShareUtil{

	public static void share(Activity pActivity, String formatstring,
			String sharetextformat, String sharestrings) {
		shareInternal(pActivity, formatstring, sharetextformat, sharestrings);
	}

	public static void shareInternal(Activity pActivity, String formatstring,
			String sharetextformat, String sharestrings) {
		// Every failure, including no activity able to handle the intent, is only printed and
		// never reaches the caller.
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			String editSendText = format(pActivity, formatstring, sharetextformat);
			if (sharestrings != null) {
				share.setType("image/*");
				Uri myUri = Uri.parse("file://" + sharestrings);
				share.putExtra(Intent.EXTRA_STREAM, myUri);
				// The text is sent both as "sms_body" and as EXTRA_TEXT so messaging apps that
				// read either key show it.
				share.putExtra("sms_body", editSendText);
			}
			else
			{
				share.setType("text/plain");
			}
			share.putExtra(Intent.EXTRA_TEXT, editSendText);
			pActivity.startActivity(share);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void shareDirect(Activity pActivity, String sharestrings,
			String sharetextformat)
	{
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			if (sharestrings != null && sharestrings.length()>0) {
				share.setType("image/*");
				Uri myUri = Uri.parse("file://" + sharestrings);
				share.putExtra(Intent.EXTRA_STREAM, myUri);
				share.putExtra("sms_body", sharetextformat);
			}
			else
			{
				share.setType("text/plain");
			}
			// EXTRA_TEXT is left out when the text is null or empty.
			if(sharetextformat!=null&&sharetextformat.length()>0)
				share.putExtra(Intent.EXTRA_TEXT, sharetextformat);
			pActivity.startActivity(share);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static boolean hasShareTool(Activity pActivity,String appname)
	{
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("image/*");
		// Only handlers of image sends are queried, so an app that accepts plain text alone is not
		// found.
		List<ResolveInfo> resInfo = pActivity.getPackageManager().queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (int i = 0; i < resInfo.size(); i++) {
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;
			// This is a substring match, so "face" matches any package name containing it.
			if(packageName.contains(appname))
			{
				return true;
	        }
		}
		return false;
	}
	static public void fixtoolshare(String appname, Activity pActivity,String formatstring,
			  String sharetextformat,
			 String sharestrings )
	{
				
		try {
			Intent facebookIntent = new Intent(Intent.ACTION_SEND);
			// The intent is bound to the package named by appname; if that app is absent,
			// startActivity throws and the exception is only printed.
			facebookIntent.setPackage(appname);				
			String editSendText = format(pActivity, formatstring, sharetextformat);
			if (sharestrings != null) {
				facebookIntent.setType("image/*");
				Uri myUri = Uri.parse("file://" + sharestrings);
				facebookIntent.putExtra(Intent.EXTRA_STREAM, myUri);
				facebookIntent.putExtra("sms_body", editSendText);
			}else
			{
				facebookIntent.setType("text/plain");
			}
			facebookIntent.putExtra(Intent.EXTRA_TEXT, editSendText);			
			pActivity.startActivity(facebookIntent);
		}
		catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	
	static public String format(Context pActivity, String formatstring,
			String sharetextformat)  {
		String appNmae = null;
		
		PackageManager packageManager = pActivity.getPackageManager();
		try {
			// The label is wrapped in '#' characters, so "Game" becomes "#Game#".
			appNmae = "#" + packageManager.getApplicationLabel(packageManager.getApplicationInfo(pActivity.getPackageName(),PackageManager.GET_META_DATA))+ "#";
		} catch (PackageManager.NameNotFoundException e) {
			// A missing own package leaves this loop printing forever and the method never
			// returns.
			while (true) {
				e.printStackTrace();
			}
		}
		final String packageDest = "https://play.google.com/store/apps/details?id="
				+ pActivity.getPackageName();
		// The format string receives four arguments in order: the "#label#" app name, the Play
		// Store link, the caller's text, and a trailing null, so a pattern like "%1$s %3$s %2$s"
		// can pick and reorder them.
		return String.format(formatstring, appNmae, packageDest, sharetextformat, null);
	}
}
