/*
 * Wraps an Android NFC tag so native code can read, write and lock its NDEF content. The
 * constructor takes the Ndef and NdefFormatable handles, the capacity, a copy of the tag ID and
 * the records parsed from any message seen at discovery. Read, write and make-read-only calls
 * return at once and queue their work on one static single-thread executor. Each task connects,
 * acts and closes the connection in finally, then reports through a native method that gets back
 * the caller's callback handle. A write clears the cached records, so later reads go to the tag
 * itself.
 */
package com.e1c.mobile.nfc.ndef;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import androidx.annotation.Keep;

import com.e1c.mobile.Utils;
import com.e1c.mobile.nfc.ndef.records.InternalEmptyRecordNdef;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NdefTag
{
	public NdefFormatable ndefFormatable;
	public Ndef ndef;

	/**
	 * Stays zero when Ndef.get returned null, as for a tag that is only NdefFormatable.
	 */
	public int maxSize;
	/**
	 * While non-null, getMessageNdef returns these records without touching the tag.
	 */
	public InternalRecordNdef[] cachedRecords;
	public byte[] tagId;

	public static final String ndefClassName = android.nfc.tech.Ndef.class.getCanonicalName();
	public static final String ndefFormatableClassName = android.nfc.tech.NdefFormatable.class.getCanonicalName();

	/**
	 * Static, so every NdefTag instance shares it: tasks for all tags run one at a time in
	 * submission order and never overlap on the radio.
	 */
	public static final Executor executor = Executors.newSingleThreadExecutor();

	public NdefTag(Tag tag, NdefMessage cachedMessage)
	{
		String[] techList = tag.getTechList();
		List<String> techs = Arrays.asList(techList);

		ndef = android.nfc.tech.Ndef.get(tag);
		if (ndef != null)
		{
			maxSize = ndef.getMaxSize();
		}

		// Only tags listing NdefFormatable in their tech list get this handle; it is the write
		// path used when ndef is null.
		if (techs.contains(ndefFormatableClassName))
		{
			ndefFormatable = NdefFormatable.get(tag);
		}

		if (cachedMessage != null)
		{
			cachedRecords = NdefMessageParser.parseMessageNdef(cachedMessage).toArray(new InternalRecordNdef[0]);
		}

		// The ID is copied into a new array, so tagId does not share storage with the array the
		// Tag returned.
		tagId = tag.getId();
		byte[] idCopy = new byte[tagId.length];
		System.arraycopy(tagId, 0, idCopy, 0, tagId.length);
		tagId = idCopy;
	}

	@Keep
	public int getMaxSize()
	{
		return maxSize;
	}

	@Keep
	public boolean tagWriteLockSupported()
	{
		// && binds tighter than ||, so this is (ndef present and lockable) or formatable present;
		// a formatable tag counts as lockable without further checks.
		return ndef != null && ndef.canMakeReadOnly() || ndefFormatable != null;
	}

	@Keep
	public boolean writeOnTagSupported()
	{
		return ndef != null && ndef.isWritable() || ndefFormatable != null;
	}

	@Keep
	public void makeTagReadonly(final long callback)
	{
		// Each branch ends in either the complete or the failed callback, and an IOException is
		// reported as a lost tag.
		Runnable runnable = () -> {
			try
			{
				if (ndef != null)
				{
					if (ndef.canMakeReadOnly())
					{
						ndef.connect();
						if (ndef.isConnected())
						{
							if (ndef.makeReadOnly())
							{
								NativeOnNdefTagMakeReadonlyComplete(callback);
							}
							else
							{
								String text = Utils.NativeLoadString("IDS_NFCTOOLS_FAILEDTOMAKEREADONLY");
								NativeOnNdefTagMakeReadonlyFailed(callback, text);
							}
						}
						else
						{
							String text = Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR");
							NativeOnNdefTagMakeReadonlyFailed(callback, text);
						}
					}
					else
					{
						String text = Utils.NativeLoadString("IDS_NFCTOOLS_TAGCANTBEMADEREADONLY");
						NativeOnNdefTagMakeReadonlyFailed(callback, text);
					}
				}
				else
				{
					String text = Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR");
					NativeOnNdefTagMakeReadonlyFailed(callback, text);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();

				String text = Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR");
				NativeOnNdefTagMakeReadonlyFailed(callback, text);
			}
			finally
			{
				// Closes only an open connection and ignores close errors, so cleanup cannot
				// replace the result already reported.
				if (ndef != null && ndef.isConnected())
				{
					try
					{
						ndef.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		};
		executor.execute(runnable);
	}

	@Keep
	public void writeMessage(final long callback, final NdefMessageBuilder builder)
	{
		// The message is built on the calling thread, before the write task is queued.
		NdefMessage ndefMessage = builder.toNdefMessage();
		writeMessage(callback, ndefMessage);
	}

	@Keep
	public void writeMessage(final long callback, final NdefMessage ndefMessage)
	{
		Runnable runnable = () -> {
			try
			{
				String text;
				// Ndef takes precedence, and the formatable path is used only when the tag has no
				// Ndef handle.
				if (ndef != null)
				{
					ndef.connect();

					if (ndef.isConnected() == false)
					{
						text = Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR");
						NativeOnNdefMessageWriteFailed(callback, text);
					}
					else if (ndef.isWritable())
					{
						// The cache is cleared before the write is attempted, so even a failed
						// write makes the next read go to the tag.
						cachedRecords = null;
						ndef.writeNdefMessage(ndefMessage);
						NativeOnNdefMessageWriteComplete(callback);
					}
					else
					{
						text = Utils.NativeLoadString("IDS_NFCTOOLS_TAGREADONLY_ERROR");
						NativeOnNdefMessageWriteFailed(callback, text);
					}
				}
				else if (ndefFormatable != null)
				{
					ndefFormatable.connect();

					if (ndefFormatable.isConnected() == false)
					{
						text = Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR");
						NativeOnNdefMessageWriteFailed(callback, text);
					}
					else
					{
						cachedRecords = null;
						// Formats the tag and writes this message as its first content in one
						// operation.
						ndefFormatable.format(ndefMessage);
						NativeOnNdefMessageWriteComplete(callback);
					}
				}
				else
				{
					text = Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR");
					NativeOnNdefMessageWriteFailed(callback, text);
				}
			}
			catch (TagLostException e)
			{
				e.printStackTrace();

				String text = Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR");
				NativeOnNdefMessageWriteFailed(callback, text);
			}
			catch (IOException | FormatException e)
			{
				e.printStackTrace();

				String text = Utils.NativeLoadString("IDS_NFCTOOLS_FAILEDTOWRITEMESSAGE");
				NativeOnNdefMessageWriteFailed(callback, text);
			}
			finally
			{
				if (ndef != null)
				{
					if (ndef.isConnected())
					{
						try
						{
							ndef.close();
						}
						catch (IOException e)
						{
						}
					}
				}
				else if (ndefFormatable != null && ndefFormatable.isConnected())
				{
					try
					{
						ndefFormatable.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		};
		executor.execute(runnable);
	}

	@Keep
	public void getMessageNdef(final long callback)
	{
		Runnable runnable = () -> {
			// The cached path needs no connection, so it succeeds even after the tag has left the
			// field.
			if (cachedRecords != null)
			{
				NativeOnNdefMessageReadComplete(callback, cachedRecords.length, cachedRecords);
			}
			else
			{
				try
				{
					if (ndef != null)
					{
						ndef.connect();

						if (ndef.isConnected())
						{
							NdefMessage ndefMessage = ndef.getNdefMessage();
							InternalRecordNdef[] records;
							if (ndefMessage != null)
							{
								records = NdefMessageParser.parseMessageNdef(ndefMessage).toArray(new InternalRecordNdef[0]);
							}
							else
							{
								// A tag that holds no NDEF message is reported as a successful
								// read of a single empty record, with count 1, not as a failure.
								records = new InternalRecordNdef[1];
								records[0] = new InternalEmptyRecordNdef();
							}

							NativeOnNdefMessageReadComplete(callback, records.length, records);
							// Returning here still runs finally to close the connection, and it
							// skips the failure report below, which every other path reaches.
							return;
						}
					}
				}
				catch (IOException | FormatException e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (ndef != null && ndef.isConnected())
					{
						try
						{
							ndef.close();
						}
						catch (IOException e)
						{
						}
					}
				}

				// Reported when the uncached read did not complete
				String text = Utils.NativeLoadString("IDS_NFCTOOLS_TAGDISCONNECTED_ERROR");
				NativeOnNdefMessageReadFailed(callback, text);
			}
		};
		executor.execute(runnable);
	}

	/**
	 * These native methods receive the callback handle unchanged; they are called on the executor
	 * thread, not on the thread that started the operation.
	 */
	public native void NativeOnNdefMessageReadComplete(long callback, int count, InternalRecordNdef[] records);
	public native void NativeOnNdefMessageReadFailed(long callback, String message);

	public native void NativeOnNdefMessageWriteComplete(long callback);
	public native void NativeOnNdefMessageWriteFailed(long callback, String message);

	public native void NativeOnNdefTagMakeReadonlyComplete(long callback);
	public native void NativeOnNdefTagMakeReadonlyFailed(long callback, String message);
}
