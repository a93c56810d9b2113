/*
 * Builds and shows an about dialog whose text joins a version label, the package's version name
 * and an about string, with web and email links made clickable. VersionName falls back to an
 * unknown string resource when the package lookup fails. Built reads the date of the APK's
 * manifest entry and formats it in the user's locale. Show inflates a dedicated layout, or falls
 * back to a bare TextView if inflation fails.
 */
package com.zp.hortmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AboutBox {
	static String VersionName(Context cx)
	{
		try {
			// Flags 0 asks for no extra package data, since only versionName is read.
			PackageInfo packageInfo = cx.getPackageManager().getPackageInfo(cx.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return cx.getResources().getString(R.string.unknown);
		}
	}
	static String Built(Context cx) {
		String built = "";
		try {
			ApplicationInfo ai = cx.getPackageManager().getApplicationInfo(cx.getPackageName(), 0);
			// The installed APK at sourceDir is opened as a zip, and its manifest entry's
			// modification time is used as the build date. Any failure, including a missing entry,
			// lands in the empty catch, and the method then returns the empty string.
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
			long time = ze.getTime();
			built = DateFormat.getDateFormat(cx).format(time);
			zf.close();
		} catch (Exception e) {
		}
		return built;
	}
	public static void Show(Activity cx) {
		String aboutInfo = cx.getResources().getString(R.string.version)
				+ VersionName(cx)
				+ "\n\n" + cx.getString(R.string.about);
		SpannableString ss = new SpannableString(aboutInfo);
		View v;
		TextView tv;
		try {
			LayoutInflater li = cx.getLayoutInflater();
			// With a non-null root, inflate attaches the layout to that root and returns the root.
			// aboutText is therefore looked up from whichever view comes back.
			v = li.inflate(R.layout.aboutbox, (ViewGroup) cx.findViewById(R.id.aboutView));
			tv = (TextView)v.findViewById(R.id.aboutText);
		} catch (InflateException e) {
			// The code-built TextView serves as both the text holder and the whole dialog content.
			tv = new TextView(cx);
			v = tv;
		}
		tv.setText(ss);
		Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		// A null listener on the positive button means it only dismisses the dialog.
		new AlertDialog.Builder(cx)
			.setTitle(cx.getString(R.string.app_name))
			.setCancelable(true)
			.setIcon(R.drawable.appicon)
			.setPositiveButton("OK", null)
			.setView(v)
			.show();
	}
}
