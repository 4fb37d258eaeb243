/*
 * Hands mail composition to an external app and prepares attachment files for it. sendEmail builds
 * a send intent with recipients, subject, plain or HTML-derived text, and shareable content URIs
 * for readable attachments, then starts it through App. createFileFromBinaryData writes raw bytes
 * into an attachments folder under the exchange directory and returns the path, which can then be
 * passed in as an attachment.
 */
package com.e1c.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.webkit.MimeTypeMap;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

class MailToolsImpl
{
    @Keep
    public static void sendEmail(
            String[] to, 
            String[] cc, 
            String[] bcc, 
            String subject,
            String body,
            String bodyAsHTML,
            String[] attachments,
            String title)
    {
        Intent email;
        CharSequence textBody = body;
        
        // Any attachment entry switches to ACTION_SEND_MULTIPLE. The intent keeps that action even
        // when every path is skipped and the URI list ends up empty.
        if (attachments.length > 0) {
            ArrayList<Uri> uris = new ArrayList<>();
            email = new Intent(Intent.ACTION_SEND_MULTIPLE);
            
            for (String path : attachments) {
                // Null, missing or unreadable paths are skipped without notice.
                if (path != null) {
                    File file = new File(path);
                    if (file.exists() && file.canRead()) {
                        uris.add(ExFileProvider.getShareableUri(App.sActivity, file.getAbsolutePath()));
                    }
                }
            }
            email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        else {
            email = new Intent(Intent.ACTION_SEND);
        }
        
        // Lets the receiving app read the content URIs produced by ExFileProvider.
        email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        
        // From API 23, a mailto: selector limits the candidates to email apps. Older versions rely
        // on the rfc822 MIME type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           email.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        }
        else {
            email.setType("message/rfc822");
        }
        
        email.putExtra(Intent.EXTRA_EMAIL, to);
        email.putExtra(Intent.EXTRA_CC, cc);
        email.putExtra(Intent.EXTRA_BCC, bcc);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        
        // body must be non-null. When it is empty, the HTML body is converted to styled text and
        // used as the plain text.
        if (body.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textBody = Html.fromHtml(bodyAsHTML, Html.FROM_HTML_MODE_LEGACY);
            }
            else {
                textBody = Html.fromHtml(bodyAsHTML);
            }
        }
        
        if (textBody.length() > 0) {
            email.putExtra(Intent.EXTRA_TEXT, textBody);
        }
        // The raw HTML is attached alongside the text whenever it is present.
        if (bodyAsHTML != null && bodyAsHTML.length() > 0) {
            email.putExtra(Intent.EXTRA_HTML_TEXT, bodyAsHTML);
        }
        
        // From API 33 the intent is wrapped in a chooser titled with the caller's title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            email = Intent.createChooser(email, title);
        }

        App.startIntent(email, true, 0);
    }

    @Keep
    public static String createFileFromBinaryData(byte[] binaryData, String fileName, String sourceFileName) {

        try {
            String path = Utils.getExchangeDirectory();
            path += "/attachments/";

            File exchangeDir = new File(path);
            exchangeDir.mkdirs();

            String filePath;
            // Without a name, the current time in milliseconds is used, with an extension looked
            // up by treating sourceFileName as a MIME type. For example, image/png gives a name
            // ending in .png, and an unknown type leaves no extension.
            if (fileName == null || fileName.isEmpty()){
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(sourceFileName);

                fileName = "" + (new Date()).getTime();

                if(ext != null && !ext.isEmpty()) {
                    fileName += "." + ext;
                }
            }
            filePath = path + fileName;

            File file = new File(filePath);
            if (!file.exists()) {
                boolean result = file.createNewFile();
                if (!result) {
                    return null;
                }
            }

            // An existing file of the same name is truncated and overwritten.
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(binaryData);
            stream.close();

            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null signals any failure: a file that could not be created or an I/O error while
        // writing.
        return null;
    }
}
