/*
 * The NFC tag handler the engine installs with App.setNfcTagHandler: each tag that App.onNewIntent
 * hands on becomes an NdefTag (with the first NDEF message of the intent as its cached message)
 * and goes to the engine through NativeOnTagDiscovered.
 */
package com.e1c.mobile.nfc.ndef;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.e1c.mobile.App;

public class NdefTagHandler implements App.NfcTagHandler
{
	public final long nativeHandle;

	@Keep
	public NdefTagHandler(long nativeHandle)
	{
		this.nativeHandle = nativeHandle;
	}

	@Override
	public void handleTag(Tag tag, Parcelable[] messages)
	{
		if (tag == null)
			return;
		NdefMessage cached = messages != null && messages.length > 0 ? (NdefMessage) messages[0] : null;
		NativeOnTagDiscovered(nativeHandle, new NdefTag(tag, cached));
	}

	public static native void NativeOnTagDiscovered(long nativeHandle, NdefTag tag);
}
