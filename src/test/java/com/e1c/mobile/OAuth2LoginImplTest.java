/*
 * Tests the OAuth2 sign-in flow end to end under Robolectric. OAuth2LoginImpl.startLogin makes App
 * start LoginProcessingActivity for a result, and that screen opens the sign-in url in a browser.
 * The tests then act as the server: they read the client key from that url, encrypt an answer with
 * it, and send the answer back through RedirectReceiverActivity. The login screen's result is
 * handed to App, and EngineLog shows what reached the engine. The second test covers a logout, a
 * cancel, a redirect that carries no answer, and a device with no browser to bind.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import browser.CustomTabsBrowser;

import com.e1c.mobile.oauth2.LoginProcessingActivity;
import com.e1c.mobile.oauth2.RedirectReceiverActivity;

import engine.EngineLog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OAuth2LoginImplTest {
    private static final String REDIRECT = "e1c://com.e1c.mobile/oauth2redirect";

    @After
    public void tearDown() {
        // App.sActivity is static, so clearing it stops one test's activity from being seen by the
        // next.
        App.sActivity = null;
    }

    /** The sign-in server's answer: the result query, AES-encrypted with the client's key, Base64 twice. */
    private static String serverAnswer(String clientKey, String result) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is the Base64 text the login screen put in the url, decoded to raw bytes for
        // AES.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(clientKey), "AES"),
                new IvParameterSpec(new byte[16]));
        byte[] encrypted = cipher.doFinal(result.getBytes(StandardCharsets.UTF_8));
        String once = Base64.getEncoder().encodeToString(encrypted);
        // The result is encoded twice: the Base64 text of the ciphertext is itself encoded again.
        // For example, 16 encrypted bytes give 24 characters, and those give 32.
        return Base64.getEncoder().encodeToString(once.getBytes(StandardCharsets.US_ASCII));
    }

    /** The login screen the engine's request opens, resumed and bound to the browser. */
    private static ActivityController<LoginProcessingActivity> open(ShadowActivity.IntentForResult request) {
        // The request must carry the login's own code; receiveResult later matches the result to
        // request.intent.
        assertEquals(OAuth2LoginImpl.LOGIN_REQUEST_CODE, request.requestCode);
        ActivityController<LoginProcessingActivity> login =
                Robolectric.buildActivity(LoginProcessingActivity.class, request.intent).setup();
        // This runs any work the screen posted to the main looper during setup, so its page launch
        // can be inspected afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** The browser follows the server's redirect; Android hands it back to the login screen. */
    private static void redirect(ActivityController<LoginProcessingActivity> login, String uri) {
        // Only create() is run: the receiver must finish at once and pass the redirect on as a
        // started activity.
        RedirectReceiverActivity receiver = Robolectric.buildActivity(RedirectReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).create().get();
        assertTrue(receiver.isFinishing());
        // Pausing, delivering the forwarded intent and resuming is how Android brings the existing
        // login screen back with the redirect.
        login.pause().newIntent(shadowOf(receiver).getNextStartedActivity()).resume();
    }

    @Test
    public void loginResultReachesTheEngine() throws Exception {
        App app = Start.launch();
        // This registers a Custom Tabs browser package, so the login screen has one to bind.
        CustomTabsBrowser.install(app.getApplication(), "com.android.chrome");
        // The value 31 is the handle that must come back as the engine call's first argument. The
        // false flag marks a sign-in rather than a logout.
        OAuth2LoginImpl.startLogin(31, "http://127.0.0.1/auth?client=app", false);
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        ActivityController<LoginProcessingActivity> login = open(request);

        Intent page = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        Uri url = page.getData();
        // The login appends its parameters to the given query, and clikey comes straight after the
        // caller's own ones.
        assertTrue(url.toString().startsWith("http://127.0.0.1/auth?client=app&clikey="));
        assertEquals("com.e1c.mobile", url.getQueryParameter("appid"));

        String vrs = Base64.getEncoder().encodeToString("ok 1".getBytes(StandardCharsets.UTF_8));
        // The key goes into the url as it is (Base64, '+' included): the server reads it raw.
        String clientKey = url.getEncodedQuery().replaceAll(".*&clikey=([^&]*).*", "$1");
        String res = serverAnswer(clientKey, "vrs=" + vrs + "&un=ivan&pn=secret&idt=token1");
        // The answer is URL-encoded because Base64 text can hold '+', '/' and '='.
        redirect(login, REDIRECT + "?res=" + URLEncoder.encode(res, "UTF-8"));
        ShadowActivity result = shadowOf(login.get());
        assertTrue(login.get().isFinishing());

        // Only when App receives the login result is the native callback made.
        shadowOf(app).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
        EngineLog.Call call = EngineLog.last("NativeOnLoginResult");
        assertEquals(31L, call.arg(0));
        assertEquals(Activity.RESULT_OK, call.arg(1));
        // The engine gets vrs decoded from Base64, and un, pn and idt as sent.
        assertEquals("ok 1", call.arg(2));
        assertEquals("ivan", call.arg(3));
        assertEquals("secret", call.arg(4));
        assertEquals("token1", call.arg(5));
    }

    @Test
    public void logoutCancelAndNoBrowser() {
        App app = Robolectric.buildActivity(App.class).get();
        // The bare, uncreated App is made the current activity, so startLogin's requests land on
        // it.
        App.sActivity = app;
        CustomTabsBrowser.install(app.getApplication(), "com.android.chrome");

        OAuth2LoginImpl.startLogin(32, "http://127.0.0.1/logout?client=app", true);
        ActivityController<LoginProcessingActivity> logout = open(shadowOf(app).getNextStartedActivityForResult());
        Uri url = shadowOf(logout.get()).getNextStartedActivity().getData();
        // A logout must not send a client key.
        assertNull("no key for a logout", url.getQueryParameter("clikey"));
        redirect(logout, REDIRECT);
        // A plain redirect with no query is enough to end a logout with RESULT_OK, and the handle
        // comes back under "native".
        assertEquals(Activity.RESULT_OK, shadowOf(logout.get()).getResultCode());
        assertEquals(32L, shadowOf(logout.get()).getResultIntent().getLongExtra("native", 0));

        OAuth2LoginImpl.startLogin(33, "http://127.0.0.1/auth?client=app", false);
        ActivityController<LoginProcessingActivity> cancel = open(shadowOf(app).getNextStartedActivityForResult());
        // A pause and resume with no redirect in between is read as the tab being closed, so the
        // result is RESULT_CANCELED.
        cancel.pause().resume(); // the user closed the Custom Tab
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel.get()).getResultCode());

        OAuth2LoginImpl.startLogin(35, "http://127.0.0.1/auth?client=app", false);
        ActivityController<LoginProcessingActivity> noAnswer = open(shadowOf(app).getNextStartedActivityForResult());
        redirect(noAnswer, REDIRECT);
        // A login redirect without res still finishes the screen.
        assertTrue("a redirect with no answer ends the login", noAnswer.get().isFinishing());

        // With the Custom Tabs service action made unbindable, no browser can be bound, and the
        // screen returns result code 2.
        shadowOf(app.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        OAuth2LoginImpl.startLogin(34, "http://127.0.0.1/auth?client=app", false);
        ActivityController<LoginProcessingActivity> noBrowser = open(shadowOf(app).getNextStartedActivityForResult());
        assertEquals("login could not run", 2, shadowOf(noBrowser.get()).getResultCode());
    }
}
