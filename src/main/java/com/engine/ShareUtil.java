/*
 * Builds and launches Android ACTION_SEND share intents from an Activity. share, shareInternal and
 * fixtoolshare pass their text through format, which fills a caller-supplied format string with
 * the app label, a store address for this package and the share text. shareDirect sends its text
 * unchanged. A non-null image path switches the intent to an image type with a file URI stream;
 * otherwise plain text is sent. hasShareTool reports whether any installed activity that accepts
 * image sends has a package name containing the given text.
 */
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
			String shareText, String imagePath) {
		// Pure delegation: shareInternal does all the work with the same arguments.
		shareInternal(pActivity, formatstring, shareText, imagePath);
	}

	public static void shareInternal(Activity pActivity, String formatstring,
			String shareText, String imagePath) {
		// Any exception is printed and swallowed, including the one thrown when no activity can
		// handle the intent, so the caller gets no signal that sharing failed.
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			String editSendText = format(pActivity, formatstring, shareText);
			if (imagePath != null) {
				share.setType("image/*");
				Uri myUri = Uri.parse("file://" + imagePath);
				share.putExtra(Intent.EXTRA_STREAM, myUri);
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

	public static void shareDirect(Activity pActivity, String imagePath,
			String shareText)
	{
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			// Unlike shareInternal, an empty path counts as no image, and empty or null text is
			// left out of the intent entirely.
			if (imagePath != null && imagePath.length()>0) {
				share.setType("image/*");
				Uri myUri = Uri.parse("file://" + imagePath);
				share.putExtra(Intent.EXTRA_STREAM, myUri);
				share.putExtra("sms_body", shareText);
			}
			else
			{
				share.setType("text/plain");
			}
			if(shareText!=null&&shareText.length()>0)
				share.putExtra(Intent.EXTRA_TEXT, shareText);
			pActivity.startActivity(share);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static boolean hasShareTool(Activity pActivity,String appname)
	{
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("image/*");
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which is what
		// startActivity resolves against.
		List<ResolveInfo> resInfo = pActivity.getPackageManager().queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (int i = 0; i < resInfo.size(); i++) {
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;
			// This is a substring test, so appname "foo" matches package "com.foo.bar". It returns
			// true on the first match.
			if(packageName.contains(appname))
			{
				return true;
	        }
		}
		return false;
	}
	static public void fixtoolshare(String appname, Activity pActivity,String formatstring,
			  String shareText,
			 String imagePath )
	{
				
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			// Here appname must be a full package name, unlike the substring test in hasShareTool.
			// If that package is absent or cannot take the intent, startActivity throws and the
			// catch prints it.
			share.setPackage(appname);				
			String editSendText = format(pActivity, formatstring, shareText);
			if (imagePath != null) {
				share.setType("image/*");
				Uri myUri = Uri.parse("file://" + imagePath);
				share.putExtra(Intent.EXTRA_STREAM, myUri);
				share.putExtra("sms_body", editSendText);
			}else
			{
				share.setType("text/plain");
			}
			share.putExtra(Intent.EXTRA_TEXT, editSendText);			
			pActivity.startActivity(share);
		}
		catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	
	static public String format(Context pActivity, String formatstring,
			String shareText)  {
		String appName = null;
		
		PackageManager packageManager = pActivity.getPackageManager();
		try {
			// The label is wrapped in '#' on both sides, so label "My Game" yields "#My Game#".
			appName = "#" + packageManager.getApplicationLabel(packageManager.getApplicationInfo(pActivity.getPackageName(),PackageManager.GET_META_DATA))+ "#";
		} catch (PackageManager.NameNotFoundException e) {
			while (true) {
				e.printStackTrace();
			}
		}
		final String packageDest = "https://play.google.com/store/apps/details?id="
				+ pActivity.getPackageName();
		// Arguments are the label, the store address and the text, in that order. Format string
		// "%3$s %1$s" with text "Score 10" gives "Score 10 #My Game#".
		return String.format(formatstring, appName, packageDest, shareText, null);
	}
}
