/*
 * Connects page events from the activity's WebView to LauncherActivity. Load progress drives the
 * activity's progress animation, and file inputs launch a document picker or the camera through
 * startActivityForResult with request code 1. Full-screen video is attached over the root layout
 * with the system bars hidden. The class keeps no state of its own: the file callback, the photo
 * file and Uri, and the custom view with its callback are all written into fields of the activity.
 * Geolocation and other page permission requests are refused every time.
 */
package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Locale;

import ru.valrara.app.LauncherActivity;

/**
 * WebChromeClient de l'activité : progression, sélection de fichier ou photo, vidéo en plein écran.
 * La géolocalisation et les autres permissions demandées par la page sont refusées.
 */
public final class ChromeClient extends WebChromeClient {

    public final LauncherActivity activity;

    public ChromeClient(LauncherActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        activity.animateProgress(progress);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Passing false for both allow and retain refuses this origin and stores no decision, so
        // the page can ask again next time.
        callback.invoke(origin, false, false);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        // Only one chooser is pending at a time: an earlier unanswered callback is first told that
        // nothing was chosen, and then the new callback replaces it.
        if (activity.fileCallback != null) {
            activity.fileCallback.onReceiveValue(null);
        }
        activity.fileCallback = filePathCallback;
        // The photo fields are cleared so a file from an earlier chooser is not mistaken for this
        // capture; they are set again only if the camera intent gets prepared.
        activity.photoFile = null;
        activity.photoUri = null;
        String[] acceptTypes = params.getAcceptTypes();
        // Types MIME acceptés ; une extension inconnue ou un joker donne une liste vide (tout fichier).
        LinkedHashSet<String> accepted = new LinkedHashSet<>();
        String[] mimeTypes;
        parsing: {
            if (acceptTypes != null) {
                for (String raw : acceptTypes) {
                    if (raw == null) {
                        continue;
                    }
                    // A single accept entry may itself hold a comma-separated list. Items are
                    // trimmed and lower-cased with Locale.ROOT, so the comparisons do not depend
                    // on the device language.
                    for (String item : raw.split(",")) {
                        String type = item.trim().toLowerCase(Locale.ROOT);
                        if (type.isEmpty()) {
                            continue;
                        }
                        if (type.startsWith(".")) {
                            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1));
                            if (type == null) {
                                mimeTypes = new String[0];
                                break parsing;
                            }
                        }
                        if (type.equals("*/*") || type.equals("*")) {
                            mimeTypes = new String[0];
                            break parsing;
                        }
                        accepted.add(type);
                    }
                }
            }
            // Reached only when no entry broke out. A null acceptTypes also ends up here with an
            // empty array, which means any file.
            mimeTypes = accepted.toArray(new String[0]);
        }
        // Appareil photo proposé pour « tout fichier » ou dès qu'un type image est accepté.
        boolean cameraEnabled = mimeTypes.length == 0;
        // For example, [application/pdf, image/png] turns the camera on, while [application/pdf]
        // alone leaves it off.
        for (String type : mimeTypes) {
            if (type.startsWith("image/")) {
                cameraEnabled = true;
            }
        }
        Intent pickIntent = new Intent("android.intent.action.GET_CONTENT").addCategory("android.intent.category.OPENABLE");
        pickIntent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
        if (mimeTypes.length > 1) {
            pickIntent.putExtra("android.intent.extra.MIME_TYPES", mimeTypes);
        }
        // Only when the input allows multiple files does the picker allow selecting several.
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            pickIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        }
        Intent cameraIntent = null;
        if (cameraEnabled) {
            // La photo est écrite dans un fichier du cache, partagé via FileProvider.
            Intent capture = new Intent("android.media.action.IMAGE_CAPTURE");
            // The camera is offered only if some app handles IMAGE_CAPTURE and the cache subfolder
            // exists or can be created; otherwise cameraIntent stays null and only the picker is
            // shown.
            if (capture.resolveActivity(activity.getPackageManager()) != null) {
                File photoDir = new File(activity.getCacheDir(), "foto");
                if (photoDir.isDirectory() || photoDir.mkdirs()) {
                    // The millisecond timestamp keeps successive captures from sharing a file
                    // name. getUriForFile needs a FileProvider declared for this package with that
                    // authority suffix.
                    activity.photoFile = new File(photoDir, "foto_" + System.currentTimeMillis() + ".jpg");
                    activity.photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fajly", activity.photoFile);
                    capture.putExtra("output", activity.photoUri);
                    capture.setClipData(ClipData.newRawUri("", activity.photoUri));
                    // ClipData carries the Uri so the read and write grant reaches the camera app.
                    capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    cameraIntent = capture;
                }
            }
        }
        // When the page requests capture and a camera intent exists, the camera is launched
        // directly. Otherwise a chooser is built around the picker, with the camera added as an
        // extra initial choice when it is available. The photo title is used only when the
        // accepted types form a non-empty list that includes an image type.
        Intent chooser = (cameraIntent == null || !params.isCaptureEnabled()) ? null : cameraIntent;
        if (chooser == null) {
            chooser = Intent.createChooser(pickIntent, (cameraEnabled && mimeTypes.length > 0) ? "Выберите фото" : "Выберите файл");
            if (cameraIntent != null) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }
        }
        // If no activity can handle the intent, the stored callback is dropped and false is
        // returned, telling WebView that this client will not invoke it.
        try {
            activity.startActivityForResult(chooser, 1);
            return true;
        } catch (ActivityNotFoundException e) {
            activity.fileCallback = null;
            return false;
        }
    }

    @Override
    public final void onHideCustomView() {
        activity.exitCustomView();
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        // A second full-screen request while one is already showing is refused at once through its
        // own callback, so this method attaches at most one custom view.
        if (activity.customView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = customViewCallback;
        // The black background covers the page behind video that does not fill the screen.
        view.setBackgroundColor(Color.BLACK);
        activity.rootLayout.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // API 30 and above hide the system bars through WindowInsetsController and let a swipe
        // show them briefly.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController insetsController = activity.getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                insetsController.hide(WindowInsets.Type.systemBars());
            }
        } else {
            // The older equivalent of hiding the bars with swipe-to-show.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // Called last, after customView is set, so the back callback is refreshed from the new
        // full-screen state.
        activity.updateBackCallback();
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        // Every page request for camera, microphone or other protected resources is denied without
        // a prompt.
        permissionRequest.deny();
    }
}
