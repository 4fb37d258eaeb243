/*
 * OAuth2 login and logout for the engine. startLogin opens oauth2.LoginProcessingActivity (the
 * authorisation server's url in a Custom Tab) for request 5000 with the extras it reads: native,
 * url and logout. App.onActivityResult hands that request's result to onLoginResult, which passes
 * it to the engine: the result code (Activity.RESULT_OK, RESULT_CANCELED, or 2 when the login
 * could not run) and, after a login, the server's answer in the extras vrs, un, pn and idt.
 */
package com.e1c.mobile;

import android.content.Intent;

import androidx.annotation.Keep;

import com.e1c.mobile.oauth2.LoginProcessingActivity;

class OAuth2LoginImpl
{
    public static final int LOGIN_REQUEST_CODE = 5000;

    private static native void NativeOnLoginResult(long nativeId, int resultCode, String vrs, String un, String pn, String idt);

    @Keep
    public static void startLogin(long nativeId, String url, boolean logout)
    {
        final Intent intent = new Intent(App.sActivity, LoginProcessingActivity.class);
        intent.putExtra("native", nativeId);
        intent.putExtra("url", url);
        intent.putExtra("logout", logout);
        App.sActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                App.sActivity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
            }
        });
    }

    public static void onLoginResult(int resultCode, Intent data)
    {
        NativeOnLoginResult(data.getLongExtra("native", 0), resultCode, data.getStringExtra("vrs"),
                data.getStringExtra("un"), data.getStringExtra("pn"), data.getStringExtra("idt"));
    }
}
