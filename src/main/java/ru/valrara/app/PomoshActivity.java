/*
 * Shows the help page pomosh.html from the app assets. It picks a theme from the brightness of a
 * saved window color, paints the window and system bars to match, then tries to load the page in a
 * WebView served through an asset route table. If the WebView cannot be created,
 * buildNativeContent parses the same HTML with HtmlParser regexes and builds a scrollable list of
 * tappable number tiles from native views. Both paths place their view in the container
 * FrameLayout, and onDestroy releases the WebView if one is still held.
 */
package ru.valrara.app;

import app.routing.RouteTable;

import app.window.WindowHelper;

import app.insets.InsetsHelper;

import app.bridge.AssetWebViewClient;
import app.bridge.ClickListener;
import app.bridge.HelpLink;
import app.bridge.HtmlParser;
import app.bridge.InsetsListener;
import app.bridge.Section;

import app.assets.AssetHandler;
import app.assets.PathHandler;

import app.util.PathEntry;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.activity.ActivityHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;

/* Справка: pomosh.html из asset'ов приложения в WebView. Если WebView создать
   не удалось, тот же HTML разбирается и показывается нативными View. */
public class PomoshActivity extends ActivityHost
{
    public static final int NONE = 0;

    public FrameLayout container;
    public WebView webView;
    /**
     * True when the saved window color's luma exceeds 0.6; in that case light status and
     * navigation bar appearances are requested.
     */
    public boolean darkTheme;

    public final int dpToPx(int dp)
    {
        // Converts dp to pixels with rounding; at density 2.75, 16 dp gives 44 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final LinearLayout.LayoutParams createTopMarginParams(int topMarginDp)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(topMarginDp);
        return params;
    }

    public final void dialNumber(Uri data)
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_DIAL, data));
        }
        catch (ActivityNotFoundException | SecurityException ignored)
        {
            // The toast shows the scheme-specific part of the URI, so "tel:112" is shown as "112".
            Toast.makeText(PomoshActivity.this,
                "Нечем набрать номер: " + data.getSchemeSpecificPart(), Toast.LENGTH_LONG).show();
        }
    }

    public final TextView createTextView(String content, int spSize, int color, boolean bold)
    {
        TextView view = new TextView(this);
        view.setText(content);
        // Sizes are in sp, so they follow the user's font scale; the 1.25 multiplier adds extra
        // line spacing.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.25f);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /* Нативная сборка справки из pomosh.html: заголовок, вступление, плитки
       с номерами по секциям и строка с датой данных. */
    public final void buildNativeContent()
    {
        // The native layout takes the WebView's place in the container, so any existing WebView is
        // removed and destroyed first.
        if (webView != null)
        {
            container.removeView(webView);
            webView.destroy();
            webView = null;
        }

        /* при ошибке чтения разбор идёт по пустой строке, остаются запасные тексты */
        String html = "";
        // The asset is read in 8 KB chunks until read returns 0 or -1, then decoded as UTF-8.
        try (InputStream in = getAssets().open("pomosh.html"))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) out.write(buffer, 0, length);
            html = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        catch (IOException ignored)
        {
        }

        /* текст, приглушённый текст, рамка и подложка плиток — для каждой темы свои */
        final int FG = darkTheme ? 0xFF1B2033 : 0xFFD3DAEB;
        final int DIM = darkTheme ? 0xFF5D6377 : 0xFF8E98B1;
        final int BORDER = darkTheme ? 0xFF945A00 : 0xFFF2B54B;
        final int FILL = darkTheme ? 0xFFFFFDF8 : 0xFF151C30;

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dpToPx(16), dpToPx(24), dpToPx(16), dpToPx(24));

        // When no h1 is matched, the title is empty and the fixed fallback title is shown instead.
        final String TITLE = HtmlParser.firstMatch(html, "<h1>(.*?)</h1>");
        content.addView(createTextView(TITLE.isEmpty() ? "Если тяжело прямо сейчас" : TITLE,
                26, FG, true), createTopMarginParams(0));

        String info = HtmlParser.firstMatch(html, "<div class=\"nd-help\"><p>(.*?)</p>");
        if (!info.isEmpty()) content.addView(createTextView(info, 17, FG, false), createTopMarginParams(12));

        final ArrayList<Section> sections = new ArrayList<>();
        // Only the first SECTION match is used. Each ITEM inside it becomes one Section, and each
        // LINK inside an item becomes one tile, with group 1 as the URL and group 2 as the link
        // text.
        Matcher wrap = HtmlParser.SECTION.matcher(html);
        if (wrap.find())
        {
            Matcher itemMatcher = HtmlParser.ITEM.matcher(wrap.group(1));
            while (itemMatcher.find())
            {
                Section section = new Section();
                final String ITEM = itemMatcher.group(1);
                Matcher linkMatcher = HtmlParser.LINK.matcher(ITEM);
                while (linkMatcher.find())
                {
                    /* текст ссылки делится на номер и пояснение, если получится */
                    Matcher labelMatcher = HtmlParser.LABEL_NOTE.matcher(linkMatcher.group(2));
                    if (labelMatcher.find())
                        section.items.add(new HelpLink(linkMatcher.group(1), HtmlParser.decode(labelMatcher.group(1)),
                            HtmlParser.decode(labelMatcher.group(2))));
                    else
                        section.items.add(new HelpLink(linkMatcher.group(1), HtmlParser.decode(linkMatcher.group(2)), ""));
                }
                /* подпись секции — её текст без ссылок */
                section.label = HtmlParser.decode(HtmlParser.LINK.matcher(itemMatcher.group(1)).replaceAll(""));
                // Items that contain no links are dropped, so their text never shows.
                if (!section.items.isEmpty()) sections.add(section);
            }
        }

        /* из статьи не вышел ни один номер — отдаём номер 112 сами */
        if (sections.isEmpty())
        {
            Section section = new Section();
            section.items.add(new HelpLink("tel:112", "112", "если опасность прямо сейчас"));
            sections.add(section);
        }

        for (Section section : sections)
        {
            for (HelpLink link : section.items)
            {
                SpannableStringBuilder label = new SpannableStringBuilder(link.label);
                label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Both spans cover only the label as it is at this point, and exclusive spans do
                // not grow on append, so the note added next stays plain. At 17 sp, 18/17 scales
                // the label to 18 sp.
                label.setSpan(new RelativeSizeSpan(18f / 17f), 0, label.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!link.note.isEmpty()) label.append('\n').append(link.note);

                TextView view = createTextView("", 17, FG, false);
                view.setText(label);
                // The 48 dp minimum height keeps each tile at a comfortable touch-target size.
                view.setMinHeight(dpToPx(48));
                view.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
                view.setGravity(Gravity.CENTER_VERTICAL);

                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(FILL);
                drawable.setCornerRadius(dpToPx(10));
                drawable.setStroke(dpToPx(1), BORDER);
                view.setBackground(drawable);

                view.setClickable(true);
                view.setFocusable(true);
                // Each tile gets its own Uri; with the fallback entry, that URI is "tel:112".
                final Uri uri = Uri.parse(link.url);
                view.setOnClickListener(new ClickListener(this, uri, 1));
                content.addView(view, createTopMarginParams(8));
            }
            // A section's label is shown once, below all of its tiles.
            if (!section.label.isEmpty())
                content.addView(createTextView(section.label, 15, DIM, false), createTopMarginParams(4));
        }

        String data = HtmlParser.firstMatch(html, "<p class=\"dim small data\">(.*?)</p>");
        if (!data.isEmpty()) content.addView(createTextView(data, 15, DIM, false), createTopMarginParams(16));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));
        // The scroll view fills the container, and the content inside it grows with its height.
        this.container.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        /* тема выбирается по яркости сохранённого цвета фона окна */
        int savedColor = getSharedPreferences("okno", Context.MODE_PRIVATE)
            .getInt("fon", getColor(R.color.colorAccent));
        // Standard luma weights scaled to 0..1. White (255,255,255) gives 1.0, so darkTheme is
        // true; pure red (255,0,0) gives 0.299, so it is false.
        double luma = (0.299 * Color.red(savedColor) + 0.587 * Color.green(savedColor) + 0.114 * Color.blue(savedColor)) / 255.0;
        darkTheme = luma > 0.6;
        int background = darkTheme ? 0xFFF3EFE6 : 0xFF0D1220;

        container = new FrameLayout(this);
        container.setBackgroundColor(background);
        setContentView(container);

        // The name light mirrors darkTheme and decides whether light bar appearances are
        // requested.
        final boolean light = darkTheme;
        final Window window = getWindow();
        window.setStatusBarColor(background);
        window.setNavigationBarColor(background);

        // These bar adjustments run only on Android 10 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            WindowHelper.adjustStatusBar(window);
            WindowHelper.adjustNavigationBar(window);
        }

        // On Android 11 and later, edge-to-edge layout and the insets listener are used, and bar
        // appearance goes through WindowInsetsController.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            InsetsHelper.enableEdgeToEdge(window);
            container.setOnApplyWindowInsetsListener(new InsetsListener(1));

            WindowInsetsController controller = window.getInsetsController();
            if (controller != null)
            {
                // 0 clears both light-bar appearances.
                InsetsHelper.setBarsAppearance(controller, light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0);
            }
        }
        else if (light)
        {
            // On versions before R, only the status bar gets the light flag; the navigation bar
            // appearance is left as it is.
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(
                decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        try
        {
            // If constructing a WebView throws any RuntimeException, the native layout is built
            // and the rest of WebView setup is skipped.
            webView = new WebView(this);
        }
        catch (RuntimeException ignored)
        {
            /* без WebView справка собирается нативно */
            buildNativeContent();
            return;
        }
        webView.setBackgroundColor(background);
        this.container.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

        WebSettings settings = webView.getSettings();
        // JavaScript is enabled, while file access, content access, DOM storage, geolocation and
        // multiple windows are all turned off.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setDomStorageEnabled(false);
        settings.setGeolocationEnabled(false);
        settings.setSupportMultipleWindows(false);

        /* масштаб текста следует системному */
        settings.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100));

        AssetHandler uiHost = new AssetHandler(this);
        final RouteTable uiPaths = new RouteTable();
        ArrayList<PathHandler> routes = new ArrayList<>();
        ArrayList<PathEntry> pathEntries = new ArrayList<>();
        // The only route maps the "/assets/" prefix to AssetHandler, so page requests under that
        // path are answered from the app's assets.
        pathEntries.add(new PathEntry("/assets/", uiHost));
        for (PathEntry entry : pathEntries)
        {
            routes.add(new PathHandler(entry.prefix, entry.handler));
        }
        uiPaths.paths = routes;

        webView.setWebViewClient(new AssetWebViewClient(this, uiPaths));
        // The page is requested under the "/assets/" path, with a "tema" query parameter added
        // when darkTheme is true.
        webView.loadUrl("https://appassets.androidplatform.net/assets/pomosh.html" + (darkTheme ? "?tema=utro" : ""));
    }

    @Override
    public final void onDestroy()
    {
        // webView is null after the native fallback, because buildNativeContent has already
        // destroyed it, so only a live WebView is destroyed here.
        if (webView != null)
        {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
