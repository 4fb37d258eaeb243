/*
 * Opens the system file or directory chooser on behalf of native code and reports the picks back
 * through native callbacks tied to one pending callback id. show stores the id and resets state to
 * 1. onActivityResult passes each picked file, wrapped through ExFileProvider, or the picked tree
 * URI to native code and sets state to 0. finishWithResult then sends the final state once and
 * clears the id. Only one request can be pending, because a second show overwrites the first
 * request's id.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;

public class FilePicker
{
    /**
     * The id of the request waiting for a result; 0 means none, and finishWithResult then sends
     * nothing.
     */
    static public long pendingCallbackId = 0;
    // 0 when something was picked, 1 otherwise
    static public int state = 1;

    public static native void NativeAddPickedFile(long callbackId, String path);
    public static native void NativeSetPickedDirectory(long callbackId, String path);
    public static native void NativeOnResult(long callbackId, int result);

    @Keep
    public static void show(long callbackId, String type, boolean multi, int mode)
    {
        App parent = App.sActivity;
        pendingCallbackId = callbackId;
        state = 1;

        // Mode 0 picks documents, modes 1 and 2 both pick a directory tree, and any other mode
        // fails at once with state 1.
        switch (mode)
        {
            case 0:
                Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);

                getIntent.setType("*/*");
                getIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
                getIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                getIntent.addCategory(Intent.CATEGORY_OPENABLE);

                if (!type.isEmpty())
                {
                    String[] mimeTypes = type.split(";");
                    getIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                }

                // If no app can handle the intent, the request fails immediately with state 1.
                if (getIntent.resolveActivity(parent.getPackageManager()) != null)
                {
                    parent.startActivityForResult(getIntent, App.MULTIMEDIA_REQUEST_CODE);
                }
                else
                {
                    finishWithResult(1);
                }
                break;

            case 1:
            case 2:
                Intent directoryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                if (directoryIntent.resolveActivity(parent.getPackageManager()) != null)
                {
                    // Directory requests use MULTIMEDIA_RESULT_CODE as their request code, and
                    // onActivityResult relies on it to tell them apart from file picks.
                    parent.startActivityForResult(directoryIntent, App.MULTIMEDIA_RESULT_CODE);
                }
                else
                {
                    finishWithResult(1);
                }
                break;
            default:
                finishWithResult(1);
                break;
        }
    }

    /**
     * The parameter hides the static field. The id is cleared after the callback, so a second call
     * for the same request sends nothing.
     */
    public static void finishWithResult(int state)
    {
        long callbackId = pendingCallbackId;
        if (callbackId != 0)
        {
            NativeOnResult(callbackId, state);
            pendingCallbackId = 0;
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled or failed result goes straight to finishWithResult, with state still 1 from
        // show.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == App.MULTIMEDIA_REQUEST_CODE)
            {
                ClipData clipData = data.getClipData();
                // Multiple selections arrive as ClipData; a single pick may arrive only through
                // getData.
                if (clipData != null)
                {
                    for (int i = 0; i < clipData.getItemCount(); ++i)
                    {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();

                        // Each URI is wrapped so that later reads go through ExFileProvider, which
                        // forwards them to the original source.
                        uri = ExFileProvider.toExternalUri(App.sActivity, uri);
                        String fileUri = uri.normalizeScheme().toString();

                        NativeAddPickedFile(pendingCallbackId, fileUri);
                    }

                    state = 0;
                }
                else
                {
                    Uri uri = data.getData();
                    if (uri != null)
                    {
                        uri = ExFileProvider.toExternalUri(App.sActivity, uri);
                        String fileUri = uri.normalizeScheme().toString();

                        NativeAddPickedFile(pendingCallbackId, fileUri);
                        state = 0;
                    }
                }
            }
            else if (requestCode == App.MULTIMEDIA_RESULT_CODE)
            {
                Uri uri = data.getData();
                if (uri != null)
                {
                    // The tree URI is passed as a raw string, without wrapping.
                    NativeSetPickedDirectory(pendingCallbackId, uri.toString());
                    state = 0;
                }
            }
        }

        // Every result that reaches this method ends the pending request, whether or not anything
        // was picked.
        finishWithResult(state);
    }
}
