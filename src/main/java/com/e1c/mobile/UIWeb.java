/*
 * Wraps an Android WebView as a view driven from native code through an opaque handle: native code
 * creates it with create, pushes state through doSync and the load methods, and receives events
 * through the static native callbacks. Each load method sets loadingPage and clears errorShown.
 * The WebViewClient then hands link navigations to native code instead of following them, reports
 * completion, and replaces host, connection and timeout failures with a generated retry page.
 * Layout keeps a size plus a center position applied as a translation, and draw clips to plain or
 * rounded bounds and strokes a border. Touch handling tracks one pointer to detect the start of a
 * scroll, forwards pointer events in screen coordinates to native code, and sends native code a
 * single cancel when a scroll begins.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import com.e1c.mobile.anim.AnimationSet;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

@SuppressLint("ViewConstructor")
class UIWeb extends WebView implements IView {
    /**
     * One shared instance, because setLayoutParams compares by identity against it; a fresh object
     * on each call would make every call reset the params.
     */
    public static final ViewGroup.LayoutParams MATCH_PARENT_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Passed as the first argument of every native callback; detachNative sets it to zero, after
     * which touch and focus events are no longer forwarded.
     */
    public long nativeHandle;
    /**
     * Scaled system touch slop in pixels; onPointerMove needs a move larger than this before it
     * marks the gesture as scrolling.
     */
    public int touchSlop;

    @Keep
    public static IView create(long nativeHandle) {
        return new UIWeb(nativeHandle);
    }

    @Override
    public long getNativeView() {
        return nativeHandle;
    }

    @Keep
    public String getUserAgent() {
        return this.getSettings().getUserAgentString();
    }

    // WebView -------------------------------------------

    @Keep
    public boolean resetFocus() {
        // Acts only when the input method is active for this view: it hides the keyboard, then
        // clears focus through App if this view still holds it; returns true only in that last
        // case.
        final InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(this)) {
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

            if (this.hasFocus()) {
                App.clearFocusForView(this);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The WebView handles the key first and its result is returned unchanged; releasing Back
        // additionally hides the keyboard and drops focus.
        final boolean result = super.onKeyPreIme(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            resetFocus();
        }
        return result;
    }


    @Keep
    public static String getMimeTypeFromExtension(String extension) {
        // Falls back to text/html when the map has no entry or an empty one; for example "png"
        // gives "image/png", and an extension the map does not know gives "text/html".
        String res = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (res == null || res.length() == 0) {
            res = "text/html";
        }
        return res;
    }

    @Keep
    public void setUserAgent(String userAgent) {
        Utils.logDebug(this + ".setUserAgent( " + userAgent + " )");
        this.getSettings().setUserAgentString(userAgent);
    }

    @Keep
    public void setSupportZoom(boolean supportZoom) {
        this.getSettings().setSupportZoom(supportZoom);
    }

    @Keep
    public void setBarMode(boolean isBarMode) {
    }

    @Keep
    public void setStorageEnabled(boolean enabled) {
        Utils.logDebug(this + ".setStorageEnabled( " + enabled + " )");
        // The app cache setter is looked up by reflection, so the call still compiles and runs
        // where WebSettings no longer declares it; any exception from the lookup or the invoke is
        // swallowed.
        this.getSettings().setDomStorageEnabled(enabled);
        try {
            WebSettings.class.getMethod("setAppCacheEnabled", new Class[] {
                    boolean.class
            }).invoke(this.getSettings(), new Object[] {
                    Boolean.TRUE
            });
        } catch (final Throwable ex) {
        }
    }

    public final void setupSettings() {
        // JavaScript must be on because runJSScript and the generated error page both depend on
        // it; pinch zoom uses the built-in handling with the on-screen buttons hidden, and the
        // wide viewport lets pages set their width through viewport meta tags.
        final WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
    }

    // Nothing to set up
    public final void setupOptional() {}

    /**
     * Callbacks into native code; each takes the handle so the native side can find the
     * counterpart of this view.
     */
    private static native void NativeOnLoadStarting(long handle, String url);

    private static native void NativeOnLoadComplete(long handle, String url);

    private static native void NativeOnFocusChanged(long handle, boolean hasFocus);

    private static native void NativeOnJSResult(long handle, String result);

    public final void setupClients() {
        this.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                // Returning true cancels the navigation, so the WebView never follows links or
                // redirects on its own; the URL is only reported to native code, and errorShown is
                // cleared so a later failure can show the error page again.
                errorShown = false;
                notifyLoadStarting(nativeHandle, url);
                return true; // Abort loading
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Clearing the flag here lets the next connection failure replace the page again.
                errorShown = false;
            }

            @Override
            public void onPageCommitVisible (WebView view, String url) {
                // Completion is reported when the new content first becomes visible; this callback
                // exists from API 23, and the chrome client below covers older versions.
                onLoadComplete(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                // Older callback form; the superclass handler runs only when handleLoadError did
                // not take the error.
                if (handleLoadError(view, errorCode, failingUrl)) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
                // Request-based form from API 23; it passes the same code and URL to the shared
                // handler.
                if (handleLoadError(view, error.getErrorCode(), request.getUrl().toString())) {
                    super.onReceivedError(view, request, error);
                }
            }

            // Returns false when it takes the error and true to let the caller run the default
            // handling. It only takes host lookup, connect and timeout errors while loadingPage is
            // set: the first one builds and writes the error page, and later ones return false
            // without rewriting. For example, ERROR_TIMEOUT during a load with errorShown false
            // writes the page, while ERROR_FILE_NOT_FOUND returns true.
            public final boolean handleLoadError(WebView view, int errorCode, String failingUrl) {
                if(loadingPage && (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT)) {
                    if (errorShown){
                        return false;
                    }

                    // Localized texts are fetched from native resources by string id.
                    final String reload = Utils.NativeLoadString("IDS_WEBVIEW_BTN_RETRY");
                    final String error = Utils.NativeLoadString("IDS_WEBVIEW_CONNECTION_ERROR");
                    final String buttonMore = Utils.NativeLoadString("IDS_WEBVIEW_ERROR_DETAILS");
                    final String urlLabel = Utils.NativeLoadString("IDS_WEBVIEW_FAILED_URL");
                    // String.valueOf turns a null URL into the text "null", so the escaping and
                    // encoding below never see null.
                    final String failingUrlText = String.valueOf(failingUrl);

                    // The failing URL is inserted twice with different escaping: once inside the
                    // script's double-quoted string through escapeJsString, and once as visible
                    // text through htmlEncode. The details link shows the URL block and hides
                    // itself, and the retry button disables itself and navigates to the URL once
                    // the document is complete.
                    String html = "<html><head><meta content=\"width=device-width, minimum-scale=1.0\" name=\"viewport\" /><style>.btn-link {background:none!important;border:none;padding:0!important;color:#069;text-decoration:underline;} .btn-primary {background-color: #fce851;border-color: #fce851;color: black;} .btn-primary:active {color: #fff;background-color: #007bff;border-color: #007bff;} .btn {display: inline-block;font-weight: 400;text-align: center;white-space: nowrap;vertical-align: middle;user-select: none;border: 1px solid transparent;padding: .375rem .75rem;font-size: 1rem;line-height: 1.5;border-radius: .25rem;transition: color .15s ease-in-out,background-color .15s ease-in-out,border-color .15s ease-in-out,box-shadow .15s ease-in-out;text-decoration: none !important;}</style><script language=\"javascript\">function toggle_visibility() {var failed_url=document.getElementById(\"failed_url\");failed_url.style.display=\"block\";var details=document.getElementById(\"details\");details.style.display=\"none\";} function reload_page() {if (document.readyState == \"complete\") {var reload_btn=document.getElementById(\"reload_btn\");reload_btn.disabled=true;window.location.href=\"" +
                            escapeJsString(failingUrlText) +
                            "\";}}</script></head><body><div align=\"center\" style=\"color:black;overflow-wrap:break-word;font-size:1rem;font-family: -apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto,\"Helvetica Neue\",Arial,sans-serif,\"Apple Color Emoji\",\"Segoe UI Emoji\",\"Segoe UI Symbol\";\"><br>" +
                            error +
                            "<br><br><input type=\"button\" class=\"btn-link\" style=\"display:block\" id=\"details\" onclick=\"toggle_visibility()\" value=\"" +
                            buttonMore + "\" /><div id=\"failed_url\" style=\"display:none\">" +
                            urlLabel + " <br><b>" + TextUtils.htmlEncode(failingUrlText) + "</b></div><br><br><input id=\"reload_btn\" type=\"button\" class=\"btn btn-primary\" onclick=\"reload_page()\" value=\"" +
                            reload + "\"/></div></body></html>";
                    // Set before the page is written, so later errors for the same load return
                    // early until a new load or onPageFinished clears it.
                    errorShown = true;
                    // Escape the page for the single-quoted JavaScript string literal
                    final String escapedHtml = html.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");
                    // The current document is replaced through JavaScript instead of loading a new
                    // URL, and no result callback is requested.
                    runJSScript("document.open();document.write('" + escapedHtml + "');document.close();", false);
                    return false;
                }
                return true;
            }
        });

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Before API 23, onPageCommitVisible is not called, so completion is reported when
                // progress reaches 100, unless the error page is what has just loaded.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !errorShown && newProgress == 100) {
                    onLoadComplete(view.getUrl());
                }
            }
        });
    }

    private static String escapeJsString(String s) {
        final StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c == '\u2028' || c == '\u2029') {
                // Locale.ROOT keeps the output independent of the device locale.
                sb.append(String.format(java.util.Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void notifyLoadStarting(long nativeHandle, String url) {
        NativeOnLoadStarting(nativeHandle, url);
    }

    /**
     * Set by every load method and cleared in onLoadComplete; connection errors replace the page
     * only while it is set.
     */
    public boolean loadingPage;
    /**
     * True while the generated error page is current; it stops a second rewrite and the pre-API-23
     * completion report.
     */
    public boolean errorShown;
    /**
     * Clearing loadingPage means connection errors reported after completion no longer replace the
     * content.
     */
    public void onLoadComplete(String url) {
        loadingPage = false;
        NativeOnLoadComplete(nativeHandle, url);
    }

    /**
     * Read buffer of 10000 chars shared by every instance; loadFile fills it in chunks.
     */
    public static char[] readBuffer = new char[10000];

    public UIWeb(long nativeHandle) {
        // The activity held by App is the context; the steps after it run in order: style,
        // settings, initial scale, optional setup, then clients.
        super(App.sActivity);

        // Read once here because onPointerMove compares movement against it on every move.
        this.touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
        this.nativeHandle = nativeHandle;

        this.applyDefaultStyle();
        this.setupSettings();
        // An initial scale of 0 leaves the choice of scale to the WebView's default behavior.
        this.setInitialScale(0);
        this.setupOptional();
        this.setupClients();
    }

    /**
     * The background has to be a GradientDrawable, because setCornerRadius and setBackgroundColor
     * cast getBackground to that type.
     */
    public final void applyDefaultStyle() {
        this.setPadding(0, 0, 0, 0);
        final GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(Color.TRANSPARENT);
        this.setBackgroundDrawable(background);

        this.setEnabled(true);
        this.setClipChildren(false);
        this.setClipToPadding(false);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setVisibility(View.VISIBLE);
        // Scrollbars start disabled; the load methods below enable them again after loading.
        this.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    @Override
    @Keep
    public void loadUrl(String url) {
        Utils.logDebug(this + ".loadUrl( " + url + " )");
        // The flags are set before the load starts, so errors raised by this load see loadingPage
        // set and a cleared errorShown.
        loadingPage = true;
        errorShown = false;
        super.loadUrl(url);
    }

    @Keep
    public void loadHTMLString(String html) {
        // Loads markup with no base URL and no encoding given; scrollbars are disabled during the
        // call and enabled once it returns.
        loadingPage = true;
        errorShown = false;
        super.setVerticalScrollBarEnabled(false);
        super.setHorizontalScrollBarEnabled(false);
        super.loadDataWithBaseURL(null, html, "text/html", null, null);
        super.setVerticalScrollBarEnabled(true);
        super.setHorizontalScrollBarEnabled(true);
    }

    @Keep
    public void loadData(String data, String extension) {
        loadingPage = true;
        errorShown = false;
        super.setVerticalScrollBarEnabled(false);
        super.setHorizontalScrollBarEnabled(false);
        // The MIME type comes from the extension, so unknown extensions are shown as HTML, and the
        // data is declared as UTF-8.
        super.loadDataWithBaseURL(null, data, getMimeTypeFromExtension(extension), "utf-8", null);
        super.setVerticalScrollBarEnabled(true);
        super.setHorizontalScrollBarEnabled(true);
    }

    @Keep
    public boolean loadFile(String path, String extension) {
        Reader fileReader = null;
        try {
            fileReader = new FileReader(path);
            int length;
            StringBuilder html = new StringBuilder();
            // read returns -1 at the end of the file; only the first length chars are appended,
            // since the rest of the buffer still holds older data.
            while ((length = fileReader.read(readBuffer)) != -1) {
                html.append(readBuffer, 0, length);
            }
            fileReader.close();

            loadData(html.toString(), extension);
            return true;
        } catch (Exception e) {
        }
        // Reached only after an exception, when the reader may still be open; a failure on this
        // close is ignored.
        if (fileReader != null) {
            try {
                fileReader.close();
            } catch (IOException e) {
            }
        }
        return false;
    }

    @Keep
    public void runJSScript(String script, boolean evaluate) {
        android.webkit.ValueCallback<String> callback;
        try {
            if (!evaluate) {
                callback = null;
            } else {
                callback = new android.webkit.ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        NativeOnJSResult(nativeHandle, value);
                    }
                };
            }
            this.evaluateJavascript(script, callback);
        } catch (Throwable t) {
            t.printStackTrace();
            NativeOnJSResult(nativeHandle, "false");
        }
    }

    // IView -------------------------------------------

    @Override
    public void setVisible(boolean visible) {
        // INVISIBLE rather than GONE, so the view keeps its place in layout.
        this.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void traceViews(int level) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; ++i) {
            sb.append('|');
        }
        sb.append(level).append(": ").append(this);
        Utils.logDebug(sb.toString());
    }

    /**
     * The animation saved at detach and reapplied on the next attach.
     */
    public Animation pendingAnimation;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pendingAnimation != null) {
            this.setAnimation(pendingAnimation);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // A running animation is cancelled on detach and kept for reattachment; detaching with no
        // animation stores null, which drops any older saved one.
        final Animation animation = this.getAnimation();
        pendingAnimation = animation;
        if (animation != null) {
            animation.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void removeFromParent() {
        // The parent is cast to ViewGroup before the view removes itself.
        final ViewParent parent = this.getParent();
        if (parent != null) {
            ((ViewGroup)parent).removeView(this);
        }
    }

    @Override
    public void detachNative() {
        // The handle is zeroed before removal, so a focus change caused by the removal is not
        // reported to native code.
        nativeHandle = 0;
        this.removeFromParent();
    }

    /**
     * Set only through doSync; touch dispatch and isEnabledRecursive both return false while it is
     * false.
     */
    public boolean nativeEnabled;

    @Override
    public boolean isEnabledRecursive() {
        // False when native-disabled, not visible, or with alpha below 0.1; otherwise the answer
        // comes from an IView parent, and any other parent, or none, gives false.
        if (!nativeEnabled || this.getVisibility() != View.VISIBLE || this.getAlpha() < 0.1f) {
            return false;
        }
        final ViewParent parent = this.getParent();
        if (parent instanceof IView) {
            return ((IView)parent).isEnabledRecursive();
        }

        return false;
    }

    /**
     * Used by draw for the clip and border shape, and applied to the background drawable.
     */
    public float cornerRadius;
    /**
     * Static, so after one canvas rejects clipPath, every instance stops taking corner radii.
     */
    public static boolean clipPathSupported = true;

    public void setCornerRadius(float cornerRadius) {
        // Ignored when unchanged or once clipPath has failed; the draw fallback calls this with 0
        // before clearing the flag, so the background corners are reset.
        if (clipPathSupported && this.cornerRadius != cornerRadius) {
            this.cornerRadius = cornerRadius;
            ((GradientDrawable)this.getBackground()).setCornerRadius(cornerRadius);
        }
    }

    /**
     * Cached so getBackgroundColor can answer without reading the drawable.
     */
    public int backgroundColor;

    /**
     * The assignment inside the call stores and applies the color in one step, on the same
     * drawable, so the corner radius is kept.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        ((GradientDrawable)this.getBackground()).setColor(this.backgroundColor = backgroundColor);
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The given params are ignored; the view always fills its parent
        if (this.getLayoutParams() != MATCH_PARENT_PARAMS) {
            // Because the check is by identity, only the first call changes the params and
            // requests a layout.
            super.setLayoutParams(MATCH_PARENT_PARAMS);
        }
    }

    /**
     * Left and top are the content scroll offset, and width and height the view size; positionX
     * and positionY are the center of the view in its parent.
     */
    public float boundsLeft;
    public float boundsTop;
    public float boundsWidth;
    public float boundsHeight;
    public float positionX;
    public float positionY;

    @Override
    public void applyLayout() {
        // The view is laid out at the origin with the rounded size and then translated so that its
        // center lands on the position; for example, size 200 by 100 at position (300, 150) gives
        // a translation of (200, 100).
        this.layout(
            0,
            0,
            Math.round(boundsWidth),
            Math.round(boundsHeight)
        );
        this.setTranslationX(positionX - boundsWidth / 2.0f);
        this.setTranslationY(positionY - boundsHeight / 2.0f);
    }

    @Override
    public void setBounds(float left, float top, float width, float height) {
        // Only a size change requests layout; left and top become the scroll offset on every call,
        // rounded, so 10.6 scrolls to 11.
        if (boundsWidth != width || boundsHeight != height) {
            boundsWidth = width;
            boundsHeight = height;
            this.setLayoutParams(MATCH_PARENT_PARAMS);
            this.requestLayout();
        }
        this.boundsLeft = left;
        this.boundsTop = top;
        this.scrollTo(Math.round(left), Math.round(top));
    }

    @Override
    public void setPosition(float x, float y) {
        // Only a change requests layout; applyLayout turns the position into a translation.
        if (positionX != x || positionY != y) {
            positionX = x;
            positionY = y;
            this.setLayoutParams(MATCH_PARENT_PARAMS);
            this.requestLayout();
        }
    }

    /**
     * Right and bottom receive width and height, not edge coordinates.
     */
    @Override
    public void getBounds(RectF outBounds) {
        outBounds.left = boundsLeft;
        outBounds.top = boundsTop;
        outBounds.right = boundsWidth;
        outBounds.bottom = boundsHeight;
    }

    @Override
    public void getPosition(PointF outPosition) {
        outPosition.x = positionX;
        outPosition.y = positionY;
    }

    @Override
    // The pivot is reported as the position
    public void getPivot(PointF outPosition) {
        outPosition.x = positionX;
        outPosition.y = positionY;
    }

    @Override
    public void setBorderColor(int borderColor) {
        // The Paint is created on the first color change and shared by all instances; draw sets
        // width and color on it before each stroke.
        if (this.borderColor != borderColor) {
            if (borderPaint == null) {
                borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint.setStyle(Paint.Style.STROKE);
            }
            this.borderColor = borderColor;
            this.invalidate();
        }
    }

    @Override
    public int getBorderColor() {
        return borderColor;
    }

    public int borderWidth;
    public int borderColor;
    /**
     * Shared by all instances and set up again on each draw.
     */
    public static Paint borderPaint = null;
    public static RectF borderRect = new RectF();

    @Override
    public void draw(Canvas canvas) {
        // With clipToBounds, the canvas is clipped to the view inset by half the border width; it
        // is saved only when a border will be drawn, so the clip can be lifted before stroking.
        // For example, width 100 with border 4 clips to 2..98, and the stroke centered on that
        // edge later covers 0..4 and 96..100.
        int restoreCount = 0;
        if (clipToBounds) {
            // The canvas is in scrolled content coordinates, so the clip is shifted by the scroll
            // offset.
            final int sx = this.getScrollX();
            final int sy = this.getScrollY();
            final float offset = borderWidth / 2.0f;
            if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
                restoreCount = canvas.save();
            }
            if (cornerRadius > 0) {
                try {
                    canvas.clipPath(
                            Utils.roundedRectPath(
                                    sx + offset,
                                    sy + offset,
                                    sx + this.getWidth() - offset,
                                    sy + this.getHeight() - offset,
                                    cornerRadius));
                } catch(UnsupportedOperationException ex) {
                    // clipPath is unsupported on this canvas; fall back to a rectangular clip
                    this.setCornerRadius(0);
                    // Set after setCornerRadius(0), because that method ignores calls once the
                    // flag is false.
                    clipPathSupported = false;
                    canvas.clipRect(
                            sx + offset,
                            sy + offset,
                            sx + this.getWidth() - offset,
                            sy + this.getHeight() - offset
                    );
                }
            } else {
                canvas.clipRect(
                        sx + offset,
                        sy + offset,
                        sx + this.getWidth() - offset,
                        sy + this.getHeight() - offset
                );
            }
        }

        // The WebView draws inside whatever clip was set above.
        super.draw(canvas);

        // Restoring first lets the stroke, which straddles the clip edge, be drawn in full.
        if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
            if (clipToBounds) {
                canvas.restoreToCount(restoreCount);
            }

            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);

            final int sx = this.getScrollX();
            final int sy = this.getScrollY();
            final float offset = borderWidth / 2.0f;
            borderRect.set(
                sx + offset,
                sy + offset,
                sx + this.getWidth() - offset,
                sy + this.getHeight() - offset
            );
            // The border uses the same corner radius as the clip, so its shape matches the clipped
            // content.
            if (cornerRadius > 0) {
                canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
            } else {
                canvas.drawRect(borderRect, borderPaint);
            }
        }
    }

    /**
     * Reference point for the slop test; onPointerMove moves it to the current point when movement
     * runs against an edge the content has already reached.
     */
    public float touchDownX;
    public float touchDownY;
    public long touchDownTime;
    /**
     * -1 means no pointer is tracked, and onPointerMove then skips scroll detection.
     */
    public int activePointerId = -1;
    public boolean scrolling;
    public boolean scrollDetectionEnabled = true;
    /**
     * Static buffers of 10 entries reused for every native touch callback; onTouchEvent fills one
     * entry per pointer.
     */
    public static int[] pointerIds = new int[10];
    public static float[] pointerXs = new float[10];
    public static float[] pointerYs = new float[10];
    /**
     * Set by onTouchEvent, so dispatchTouchEvent can tell whether the superclass dispatch reached
     * it.
     */
    public boolean touchHandled;
    public boolean clipToBounds = true;
    /**
     * Set when the view has moved on screen during a gesture; onTouchEvent then returns false
     * until the next down event.
     */
    public boolean touchCancelled;
    /**
     * Screen position captured at down, compared later to detect that the view moved.
     */
    public int[] screenLocation = new int[2];

    public void resetTouchState() {
        scrolling = false;
        activePointerId = -1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Events are refused while native-disabled or not visible.
        if (!nativeEnabled || this.getVisibility() != View.VISIBLE) {
            return false;
        }
        // A copy is taken before the superclass dispatch, so a replay uses the event as it
        // arrived.
        final MotionEvent save = MotionEvent.obtain(event);
        final int action = event.getActionMasked();
        touchHandled = false;
        boolean result = super.dispatchTouchEvent(event);
        // When a scroll is under way and the dispatch did not reach onTouchEvent, moves and ups
        // are replayed into it so the touch state still advances and the scroll can end.
        if (!touchHandled && scrolling && scrollDetectionEnabled) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
                result = onTouchEvent(save);
            }
        }
        save.recycle();
        return result;
    }

    /**
     * When the tracked pointer lifts, tracking moves to index 1 if the lifted one was index 0,
     * otherwise to index 0, and that pointer's position becomes the reference; for example, ids 5
     * (tracked) and 7 with 5 lifting leaves id 7 tracked at its current point.
     */
    public void onPointerUp(MotionEvent event) {
        // The index of the leaving pointer is taken from the action's pointer-index bits.
        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT; 
        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            final int newIndex = pointerIndex == 0 ? 1 : 0;
            touchDownX = event.getX(newIndex);
            touchDownY = event.getY(newIndex);
            activePointerId = event.getPointerId(newIndex);
        }
    }
    
    /**
     * Set when a scroll starts; onTouchEvent then sends native code one ACTION_CANCEL and clears
     * it.
     */
    public boolean cancelPending;

    /**
     * Decides at most once per gesture whether a scroll has started. On each axis with content to
     * scroll, movement toward content that can still scroll and beyond the slop marks scrolling,
     * while movement toward an edge already reached resets the reference. For example, with slop
     * 16 and offset 0, dragging down 20 only resets touchDownY, but dragging up 20 with room below
     * starts a scroll.
     */
    public void onPointerMove(MotionEvent event) {
        if (!scrollDetectionEnabled) {
            return;
        }
    	if (activePointerId != -1 && !scrolling) {
            final int pointerIndex = event.findPointerIndex(activePointerId);
            final float x = event.getX(pointerIndex);
            final float y = event.getY(pointerIndex);
            
            // Range is how far the content can scroll; zero or less means the axis cannot scroll.
            final int horizontalRange = this.computeHorizontalScrollRange() 
                - this.computeHorizontalScrollExtent();
            
            final int verticalRange;
            if ((verticalRange = this.computeVerticalScrollRange() 
                - this.computeVerticalScrollExtent()) > 0) {
                
                final int offset = this.computeVerticalScrollOffset();
                
                final int dy = (int)(y - touchDownY);
                if (dy != 0) {
                    // A positive dy pulls content back toward offset 0, so it needs offset above
                    // 0; a negative dy needs room before the end, with the last pixel counted as
                    // the end.
                    if (dy > 0 && offset > 0 || dy < 0 && offset < verticalRange - 1) {
                        if (Math.abs(dy) > touchSlop) {
                            cancelPending = true;
                            scrolling = true;
                        }
                    } else {
                        touchDownY = y;
                    }
                }
            }
            
            if (horizontalRange > 0) {
                
                final int offset = this.computeHorizontalScrollOffset();
                
                final int dx = (int)(x - touchDownX);
                if (dx != 0) {
                    if (dx > 0 && offset > 0 || dx < 0 && offset < horizontalRange - 1) {
                        if (Math.abs(dx) > touchSlop) {
                            cancelPending = true;
                            scrolling = true;
                        }
                    } else {
                        touchDownX = x;
                    }
                }
            }            
        }
        
	    final ViewParent parent;
	    // Once scrolling, parents are told not to intercept, so the rest of the gesture stays with
	    // this view; this also runs on moves after the scroll has started.
	    if (scrolling && (parent = this.getParent()) != null) {
	    	parent.requestDisallowInterceptTouchEvent(true);
	    }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	// Captured before onPointerMove can set scrolling, so only a scroll that began on an
    	// earlier event counts.
    	final boolean wasScrolling = scrolling;
    	final int actionMasked = event.getActionMasked();
    	if (actionMasked == MotionEvent.ACTION_MOVE && wasScrolling) {
			return super.onInterceptTouchEvent(event);
        }
    	switch (actionMasked) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = event.getX();
                touchDownY = event.getY();
                activePointerId = event.getPointerId(0);
                touchDownTime = event.getEventTime();
                scrolling = false;
                touchCancelled = false;
                this.getLocationOnScreen(screenLocation);
            }
            break;
    	    case MotionEvent.ACTION_CANCEL: {
    	        resetTouchState();
    	        break;
      	    }
            case MotionEvent.ACTION_POINTER_UP: {
            	onPointerUp(event);
            	break;
            }
            case MotionEvent.ACTION_MOVE:
    	    case MotionEvent.ACTION_UP: {
    		    onPointerMove(event);
    		    break;
    	    }
	    }
    	return super.onInterceptTouchEvent(event) || wasScrolling && actionMasked == MotionEvent.ACTION_UP;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Updates the touch state, forwards the event to native code, then passes it to the
        // WebView unless the view has moved on screen since the down event.
        final int numIds = event.getPointerCount();
        final int action = event.getActionMasked();
        final int actionIndex = event.getActionIndex();
        // Raw minus local coordinates gives the view's screen origin, and Y also drops the status
        // bar height; for example, raw y 500, local y 100 and a status bar of 60 give an offset of
        // 340, so a pointer at local y 120 is sent as 460.
        final float offsetX = event.getRawX()-event.getX();
        final float offsetY = event.getRawY()-event.getY()-Utils.getStatusBarHeight();
        touchHandled = true;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = event.getX();
                touchDownY = event.getY();
                activePointerId = event.getPointerId(0);
                touchDownTime = event.getEventTime();
                touchCancelled = false;
                this.getLocationOnScreen(screenLocation);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancel falls through to the up handling only while scrolling, since the break
                // is skipped in that case.
                if (!scrolling) {
                    break;
                }
            }
            case MotionEvent.ACTION_UP: {
                if (scrolling) {
                    resetTouchState();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                onPointerMove(event);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                onPointerUp(event);
                break;
            }
        }
        // Native code gets events while not scrolling, when scroll detection is off, or once as
        // ACTION_CANCEL at the moment a scroll starts; an up ending a scroll has already reset
        // scrolling above, so it is forwarded too.
        if (nativeHandle != 0 && (!scrolling || !scrollDetectionEnabled || cancelPending)) {
            for (int i = 0; i < numIds; ++i) {
                pointerIds[i] = event.getPointerId(i);
                pointerXs[i] = event.getX(i) + offsetX;
                pointerYs[i] = event.getY(i) + offsetY;
            }
            int eventAction = action;
            if (cancelPending) {
                eventAction = MotionEvent.ACTION_CANCEL;
                cancelPending = false;
            }
            // The id at the action index identifies the pointer whose state changed.
            UIView.NativeOnTouchEvent(
                    nativeHandle,
                    eventAction,
                    event.getEventTime(),
                    pointerIds[actionIndex],
                    numIds,
                    pointerIds,
                    pointerXs,
                    pointerYs,
                    true
            );
        }

        // Once the gesture has been cancelled because the view moved, the WebView receives nothing
        // more.
        if (touchCancelled) {
            return false;
        }

        int[] location = new int[2];
        // A changed screen position means the view moved under the finger, for example inside a
        // scrolling parent; the WebView then gets a synthetic cancel, and the gesture is marked
        // cancelled.
        this.getLocationOnScreen(location);
        try {
            if (screenLocation[0] == location[0] && screenLocation[1] == location[1]) {
                return super.onTouchEvent(event);
            } else {
                this.resetTouchState();
                touchCancelled = true;
                MotionEvent cancelEvent = MotionEvent.obtain(0, 0,
                        MotionEvent.ACTION_CANCEL, 0, 0, 0);
                super.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
                return false;
            }
        } catch (Throwable t) {
            //ignore this error
        }
        return false;
    }

    @Override
    public void doSyncChildren(IView[] viewsToSync) {}

    @Override
    public void doSync(
        boolean syncNativeEnabled, boolean nativeEnabled,
        boolean syncEnabled, boolean enabled,
        boolean syncBorderWidth, int borderColor, int borderWidth,
        boolean syncCornerRadius, float cornerRadius,
        boolean syncBackgroundColor, int backgroundColor,
        boolean syncBounds, float boundsLeft, float boundsTop, float boundsWidth, float boundsHeight,
        boolean syncPosition, float positionX, float positionY,
        boolean syncTransformRotation, float transformRotation,
        boolean syncTransformScale, float transformScaleX, float transformScaleY,
        boolean syncOpacity, float opacity,
        boolean syncFade, boolean fadeEnabled, float fadeLeft, float fadeTop, float fadeRight, float fadeBottom, boolean syncImage, Object image,
        int[] frameDurations, boolean syncTint, int tintColor, int cropLeft, int cropTop, int cropRight, int cropBottom, boolean syncCenterInset, int centerLeft, int centerTop, int centerRight, int centerBottom,
        boolean syncFlags, int newFlags,
        boolean syncClipToBounds, boolean clipToBounds,
        boolean syncShadow, float shadowRadius, int shadowColor,
        boolean syncClips,
        boolean clipsSubviews) {
        if (syncNativeEnabled) {
            this.nativeEnabled = nativeEnabled;
        }
        if (syncEnabled) {
            this.setEnabled(enabled);
        }
        if (syncClipToBounds) {
            this.clipToBounds = clipToBounds;
            this.invalidate();
        }
        if (syncBorderWidth) {
            // The width is stored before the color is applied, so a redraw triggered by the color
            // change already uses the new width.
            this.borderWidth = borderWidth;
            AnimationSet.applyBorderColor(this, borderColor);
        }
        if (syncCornerRadius) {
            this.setCornerRadius(cornerRadius);
        }
        if (syncBackgroundColor) {
            AnimationSet.applyBackgroundColor(this, backgroundColor);
        }
        if (syncBounds) {
            AnimationSet.applyBounds(this, boundsLeft, boundsTop, boundsWidth, boundsHeight);
        }
        if (syncPosition) {
            AnimationSet.applyPosition(this, positionX, positionY);
        }
        if (syncTransformRotation) {
            AnimationSet.applyRotation(this, transformRotation);
        }
        if (syncTransformScale) {
            AnimationSet.applyScale(this, transformScaleX, transformScaleY);
        }
        if (syncOpacity) {
            AnimationSet.applyAlpha(this, opacity);
        }
        final Animation animation = this.getAnimation();
        if (animation != null) {
            if (!animation.hasStarted()) {
                this.startAnimation(animation);
            } else if (((com.e1c.mobile.anim.AnimationSet)animation).isEmpty()) {
                this.clearAnimation();
            }
        }
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, android.graphics.Rect previouslyFocusedRect) {
        // The superclass runs first; the change is reported to native code only while a handle is
        // attached.
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if(nativeHandle!=0) {
            NativeOnFocusChanged(nativeHandle, gainFocus);
        }
    }
}
