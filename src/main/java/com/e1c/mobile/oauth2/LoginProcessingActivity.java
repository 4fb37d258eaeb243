/*
 * Runs a browser-based OAuth2 login or logout in a Custom Tab and returns the outcome to its
 * caller. onCreate checks the extras and builds the final URL, adding a fresh AES client key for
 * logins. The first onResume binds the Custom Tabs service, and that service's connection callback
 * launches the URL. The redirect comes back through onNewIntent, so the next onResume sees its
 * data, decrypts the response and finishes with a result that carries the caller's native id. The
 * bound and urlValid flags keep this state between lifecycle calls.
 */
package com.e1c.mobile.oauth2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LoginProcessingActivity extends Activity {

    /**
     * Id read from the "native" extra and echoed back in every result, so the caller can match the
     * result to its request.
     */
    public long nativeId;
    public String url;
    public String clientKey;
    /**
     * Set only at the end of onCreate, after every check has passed. While it is false, onResume
     * finishes with result code 2.
     */
    public boolean urlValid;
    public boolean isLogout;
    /**
     * False until the first onResume binds. After that, onResume treats each resume as the return
     * from the browser.
     */
    public boolean bound;
    public CustomTabsClient customTabsClient;
    public CustomTabsServiceConnection serviceConnection;

    /**
     * Launches the login URL as soon as the Custom Tabs service connects, so the tab opens
     * asynchronously after bindCustomTabsService returns.
     */
    public class ChromeServiceConnection extends CustomTabsServiceConnection {

        public final LoginProcessingActivity activity;

        public ChromeServiceConnection() {
            activity = LoginProcessingActivity.this;
        }

        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
            activity.customTabsClient = client;
            CustomTabsSession session = activity.customTabsClient.newSession(null);
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
            builder.setInstantAppsEnabled(false);
            builder.setToolbarColor(0xfffce750);
            builder.setShowTitle(true);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(activity, Uri.parse(activity.url));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.customTabsClient = null;
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        bound = false;
        urlValid = false;
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }

        // Bundle getters return 0 and false for missing keys.
        nativeId = extras.getLong("native");
        isLogout = extras.getBoolean("logout");

        // Stops here, leaving urlValid false, unless some activity resolves the app-specific
        // redirect URI, because without one the result could not come back.
        String callingPackageName = getPackageName();
        Intent singleProbe = new Intent(Intent.ACTION_VIEW,
                Uri.parse("e1c://" + callingPackageName + "/oauth2redirect"));
        if (singleProbe.resolveActivity(getPackageManager()) == null) {
            return;
        }

        url = extras.getString("url");
        if (url == null || url.isEmpty()) {
            return;
        }

        // For logins, a new random AES key is generated for each attempt and sent Base64-encoded
        // with the request. buildResultIntent later decrypts the response with this key.
        if (!isLogout) {
            try {
                Key key;
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                key = keyGen.generateKey();
                byte[] keyBytes = key.getEncoded();
                clientKey = new String(Base64.encode(keyBytes, Base64.NO_WRAP), "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // If key generation fails, clientKey stays null, so the login is abandoned with
            // urlValid false.
            if (clientKey == null || clientKey.isEmpty()) {
                return;
            }
            // Parameters are appended with "&", so the incoming URL is expected to already contain
            // a query string.
            url += "&clikey=" + clientKey;
        }

        url += "&appid=" + callingPackageName;
        urlValid = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // First resume: bind to the Custom Tabs service of the package named in the call. A failed
        // bind or an invalid URL finishes with result code 2.
        if (!bound) {
            if (urlValid) {
                serviceConnection = new ChromeServiceConnection();
                boolean isBinded = CustomTabsClient.bindCustomTabsService(this,
                        "com.android.chrome", serviceConnection);
                if (!isBinded) {
                    finishWithResult(null, 2);
                } else {
                    bound = true;
                }
            } else {
                finishWithResult(null, 2);
            }
        } else {
            // Later resume: redirect data set by onNewIntent means the flow completed. No data
            // means the user came back without completing it, which is reported as cancelled.
            Uri responseUri = getIntent().getData();
            if (responseUri != null) {
                Intent resultData = null;
                // Logouts return only the native id, with no decoded payload.
                if (!isLogout) {
                    resultData = buildResultIntent(getIntent().getData());
                }
                finishWithResult(resultData, Activity.RESULT_OK);
            } else {
                finishWithResult(null, Activity.RESULT_CANCELED);
            }

        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets the following onResume read the redirect URI through
        // getIntent.
        setIntent(intent);
    }

    @Override
    public void onDestroy() {
        // Unbinds only when onResume created a connection object.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    /**
     * Every exit path goes through this method, so the result intent always carries nativeId.
     */
    public final void finishWithResult(Intent resultData, int resultCode) {
        Intent data;
        if (resultData == null) {
            data = new Intent();
        } else {
            data = resultData;
        }
        data.putExtra("native", nativeId);
        setResult(resultCode, data);
        finish();
    }

    /**
     * Returns null when the "res" parameter is missing or decryption fails. finishWithResult turns
     * that null into a bare intent that still uses the caller's result code.
     */
    public final Intent buildResultIntent(Uri responseUri) {
        if (responseUri == null) {
            return null;
        }

        String resultString = responseUri.getQueryParameter("res");
        if (resultString == null) {
            return null;
        }
        // "res" is Base64. For logins, the decoded text is itself Base64 of AES/CBC ciphertext,
        // which is decrypted with clientKey and a 16-byte IV array.
        String decodedResult = new String(Base64.decode(resultString, Base64.DEFAULT));
        if (!isLogout) {
            try {
                byte[] encData = Base64.decode(decodedResult, Base64.DEFAULT);
                byte[] keyData = Base64.decode(clientKey, Base64.DEFAULT);
                SecretKeySpec skeySpec = new SecretKeySpec(keyData, "AES");
                byte[] initVector = new byte[16];
                IvParameterSpec iv = new IvParameterSpec(initVector);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
                byte[] original = cipher.doFinal(encData);
                resultString = new String(original, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any Base64, key or padding failure becomes an empty string and therefore a null
                // result.
                resultString = "";
            }
            if (resultString.isEmpty()) {
                return null;
            }
        }

        // The prefix only gives Uri something to parse, so the decrypted "k=v&k=v" text can be
        // read with getQueryParameter. For example, "vrs=MQ==&un=u&pn=p" gives vrs "1" after
        // decoding, un "u", pn "p" and idt "".
        Uri responseParsed = Uri.parse("fake.uri?" + resultString);
        String vrs = responseParsed.getQueryParameter("vrs");

        // A vrs of "0" is kept as is, and any other value is Base64-decoded.
        if (!vrs.equals("0")) {
            vrs = new String(Base64.decode(vrs, Base64.DEFAULT));
        }

        Bundle responseData = new Bundle();
        responseData.putString("vrs", vrs);
        responseData.putString("un", responseParsed.getQueryParameter("un"));
        responseData.putString("pn", responseParsed.getQueryParameter("pn"));
        // idt defaults to an empty string when it is absent, unlike un and pn, which may be stored
        // as null.
        resultString = responseParsed.getQueryParameter("idt");
        if (resultString == null) {
            resultString = "";
        }
        responseData.putString("idt", resultString);

        Intent resultData = new Intent();
        resultData.putExtras(responseData);
        return resultData;
    }
}
