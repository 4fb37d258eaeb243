/*
 * Keeps in static fields what an incoming Intent asks the app to open, then hands it to native
 * code later. handleIntent turns a view, edit, send or multiple-send intent into either a deep
 * link or a set of shared URIs and texts with a MIME type and an edit flag. dispatchPending
 * forwards that state through the native methods and clears it, so a second dispatch does nothing
 * until another intent is handled.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

public abstract class Starter extends BroadcastReceiver {
	public static String deepLink;
	public static ArrayList sharedUris;
	public static String sharedMimeType;
	public static ArrayList sharedTexts;
	public static boolean sharedEditMode;
	public static Bundle extras;
	public static String pendingAction;

	public static native void startWithDeepLink(String url, boolean started, Bundle extras);
	public static native void addFileShareUri(String uri, String mimeType);
	public static native void addFileShareString(String value);
	public static native void startWithFileShare(boolean started, Bundle extras, boolean editMode);

	/**
	 * Null counts as not text.
	 */
	public static boolean isTextType(String mimeType) {
		return (mimeType != null && mimeType.startsWith("text/"));
	}

	public static void addShareUri(Uri data) {
		if(data != null) {
			if(sharedUris == null) {
				sharedUris = new ArrayList();
			}

			sharedUris.add(data);
		}
	}

	public static void addShareText(String text) {
		if(text != null) {
			if(sharedTexts == null) {
				sharedTexts = new ArrayList();
			}

			sharedTexts.add(text);
		}
	}

	/**
	 * An intent with no action changes nothing. For any other intent, the deep link, extras, URI
	 * list and text list are reset first, but sharedMimeType and sharedEditMode keep earlier
	 * values until a matching case overwrites them.
	 */
	public static void handleIntent(Intent intent) {
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		if(action != null) {
			String mimeType = intent.getType();
			Uri data = intent.getData();
			deepLink = null;
			extras = null;
			sharedUris = null;
			sharedTexts = null;
			// EXTRA_TEXT is read for every action: a single string becomes a one-item list, and
			// anything else is taken as a string list.
			if (bundle != null && bundle.containsKey(Intent.EXTRA_TEXT)) {
				Object shareText = bundle.get(Intent.EXTRA_TEXT);
				if (shareText instanceof String)
					addShareText((String) shareText);
				else
					sharedTexts = intent.getStringArrayListExtra(Intent.EXTRA_TEXT);
			}
			switch (action) {
			case Intent.ACTION_VIEW:
				// A view with no type or a text/ type becomes a deep link, so a text/html view
				// yields its data URI string. Other types become a shared file with editing off.
				if (mimeType == null || isTextType(mimeType)) {
					deepLink = (data != null) ? data.toString() : null;
				} else {
					addShareUri(data);
					sharedMimeType = mimeType;
					sharedEditMode = false;
				}
				extras = bundle;
				break;
			case Intent.ACTION_EDIT:
				addShareUri(data);
				sharedMimeType = mimeType;
				sharedEditMode = true;
				extras = bundle;
				break;
			case Intent.ACTION_SEND:
				Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				addShareUri(streamUri);
				sharedMimeType = mimeType;
				sharedEditMode = false;
				extras = bundle;
				break;
			case Intent.ACTION_SEND_MULTIPLE:
				// Replaces the URI list instead of appending to it, unlike the single send case.
				sharedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				sharedMimeType = mimeType;
				sharedEditMode = false;
				extras = bundle;
				break;
			}
		}
	}

	public static void dispatchPending(boolean started) {
		// A deep link wins over shared content, so the two are never dispatched together.
		if (deepLink != null) {
			startWithDeepLink(deepLink, started, extras);
			deepLink = null;
			extras = null;
		} else if (sharedUris != null || sharedTexts != null) {
			if (sharedUris != null) {
				Object uri;
				// The update clause makes the native call after the body assigns uri, so each
				// element is sent once, in list order.
				for (java.util.Iterator iterator = sharedUris.iterator(); iterator.hasNext(); addFileShareUri(uri.toString(), sharedMimeType))
				{
					uri = iterator.next();
				}
			}
			if(sharedTexts != null) {
				String text;
				for (java.util.Iterator iterator = sharedTexts.iterator(); iterator.hasNext(); addFileShareString(text))
				{
					text = (String) iterator.next();
				}
			}
			// Runs after every URI and text has been added, passing started and extras through
			// unchanged.
			startWithFileShare(started, extras, sharedEditMode);
			sharedUris = null;
			sharedMimeType = null;
			sharedTexts = null;
			extras = null;
		}
	}
}
