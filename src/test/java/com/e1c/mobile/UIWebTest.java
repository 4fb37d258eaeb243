package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import engine.EngineLog;
import engine.ShadowApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UIWebTest {
    @Test
    public void webViewLoadsRunsScriptsAndReportsNavigationToTheEngine() throws Exception {
        Start.launch();
        UIWeb web = (UIWeb) UIWeb.create(201);
        ShadowApp.content.doSyncChildren(new IView[] {web});
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();

        web.loadUrl("http://127.0.0.1/start");
        assertEquals("http://127.0.0.1/start", shadow.getLastLoadedUrl());
        assertTrue("a link is the engine's to follow", client.shouldOverrideUrlLoading(web, "http://127.0.0.1/next"));
        assertEquals("http://127.0.0.1/next", EngineLog.last("NativeOnLoadStarting").arg(1));
        client.onPageCommitVisible(web, "http://127.0.0.1/start");
        assertEquals("http://127.0.0.1/start", EngineLog.last("NativeOnLoadComplete").arg(1));

        web.loadHTMLString("<p>hi</p>");
        assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
        File page = File.createTempFile("page", ".html");
        Files.write(page.toPath(), "<b>file</b>".getBytes("UTF-8"));
        assertTrue(web.loadFile(page.getPath(), "html"));
        assertEquals("<b>file</b>", shadow.getLastLoadDataWithBaseURL().data);
        assertFalse(web.loadFile(page.getPath() + ".missing", "html"));

        web.runJSScript("1+1", true);
        assertEquals("1+1", shadow.getLastEvaluatedJavascript());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals("2", EngineLog.last("NativeOnJSResult").arg(1));
    }

    @Test
    public void offlineLoadShowsTheErrorPageOnce() throws Exception {
        Start.launch();
        UIWeb web = (UIWeb) UIWeb.create(202);
        WebViewClient client = shadowOf(web).getWebViewClient();
        web.loadUrl("http://127.0.0.1/offline");
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://127.0.0.1/offline");
        String page = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(page.startsWith("document.open();document.write("));
        assertTrue(page.contains("IDS_WEBVIEW_CONNECTION_ERROR"));
        assertTrue(page.contains("http:\\\\u002f") || page.contains("127.0.0.1/offline"));
        web.runJSScript("marker", false);
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://127.0.0.1/offline");
        assertEquals("shown once", "marker", shadowOf(web).getLastEvaluatedJavascript());
    }
}
