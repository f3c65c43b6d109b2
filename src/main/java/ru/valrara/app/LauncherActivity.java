/*
 * Runs a single WebView for the site inside a view tree built in code: a status line above the
 * page, a splash overlay, a "no connection" screen and a thin progress strip on top. onCreate
 * builds the views, configures WebView settings and cookies, and registers a page message bridge
 * for the site origin when WebView supports it. It then picks the first address from restored
 * state, a trusted VIEW intent, the saved last address, or the site root, in that order. Load
 * errors first retry through a saved page copy, then fill the offline screen with buttons for
 * stored pages. applyTheme recolours every view and the system bars from one background colour
 * kept in backgroundColor.
 */
package ru.valrara.app;

import core.BridgeState;

import app.insets.InsetsHelper;

import app.bridge.ActionClickListener;
import app.bridge.ActionRunnable;
import app.bridge.BackInvokeListener;
import app.bridge.CallContext;
import app.bridge.ChromeClient;
import app.bridge.ClickListener;
import app.bridge.ColorCallback;
import app.bridge.InsetsListener;
import app.bridge.NetworkAvailableCallback;
import app.bridge.OutboxQueue;
import app.bridge.PageCache;
import app.bridge.PageMessageListener;
import app.bridge.WebClient;
import app.bridge.WebDownloader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewFeature;
import androidx.webkit.internal.WebMessageListenerAdapter;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewProviderAdapter;
import androidx.webkit.internal.WebViewProviderCache;
import androidx.webkit.internal.WebViewProviderFactory;

import app.activity.ActivityHost;
import app.window.BackCallbackRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LauncherActivity extends ActivityHost {
    public static final String[] vkHosts = {
        "id.vk.com", "id.vk.ru", "oauth.vk.com", "oauth.vk.ru",
        "login.vk.com", "login.vk.ru"
    };
    public static final String[] partnerDomains = {"vk.com", "vk.ru", "ok.ru", "mail.ru"};
    /**
     * Matches CSS rgb()/rgba() strings, capturing three integer channels and an optional decimal
     * alpha; "rgba(12, 34, 56, 0.5)" yields groups 12, 34, 56 and 0.5, while "rgb(1,2,3)" leaves
     * group 4 null.
     */
    public static final Pattern colorPattern =
        Pattern.compile("rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+)(?:,\\s*([\\d.]+))?\\)");
    /**
     * Runs of URL-safe base64 characters 32 to 128 long; the next pattern is the same alphabet
     * with a 43-character minimum.
     */
    public static final Pattern shortTokenPattern = Pattern.compile("[A-Za-z0-9_-]{32,128}");
    public static final Pattern longTokenPattern = Pattern.compile("[A-Za-z0-9_-]{43,128}");

    public WebView webView;
    /**
     * Set by showErrorScreen to the address that failed and cleared when back navigation leaves
     * the error screen; retryLoad reloads it and fetchPageBackground does nothing while it is
     * non-null.
     */
    public String lastUrl;
    public PageCache backupStore;
    public OutboxQueue uploadQueue;
    /**
     * When false, updateStatusText hides the status line instead of filling it.
     */
    public volatile boolean statusHintEnabled;
    public SharedPreferences prefs;

    public FrameLayout rootLayout;
    public View progressBar;
    public FrameLayout splashLayer;
    public ScrollView contentScroll;  // наш экран "нет связи"
    public boolean pagesShown;        // показан экран "нет связи"
    /**
     * Set together with awaitingAuthReturn whenever the launch or new-intent URL carries a "code"
     * query parameter.
     */
    public boolean hasAuthCode;       // ссылка пришла с кодом авторизации
    public TextView titleView;
    public TextView messageView;
    public Button retryButton;
    public Button offlineButton;
    public TextView statusText;
    public TextView savedPagesLabel;
    public LinearLayout savedPagesList;
    public LinearLayout webContainer;
    public WebDownloader downloader;

    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * One-shot holder for the pending file-chooser callback; onActivityResult clears it before
     * delivering so a result is handed over at most once.
     */
    public ValueCallback fileCallback;
    public Uri photoUri;
    /**
     * Camera output target; onActivityResult falls back to photoUri when the chooser returns no
     * URIs but this file is non-empty.
     */
    public File photoFile;
    public boolean pendingLoad;
    public boolean awaitingAuthReturn;
    /**
     * Once true, showErrorScreen skips the saved-copy attempt and goes straight to building the
     * offline screen.
     */
    public volatile boolean cachedPageShown;
    public BridgeState messageBridge;
    public BackInvokeListener backCallback;
    /**
     * Current theme colour; read from the "fon" preference at start and overwritten by every
     * applyTheme call.
     */
    public int backgroundColor;
    public NetworkAvailableCallback networkCallback;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept as two separate instances so dispatchTouchEvent can cancel and reschedule each one
     * independently with its own delay.
     */
    public final ActionRunnable fastIdleTask = new ActionRunnable(this, 2);
    public final ActionRunnable slowIdleTask = new ActionRunnable(this, 2);
	/**
	 * One background thread for queued work; shut down in onDestroy.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	
    public long lastPauseTime;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "okno" preferences hold the theme colour under "fon" and the last visited address
        // under "adres".
        prefs = getSharedPreferences("okno", MODE_PRIVATE);
        backgroundColor = prefs.getInt("fon", getColor(R.color.launch_background));
        // Remote inspection of page content is switched on for debuggable builds only.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        messageBridge = new BridgeState(this);
        // Saved page copies and the outgoing queue each live in their own subdirectory of the
        // app's private files directory.
        backupStore = new PageCache(new File(getFilesDir(), "kopii"));
        uploadQueue = new OutboxQueue(new File(getFilesDir(), "ochered"));

        // Children of rootLayout are stacked in the order they are added, so the web column is at
        // the bottom, then the splash, then the offline screen, with the progress strip drawn over
        // everything.
        rootLayout = new FrameLayout(this);
        webView = new WebView(this);

        webContainer = new LinearLayout(this);
        webContainer.setOrientation(LinearLayout.VERTICAL);

        // Sits above the WebView in the vertical column and stays GONE until updateStatusText
        // shows it.
        statusText = new TextView(this);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        statusText.setLineSpacing(0f, 1.15f);
        statusText.setPadding(dp(16), dp(10), dp(16), dp(10));
        statusText.setVisibility(View.GONE);
        webContainer.addView(statusText, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        // Height 0 with weight 1 makes the WebView take all height left after the status line.
        webContainer.addView(webView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        rootLayout.addView(webContainer, new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        splashLayer = new FrameLayout(this);
        ImageView logoView = new ImageView(this);
        logoView.setImageResource(R.drawable.logo);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(dp(160), dp(160), Gravity.CENTER);
        splashLayer.addView(logoView, logoParams);
        rootLayout.addView(splashLayer, new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout errorLayout = new LinearLayout(this);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setPadding(dp(24), dp(24), dp(24), dp(24));
        // A clickable root consumes touches, so taps on the offline screen do not fall through to
        // the WebView underneath.
        errorLayout.setClickable(true);

        TextView emojiView = createLabel("\uD83C\uDF19", 56);
        titleView = createLabel("", 22);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        messageView = createLabel("", 17);
        retryButton = new Button(this);
        retryButton.setAllCaps(false);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        retryButton.setMinHeight(dp(48));
        retryButton.setPadding(dp(28), dp(12), dp(28), dp(12));
        retryButton.setOnClickListener(new ActionClickListener(0, this));

        LinearLayout.LayoutParams emojiLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        emojiLayout.bottomMargin = dp(16);
        errorLayout.addView(emojiView, emojiLayout);

        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayout.bottomMargin = dp(12);
        errorLayout.addView(titleView, titleLayout);

        // The text column is capped at 420dp but kept 48dp narrower than the screen to match the
        // 24dp side padding; at density 2 on a 720px-wide screen, min(840, 720 - 96) gives 624px.
        int panelWidth = Math.min(dp(420),
            getResources().getDisplayMetrics().widthPixels - dp(48));
        LinearLayout.LayoutParams messageLayout = new LinearLayout.LayoutParams(
            panelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageLayout.bottomMargin = dp(24);
        errorLayout.addView(messageView, messageLayout);

        errorLayout.addView(retryButton, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        offlineButton = new Button(this);
        offlineButton.setAllCaps(false);
        offlineButton.setText("Мне сейчас плохо");
        offlineButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        offlineButton.setMinHeight(dp(48));
        offlineButton.setPadding(dp(22), dp(12), dp(22), dp(12));
        offlineButton.setOnClickListener(new ActionClickListener(1, this));
        LinearLayout.LayoutParams offlineLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        offlineLayout.topMargin = dp(14);
        errorLayout.addView(offlineButton, offlineLayout);

        savedPagesLabel = createLabel("Есть и без сети", 15);
        savedPagesLabel.setTypeface(Typeface.DEFAULT_BOLD);
        savedPagesLabel.setVisibility(View.GONE);
        LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLayout.topMargin = dp(32);
        labelLayout.bottomMargin = dp(8);
        errorLayout.addView(savedPagesLabel, labelLayout);

        savedPagesList = new LinearLayout(this);
        savedPagesList.setOrientation(LinearLayout.VERTICAL);
        errorLayout.addView(savedPagesList, new LinearLayout.LayoutParams(
            panelWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

        contentScroll = new ScrollView(this);
        // Fill-viewport stretches the centred column to the screen height when its content is
        // shorter than the screen.
        contentScroll.setFillViewport(true);
        contentScroll.addView(errorLayout, new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentScroll.setVisibility(View.GONE);
        rootLayout.addView(contentScroll, new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // A 3dp strip whose pivot is its left edge, so changing scaleX grows it from the left; it
        // starts at scale 0, invisible.
        progressBar = new View(this);
        progressBar.setPivotX(0);
        progressBar.setScaleX(0);
        FrameLayout.LayoutParams progressLayout = new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP);
        rootLayout.addView(progressBar, progressLayout);

        setContentView(rootLayout);

        Window window = getWindow();
        // System bar helpers are applied from API 29; edge-to-edge layout and the insets listener
        // only from API 30.
        if (Build.VERSION.SDK_INT >= 29) {
            app.window.WindowHelper.adjustStatusBar(window);
            app.window.WindowHelper.adjustNavigationBar(window);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            InsetsHelper.enableEdgeToEdge(window);
            rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(0));
        }

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on, while file and content URLs, geolocation, extra
        // windows and mixed content are all refused.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Text zoom follows the system font scale, so a scale of 1.3 gives 130 percent.
        settings.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100));
        // Stays empty when the package lookup fails; the same value goes into the user agent
        // suffix and into CallContext.
        String packageVersion = "";
        try {
            packageVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        settings.setUserAgentString(settings.getUserAgentString() + " PutNablyudatel/" + packageVersion);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView as well as first-party ones.
        cookies.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebClient(this));
        webView.setWebChromeClient(new ChromeClient(this));

        // Wraps the activity for the bridge; CallContext carries it together with the version and
        // messageBridge into the page listener.
        PageMessageListener activityHost = new PageMessageListener(11, this);
        // Мост для страниц своего сайта: слушатель сообщений WebView.
        if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
            // Only pages from this single https origin receive the injected object; WebView does
            // not deliver messages from other origins to the listener.
            Set allowedOrigins = Collections.singleton("https://fieldnote.example");
            CallContext callContext = new CallContext(packageVersion, messageBridge, activityHost);
            // The public feature check and the internal WebView check can disagree, and the
            // internal one is decisive here.
            if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            WebViewProviderAdapter provider;
            // With the provider cache on, each WebView gets one adapter stored in a weak map keyed
            // by the view, so the entry can be dropped once the view is collected; otherwise a
            // fresh adapter is made.
            if (WebViewFeatureInternal.PROVIDER_CACHE.isSupportedByWebView() && WebViewProviderCache.enabled) {
                WeakHashMap providers = WebViewProviderCache.providers;
                provider = (WebViewProviderAdapter) providers.get(webView);
                if (provider == null) {
                    provider = new WebViewProviderAdapter(WebViewProviderFactory.INSTANCE.createWebView(webView));
                    providers.put(webView, provider);
                }
            } else {
                provider = new WebViewProviderAdapter(WebViewProviderFactory.INSTANCE.createWebView(webView));
            }
            String[] origins = (String[]) allowedOrigins.toArray(new String[0]);
            PageMessageListener pageListener = new PageMessageListener(0, callContext);
            WebMessageListenerAdapter listenerAdapter = new WebMessageListenerAdapter(pageListener);
            // Exposes a script object named "PutNablyudatelApp" to matching pages; its messages go
            // to pageListener.
            provider.provider.addWebMessageListener("PutNablyudatelApp", origins, listenerAdapter);
        }

        // Must run after every themed view exists, because applyTheme dereferences them all and
        // null-checks only offlineButton.
        applyTheme(backgroundColor);
        downloader = new WebDownloader(this, webView);

        Bundle restoredState = savedInstanceState == null ? null : savedInstanceState.getBundle("web");
        // restoreState returns null when the saved bundle cannot be used, which also falls through
        // to a fresh load.
        if (restoredState == null || webView.restoreState(restoredState) == null) {
            String launchUrl = trustedUrlFrom(getIntent());
            if (launchUrl != null && Uri.parse(launchUrl).getQueryParameter("code") != null) {
                awaitingAuthReturn = true;
                hasAuthCode = true;
            }
            if (launchUrl == null) {
                launchUrl = prefs.getString("adres", null);
                if (launchUrl != null) {
                    Uri savedUri = Uri.parse(launchUrl);
                    if (!"https".equals(savedUri.getScheme())
                        || !isTrustedHost(normalizeHost(savedUri.getHost()))) {
                        launchUrl = "https://fieldnote.example/";
                    }
                } else {
                    launchUrl = "https://fieldnote.example/";
                }
            }
            webView.loadUrl(launchUrl);
        }

        // One-shot task scheduled 8 seconds after creation; onDestroy removes it if it has not run
        // yet.
        handler.postDelayed(new ActionRunnable(this, 3), 8000);

        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        if (connectivityManager != null) {
            networkCallback = new NetworkAvailableCallback(this);
            try {
                // Registration can throw; clearing the field then stops onDestroy from trying to
                // unregister a callback that was never added.
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
                networkCallback = null;
            }
        }

        // Снимки камеры старше суток удаляем.
        File[] leftovers = new File(getCacheDir(), "foto").listFiles();
        // listFiles returns null when the directory does not exist, leaving nothing to clean.
        if (leftovers != null) {
            // 86,400,000 ms is 24 hours, so only files last modified more than a day ago are
            // removed.
            long dayAgo = System.currentTimeMillis() - 86_400_000L;
            for (File leftover : leftovers) {
                if (leftover.lastModified() < dayAgo) leftover.delete();
            }
        }
    }

    /**
     * Builds the centred, slightly spaced text views used for the emoji, the title, the message
     * and the saved-pages heading.
     */
    public final TextView createLabel(String text, int sizeSp) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        label.setGravity(Gravity.CENTER);
        label.setLineSpacing(0f, 1.2f);
        return label;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Each finger lift cancels both pending tasks and schedules them again, so they run only
        // after 450 and 1500 ms pass without another lift; the event itself is always passed on.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            handler.removeCallbacks(fastIdleTask);
            handler.removeCallbacks(slowIdleTask);
            handler.postDelayed(fastIdleTask, 450);
            handler.postDelayed(slowIdleTask, 1500);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView == null) return;
        Bundle webState = new Bundle();
        webView.saveState(webState);
        outState.putBundle("web", webState);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets later getIntent calls see this one; an untrusted URL
        // leaves the current page as it is.
        setIntent(intent);
        String intentUrl = trustedUrlFrom(intent);
        if (intentUrl != null && webView != null) {
            if (Uri.parse(intentUrl).getQueryParameter("code") != null) {
                awaitingAuthReturn = true;
                hasAuthCode = true;
            }
            webView.loadUrl(intentUrl);
        }
    }

    public static String trustedUrlFrom(Intent inputIntent) {
        if (inputIntent != null && Intent.ACTION_VIEW.equals(inputIntent.getAction())
            && inputIntent.getData() != null) {
            Uri data = inputIntent.getData();
            if ("https".equals(data.getScheme())
                && isTrustedHost(normalizeHost(data.getHost()))) {
                return data.toString();
            }
        }
        return null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    public final void onPause() {
        // The current address is saved before the WebView pauses, and cookies are flushed to
        // storage so they survive the process being killed.
        if (webView != null) {
            saveLastUrl(webView.getUrl());
            webView.onPause();
        }
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Drops every pending handler task, including the idle tasks and the delayed start task,
        // before the WebView is torn down.
        handler.removeCallbacksAndMessages(null);
        if (networkCallback != null) {
            try {
                getSystemService(ConnectivityManager.class)
                    .unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {}
            networkCallback = null;
        }
        if (webView != null) {
            // The WebView is detached from its parent before destroy and then nulled, which the
            // null checks in the other callbacks depend on.
            webContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // Fullscreen video is closed first, then page history is used, and only when neither
        // applies does the default back action run.
        if (customView == null && (webView == null || !webView.canGoBack())) {
            super.onBackPressed();
            return;
        }
        if (customView != null) {
            exitCustomView();
            return;
        }
        if (webView != null && webView.canGoBack()) {
            // Going back leaves the offline screen, so lastUrl is cleared and the screen hidden
            // before navigating.
            lastUrl = null;
            contentScroll.setVisibility(View.GONE);
            webView.goBack();
        }
    }

    /**
     * From API 33 a back callback is registered only while there is a custom view to close or
     * history to go back through; with neither, it is removed so system back reaches the default
     * handling.
     */
    public final void updateBackCallback() {
        if (Build.VERSION.SDK_INT < 33) return;
        boolean needCallback = customView != null || (webView != null && webView.canGoBack());
        OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
        if (needCallback && backCallback == null) {
            backCallback = new BackInvokeListener(0, this);
            BackCallbackRegistrar.register(dispatcher, backCallback);
        } else if (!needCallback && backCallback != null) {
            dispatcher.unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the file chooser; any other result goes to the superclass.
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        ValueCallback callback = fileCallback;
        fileCallback = null;
        if (callback == null) return;
        Uri[] results = null;
        // Results are taken in this order: every URI from clip data, then the single data URI,
        // then the camera file; a cancelled or empty result delivers null.
        if (resultCode == RESULT_OK) {
            android.content.ClipData clip = data == null ? null : data.getClipData();
            if (clip != null && clip.getItemCount() > 0) {
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri clipUri = clip.getItemAt(i).getUri();
                    if (clipUri != null) uris.add(clipUri);
                }
                if (!uris.isEmpty()) results = uris.toArray(new Uri[0]);
            }
            if (results == null && data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
            // A non-empty photoFile means the camera wrote a picture even though the returned
            // intent carried no URI.
            if (results == null && photoFile != null && photoFile.length() > 0) {
                results = new Uri[]{photoUri};
            }
        }
        callback.onReceiveValue(results);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission result is checked. Request 3 runs or drops the download action
        // waiting in downloader.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 3) {
            Runnable action = downloader.pendingPermissionAction;
            downloader.pendingPermissionAction = null;
            if (action == null) return;
            if (granted) action.run();
            else downloader.activity.showToast("Без разрешения файл не сохранить в «Загрузки». Включить: "
                + "Настройки → Приложения → Наблюдатель → Разрешения.");
        }
    }

    public final void openExternal(Uri uri) {
        // normalizeHost doubles as a scheme normaliser: a null scheme becomes "", so neither the
        // mail nor the web branch applies.
        String scheme = normalizeHost(uri.getScheme());
        boolean mailScheme = scheme.equals("mailto");
        boolean webScheme = scheme.equals("https") || scheme.equals("http");
        Intent intent = new Intent(mailScheme ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
        if (!mailScheme) intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // On API 30+ an http(s) link first goes to a non-browser app that handles it; if only
        // browsers match, startActivity throws and the plain intent is used below.
        if (webScheme && Build.VERSION.SDK_INT >= 30) {
            try {
                startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER));
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            showToast("Нечем открыть эту ссылку на телефоне.");
        }
    }

    /**
     * Removes the fullscreen view and clears both fields before notifying WebView, then brings the
     * system bars back, reapplies the theme and updates the back callback.
     */
    public final void exitCustomView() {
        if (customView == null) return;
        rootLayout.removeView(customView);
        customView = null;
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) controller.show(WindowInsets.Type.systemBars());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        applyTheme(backgroundColor);
        updateBackCallback();
    }

    public static void showErrorScreen(LauncherActivity activity, String failedUrl, int errorCode) {
        // Offline, every error reaches the screen; online, only lookup, connect, timeout, I/O and
        // TLS handshake errors do, so for example ERROR_FILE_NOT_FOUND while online returns at
        // once.
        boolean online = activity.isOnline();
        // При живой сети экран показываем только на сетевых ошибках.
        if (online && errorCode != WebViewClient.ERROR_HOST_LOOKUP
            && errorCode != WebViewClient.ERROR_CONNECT
            && errorCode != WebViewClient.ERROR_TIMEOUT
            && errorCode != WebViewClient.ERROR_IO
            && errorCode != WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) return;
        // Сначала пробуем сохранённую копию страницы.
        if (!activity.cachedPageShown && activity.backupStore.hasPage(failedUrl)) {
            // Both flags are set before reloading failedUrl, so a second failure on the same load
            // skips this branch and builds the screen.
            activity.cachedPageShown = true;
            activity.pagesShown = true;
            activity.webView.loadUrl(failedUrl);
            return;
        }
        activity.pagesShown = true;

        activity.savedPagesList.removeAllViews();
        PageCache store = activity.backupStore;
        ArrayList<String[]> savedPages;
        // The index is read while holding the store's lock; an entry is kept only when its file
        // "f" is present in the store directory, yielding its path "put" and title "nazvanie".
        synchronized (store) {
            savedPages = new ArrayList<>();
            JSONArray pages = store.readIndex().optJSONArray("stranicy");
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.optJSONObject(i);
                if (page != null && new File(store.directory, page.optString("f")).isFile()) {
                    savedPages.add(new String[]{page.optString("put"), page.optString("nazvanie")});
                }
            }
        }
        activity.savedPagesLabel.setVisibility(savedPages.isEmpty() ? View.GONE : View.VISIBLE);
        boolean light = isLightColor(activity.backgroundColor);
        for (String[] saved : savedPages) {
            Button pageButton = new Button(activity);
            pageButton.setAllCaps(false);
            pageButton.setText(saved[1] + "  ›");
            pageButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            pageButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            pageButton.setMinHeight(activity.dp(52));
            pageButton.setPadding(activity.dp(16), activity.dp(10), activity.dp(16), activity.dp(10));
            String url = "https://fieldnote.example" + saved[0];
            pageButton.setOnClickListener(new ClickListener(activity, url, 0));
            activity.styleButton(pageButton, light);
            LinearLayout.LayoutParams pageButtonLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pageButtonLayout.bottomMargin = activity.dp(8);
            activity.savedPagesList.addView(pageButton, pageButtonLayout);
        }

        // Stored for retryLoad and used by fetchPageBackground to skip colour sampling while the
        // screen is up.
        activity.lastUrl = failedUrl;
        activity.titleView.setText(online ? "Сайт не открылся" : "Нет связи с интернетом");
        activity.messageView.setText(online
            ? "Сайт не ответил. Попробуй ещё раз через минуту."
            : "Проверь Wi\u2011Fi или мобильный интернет. Когда связь вернётся, страница откроется сама — или нажми кнопку.");
        activity.retryButton.setEnabled(true);
        activity.retryButton.setText("Повторить");
        activity.contentScroll.setVisibility(View.VISIBLE);
        // A value of 100 fades the strip out, since the load is finished from the user's point of
        // view.
        activity.animateProgress(100);
        activity.hideSplash();
        activity.updateBackCallback();
    }

    public static void updateStatusText(LauncherActivity activity) {
        if (!activity.statusHintEnabled) {
            activity.statusText.setVisibility(View.GONE);
            return;
        }
        boolean offline = !activity.isOnline();
        // A cached page counts as offline content even when the network is back, so the lead text
        // only says the connection returned when neither holds.
        boolean fromCache = offline || activity.cachedPageShown;
        String lead = fromCache ? "Без сети." : "Связь вернулась.";
        String explanation = fromCache
            ? " Запишешь — сохраню в телефоне, отправлю, когда будет связь."
            : " Это страница из телефона — отправить запись уже можно.";
        SpannableString line = new SpannableString("🌙 " + lead + explanation);
        // The prefix before lead is three UTF-16 units (a two-unit character and a space), so with
        // lead "Без сети." of length 9 the bold span covers 3 to 12.
        line.setSpan(new StyleSpan(Typeface.BOLD), 3, 3 + lead.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        activity.statusText.setText(line);
        activity.statusText.setVisibility(View.VISIBLE);
    }

    /**
     * The button stays disabled with its waiting text until the next showErrorScreen re-enables
     * it; reload is used when the WebView is still on lastUrl, otherwise lastUrl is loaded anew.
     */
    public final void retryLoad() {
        if (lastUrl == null || webView == null) return;
        retryButton.setEnabled(false);
        retryButton.setText("Открываю…");
        String currentUrl = webView.getUrl();
        if (lastUrl.equals(currentUrl)) webView.reload();
        else webView.loadUrl(lastUrl);
    }

    /**
     * Below 100 the strip is made opaque and scaled with a 5 percent floor, so 30 gives 0.3 and 2
     * gives 0.05; at 100 or more it fades over 200 ms without resetting its scale.
     */
    public final void animateProgress(int value) {
        if (value >= 100) {
            progressBar.animate().alpha(0f).setDuration(200);
        } else {
            progressBar.animate().cancel();
            progressBar.setAlpha(1f);
            progressBar.setScaleX(Math.max(0.05f, value / 100f));
        }
    }

    public final void hideSplash() {
        // Returns when the splash is already hidden or its fade has begun, since alpha drops below
        // 1 as soon as the animation runs, so repeated calls do not restart it.
        if (splashLayer.getVisibility() != View.VISIBLE || splashLayer.getAlpha() < 1f) return;
        splashLayer.animate().alpha(0f).setDuration(250)
            .withEndAction(new ActionRunnable(this, 0));
    }

    public final void applyTheme(int color) {
        backgroundColor = color;
        // One luminance test picks between two fixed palettes for accent, button text, labels and
        // bars.
        boolean light = isLightColor(color);
        rootLayout.setBackgroundColor(color);
        webView.setBackgroundColor(color);
        splashLayer.setBackgroundColor(color);
        contentScroll.setBackgroundColor(color);

        int accent = light ? 0xFF945A00 : 0xFFF2B54B;
        int foreground = light ? 0xFFFFFAF0 : 0xFF1A1206;
        titleView.setTextColor(light ? 0xFF1B2033 : 0xFFD3DAEB);
        messageView.setTextColor(light ? 0xFF5D6377 : 0xFF8E98B1);

        GradientDrawable retryBg = new GradientDrawable();
        retryBg.setColor(accent);
        retryBg.setCornerRadius(dp(12));
        retryButton.setBackground(retryBg);
        retryButton.setTextColor(foreground);

        if (offlineButton != null) {
            GradientDrawable offlineBg = new GradientDrawable();
            offlineBg.setColor(Color.TRANSPARENT);
            offlineBg.setStroke(dp(1), accent);
            offlineBg.setCornerRadius(dp(12));
            offlineButton.setBackground(offlineBg);
            offlineButton.setTextColor(light ? 0xFF1B2033 : 0xFFD3DAEB);
        }

        progressBar.setBackgroundColor(accent);

        statusText.setBackgroundColor(light ? 0xFFE2E5EE : 0xFF161B26);
        statusText.setTextColor(light ? 0xFF1B2033 : 0xFFD3DAEB);
        savedPagesLabel.setTextColor(light ? 0xFF5D6377 : 0xFF8E98B1);
        // Saved-page buttons created by showErrorScreen are recoloured in place; every child of
        // this list is expected to be a Button.
        for (int i = 0; i < savedPagesList.getChildCount(); i++) {
            styleButton((Button) savedPagesList.getChildAt(i), light);
        }

        Window window = getWindow();
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        // API 30+ sets the bar icon appearance through the insets controller; older versions
        // change decor flags only when no fullscreen view is shown.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                InsetsHelper.setBarsAppearance(controller, light ? mask : 0);
            }
        } else if (customView == null) {
            View decor = window.getDecorView();
            int flags = (Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0)
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // Both light-bar flags are cleared first and then set back only for a light colour,
            // leaving all other visibility flags untouched.
            int prev = decor.getSystemUiVisibility() & ~flags;
            decor.setSystemUiVisibility(light ? prev | flags : prev);
            // Below API 26 there is no light navigation-bar flag, so for a light theme the
            // navigation bar is made black instead.
            if (light && Build.VERSION.SDK_INT < 26) window.setNavigationBarColor(0xFF000000);
        }
    }

    public final void styleButton(Button button, boolean light) {
        GradientDrawable outline = new GradientDrawable();
        outline.setColor(Color.TRANSPARENT);
        outline.setStroke(dp(1), light ? 0xFFC9CEDB : 0xFF2A3142);
        outline.setCornerRadius(dp(12));
        button.setBackground(outline);
        button.setTextColor(light ? 0xFF1B2033 : 0xFFD3DAEB);
    }

    /**
     * Uses the 0.299/0.587/0.114 luma weights on a 0–255 scale; white gives 1.0 and counts as
     * light, while 0xFF808080 gives 128/255 ≈ 0.50 and counts as dark.
     */
    public static boolean isLightColor(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 > 0.6;
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(3) is 8.25 and becomes 8.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final boolean isOnline() {
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        // Without a ConnectivityManager the device is assumed online; otherwise it is online only
        // when the active network reports the internet capability, whether or not that is
        // validated.
        if (connectivityManager == null) return true;
        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = activeNetwork == null
            ? null : connectivityManager.getNetworkCapabilities(activeNetwork);
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isTrustedHost(String host) {
        // Expects an already normalised host; "notfieldnote.example" fails both tests and the
        // empty string from a null host is rejected.
        return host.equals("fieldnote.example") || host.endsWith(".fieldnote.example");
    }

    public static String normalizeHost(String host) {
        // Lowercasing with the root locale keeps the comparison independent of the device
        // language's case rules.
        return host == null ? "" : host.toLowerCase(Locale.ROOT);
    }

    // Запоминаем последний адрес своего сайта, кроме входа, офлайн-страниц и ссылок с кодом.
    public final void saveLastUrl(String address) {
        if (address == null) return;
        Uri uri = Uri.parse(address);
        if (!"https".equals(uri.getScheme()) || !isTrustedHost(normalizeHost(uri.getHost()))) return;
        String path = uri.getPath() == null ? "/" : uri.getPath();
        if (path.startsWith("/vk/") || path.startsWith("/accounts/") || path.startsWith("/offline")
            || uri.getQueryParameter("code") != null) return;
        prefs.edit().putString("adres", address).apply();
    }

    // Узнаём цвет фона страницы.
    public final void fetchPageBackground() {
        // Skipped with no WebView, during fullscreen video, or while the offline screen holds
        // lastUrl.
        if (webView == null || customView != null || lastUrl != null) return;
        // Reads the body's computed background and falls back to the root element when it is
        // empty, "transparent", or has zero alpha as in "rgba(0, 0, 0, 0)"; the result string goes
        // to ColorCallback.
        String script = "(function(){function c(e){return e?getComputedStyle(e).backgroundColor:''}"
            + "var x=c(document.body);if(!x||x==='transparent'||/,\\s*0\\)$/.test(x))x=c(document.documentElement);"
            + "return x})()";
        webView.evaluateJavascript(script, new ColorCallback(this));
    }
}
