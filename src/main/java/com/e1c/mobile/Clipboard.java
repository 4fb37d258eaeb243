package com.e1c.mobile;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.Html;
import android.util.Log;

import androidx.annotation.Keep;

class Clipboard {
    /**
     * Answers from the MIME description alone, without reading any content. Returns false when
     * there is no activity, no clipboard service or no primary clip, and for any type code other
     * than 0, 1, 2, 4 and 5. Code 0 also accepts an HTML-only clip, because getPlainText can fall
     * back to converting HTML.
     */
    @Keep
    public static boolean hasType(int type) {
        Context context = App.sActivity;
        if (context != null) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Exits before asking for a description when there is no primary clip, so the
                // switch below only ever tests an existing clip.
                if (!clipboard.hasPrimaryClip())
                    return false;
                ClipDescription desc = clipboard.getPrimaryClipDescription();
                switch (type) {
                    case 0:
                        // plain text can also be taken from html
                        return desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                                || desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);
                    case 1:
                        return desc.hasMimeType("com.e1c.mobile/date");
                    case 2:
                        return desc.hasMimeType("com.e1c.mobile/numeric");
                    case 4:
                        return desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST);
                    case 5:
                        return desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);
                }
            }
        }
        return false;
    }

    /**
     * Hands back the whole primary clip only when its description lists the given MIME type;
     * otherwise returns null, which also covers a missing activity or clipboard. Callers receive
     * every item and pick the field they need.
     */
    public static ClipData getPrimaryClipOfType(String type) {
        Context context = App.sActivity;
        if (context != null) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                if (clipboard.hasPrimaryClip()) {
                    ClipDescription desc = clipboard.getPrimaryClipDescription();
                    if (desc.hasMimeType(type)) {
                        return clipboard.getPrimaryClip();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Prefers the text of the first item that has any in a text/plain clip. Clips written by
     * putClip always list text/plain, so they take this branch; when none of their items has text,
     * control falls through to the HTML route. There Html.fromHtml strips the markup, and a
     * RuntimeException while parsing leaves the result null.
     */
    @Keep
    public static String getPlainText() {
        ClipData clip = getPrimaryClipOfType(ClipDescription.MIMETYPE_TEXT_PLAIN);
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                CharSequence text = clip.getItemAt(i).getText();
                if (text != null) {
                    return text.toString();
                }
            }
        }
        String html = getHtml();
        if (html != null) {
            try {
                CharSequence text = Html.fromHtml(html);

                if (text != null) {
                    return text.toString();
                }
            } catch (RuntimeException runtimeException) {
            }
        }
        return null;
    }

    @Keep
    public static String getFiles() {
        ClipData clip = getPrimaryClipOfType(ClipDescription.MIMETYPE_TEXT_URILIST);
        if (clip != null) {
            String files = null;
            Log.d("1C", "clip.getItemCount()" + clip.getItemCount());
            for (int i = 0; i < clip.getItemCount(); i++) {
                ClipData.Item item = clip.getItemAt(i);
                Log.d("1C", "item " + item);
                Uri uri = item.getUri();
                if (uri != null) {
                    String uriString = uri.toString();
                    if (files != null) {
                        files += ";" + uriString;
                    } else
                        files = uriString;
                } else {
                    // items that carry text instead of a URI
                    CharSequence text = item.getText();
                    if (text != null) {
                        if (files != null) {
                            files += ";" + text.toString();
                        } else
                            files = text.toString();
                    }
                }
            }
            // files stays null only when no item contributed, so an empty join is reported as null
            // rather than as an empty string.
            if (files != null) {
                Log.d("1C", "result=" + files);
                return files;
            }
        }
        return null;
    }

    @Keep
    public static String getDate() {
        ClipData clip = getPrimaryClipOfType("com.e1c.mobile/date");
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                ClipData.Item item = clip.getItemAt(i);
                Uri uri = item.getUri();
                if (uri != null) {
                    return uri.getLastPathSegment();
                }
            }
        }
        return null;
    }

    @Keep
    public static String getNumeric() {
        ClipData clip = getPrimaryClipOfType("com.e1c.mobile/numeric");
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                ClipData.Item item = clip.getItemAt(i);
                Uri uri = item.getUri();
                if (uri != null) {
                    return uri.getLastPathSegment();
                }
            }
        }
        return null;
    }

    /**
     * Returns the markup of the first item carrying HTML in a text/html clip. getPlainText also
     * uses it as its fallback source.
     */
    @Keep
    public static String getHtml() {
        ClipData clip = getPrimaryClipOfType(ClipDescription.MIMETYPE_TEXT_HTML);
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                ClipData.Item item = clip.getItemAt(i);
                String htmlText = item.getHtmlText();
                if (htmlText != null) {
                    return htmlText;
                }
            }
        }
        return null;
    }

    /**
     * RTF source lives in the item's plain text field, because setRTF passes it as text; the first
     * item with non-null text wins.
     */
    @Keep
    public static String getRTF() {
        ClipData clip = getPrimaryClipOfType("text/rtf");
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                CharSequence text = clip.getItemAt(i).getText();
                if (text != null) {
                    return text.toString();
                }
            }
        }
        return null;
    }

    static public void putClip(Context context, String label, String data,
                               String text, String mimetype, String html, boolean isSensitive) {
        if (context != null) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // For example, mimetype "text/rtf" gives {"text/rtf", "text/plain"}, and a null
                // mimetype gives {"text/plain"} alone.
                String[] mimeTypes = mimetype == null ? new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}
                                                      : new String[]{mimetype, ClipDescription.MIMETYPE_TEXT_PLAIN};
                ClipData.Item item;
                if (null != mimetype && ClipDescription.MIMETYPE_TEXT_HTML.compareToIgnoreCase(mimetype) == 0) {
                    item = new ClipData.Item(text, html, null,
                                             data != null ? Uri.parse("content://" + mimetype + "/" + data) : null);
                } else
                    item = new ClipData.Item(text, null,
                                             data != null ? Uri.parse("content://" + mimetype + "/" + data) : null);

                ClipData clipData = new ClipData(label, mimeTypes, item);
                // EXTRA_IS_SENSITIVE exists from API 33 (TIRAMISU) on; on older systems the
                // sensitivity flag is silently not applied.
                if (isSensitive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    PersistableBundle extra = new PersistableBundle();
                    extra.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                    clipData.getDescription().setExtras(extra);
                }
                clipboard.setPrimaryClip(clipData);
            }
        }
    }

    @Keep
    static public void setPlainText(String text, boolean isSensitive) {
        // Text only, with no URI and no extra MIME type.
        putClip(App.sActivity, "text", null, text, null, null, isSensitive);
    }

    @Keep
    static public void setHtmlText(String html, String text, boolean isSensitive) {
        // html fills the item's HTML slot and text its plain slot, so both getHtml and the first
        // branch of getPlainText find content.
        putClip(App.sActivity, "html", null, text, ClipDescription.MIMETYPE_TEXT_HTML, html, isSensitive);
    }

    @Keep
    static public void setDate(String data, String text, boolean isSensitive) {
        // data is the value getDate returns, and text is the readable form that plain-text readers
        // see.
        putClip(App.sActivity, "date", data, text, "com.e1c.mobile/date", null, isSensitive);
    }

    @Keep
    static public void setNumeric(String data, String text, boolean isSensitive) {
        putClip(App.sActivity, "numeric", data, text, "com.e1c.mobile/numeric", null, isSensitive);
    }

    @Keep
    static public void setRTF(String text, boolean isSensitive) {
        // Uses the label "text" with the text/rtf type; the RTF source goes into the text field
        // that getRTF reads.
        putClip(App.sActivity, "text", null, text, "text/rtf", null, isSensitive);
    }

    static public void putText(Context context, String text) {
        // Same as setPlainText, but with a caller-supplied context and never marked sensitive.
        putClip(context, "text", null, text, null, null, false);
    }

    /**
     * Non-null exactly while a listener is registered through setClipboardListener; it prevents
     * double registration and removal of a listener never added.
     */
    static public ClipboardManager.OnPrimaryClipChangedListener clipListener;

    /**
     * Runs in native code on every primary clip change while the listener is registered.
     */
    native static public void NativeOnClipboardChange();

    /**
     * Idempotent: true registers the listener once, and false removes it and clears the field.
     * App.sActivity must be set, since its clipboard service is used without a null check.
     */
    @Keep
    static public void setClipboardListener(boolean listen) {
        Context context = App.sActivity;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (listen) {
            if (clipListener == null) {
                clipListener = Clipboard::NativeOnClipboardChange;
                clipboard.addPrimaryClipChangedListener(clipListener);
            }
        } else {
            if (clipListener != null) {
                clipboard.removePrimaryClipChangedListener(clipListener);
                clipListener = null;
            }
        }
    }
}
