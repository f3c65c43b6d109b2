package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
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
import java.util.AbstractCollection;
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
        // Geolocation is refused, and with retain false the refusal is not kept, so the page is
        // asked again on its next request.
        callback.invoke(origin, false, false);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        // Only one chooser can be pending. The earlier callback is answered with null, which the
        // page sees as a cancel, before the new one is stored.
        if (activity.fileCallback != null) {
            activity.fileCallback.onReceiveValue(null);
        }
        activity.fileCallback = filePathCallback;
        // Photo state from an earlier chooser is dropped, so a stale file is never reported for
        // this one.
        activity.photoFile = null;
        activity.photoUri = null;
        String[] acceptTypes = params.getAcceptTypes();
        // Types MIME acceptés ; une extension inconnue ou un joker donne une liste vide (tout fichier).
        AbstractCollection<String> acceptTypes2 = new LinkedHashSet<>();
        String[] mimeTypes;
        labeled: {
            if (acceptTypes != null) {
                for (String raw : acceptTypes) {
                    if (raw == null) {
                        continue;
                    }
                    // One accept entry may hold several comma-separated types. The set keeps
                    // first-seen order and drops repeats, so ".jpg, image/png" gives image/jpeg
                    // and image/png.
                    String[] split = raw.split(",");
                    for (String item : split) {
                        String lowerCase = item.trim().toLowerCase(Locale.ROOT);
                        if (lowerCase.isEmpty()) {
                            continue;
                        }
                        if (lowerCase.startsWith(".")) {
                            MimeTypeMap singleton = MimeTypeMap.getSingleton();
                            String substring = lowerCase.substring(1);
                            lowerCase = singleton.getMimeTypeFromExtension(substring);
                            if (lowerCase == null) {
                                mimeTypes = new String[0];
                                break labeled;
                            }
                        }
                        if (lowerCase.equals("*/*") || lowerCase.equals("*")) {
                            mimeTypes = new String[0];
                            break labeled;
                        }
                        acceptTypes2.add(lowerCase);
                    }
                }
            }
            mimeTypes = acceptTypes2.toArray(new String[0]);
        }
        // Appareil photo proposé pour « tout fichier » ou dès qu'un type image est accepté.
        boolean cameraEnabled = mimeTypes.length == 0;
        String[] strArr = mimeTypes;
        int length = strArr.length;
        for (int z = 0; z < length; z++) {
            String str = strArr[z];
            if (str.startsWith("image/")) {
                cameraEnabled = true;
            }
        }
        boolean cameraEnabled2 = cameraEnabled;
        Intent addCategory = new Intent("android.intent.action.GET_CONTENT").addCategory("android.intent.category.OPENABLE");
        String[] strArr2 = mimeTypes;
        addCategory.setType(strArr2.length == 1 ? strArr2[0] : "*/*");
        if (strArr2.length > 1) {
            addCategory.putExtra("android.intent.extra.MIME_TYPES", strArr2);
        }
        // Mode 1 is MODE_OPEN_MULTIPLE.
        if (params.getMode() == 1) {
            addCategory.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        }
        Intent intent = null;
        if (cameraEnabled2) {
            // La photo est écrite dans un fichier du cache, partagé via FileProvider.
            Intent putExtra = new Intent("android.media.action.IMAGE_CAPTURE");
            if (putExtra.resolveActivity(activity.getPackageManager()) != null) {
                File file = new File(activity.getCacheDir(), "foto");
                // If the cache subfolder cannot be made, no camera entry is offered and only the
                // file picker remains.
                if (file.isDirectory() || file.mkdirs()) {
                    activity.photoFile = new File(file, "foto_" + System.currentTimeMillis() + ".jpg");
                    // The authority must match a FileProvider declared for this package, or
                    // getUriForFile throws.
                    Uri forFile = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fajly", activity.photoFile);
                    activity.photoUri = forFile;
                    putExtra.putExtra("output", forFile);
                    putExtra.setClipData(ClipData.newRawUri("", activity.photoUri));
                    // Flag 3 grants both read and write on the Uri. ClipData carries the Uri so
                    // the grant reaches the camera app.
                    putExtra.addFlags(3);
                    intent = putExtra;
                }
            }
        }
        Intent intent2 = intent;
        // When capture is requested and a camera exists, the camera opens directly. Otherwise a
        // chooser shows, with the camera as an extra entry.
        Intent chooser = (intent2 == null || !params.isCaptureEnabled()) ? null : intent2;
        if (chooser == null) {
            Intent createChooser = Intent.createChooser(addCategory, (cameraEnabled2 && strArr2.length > 0) ? "Выберите фото" : "Выберите файл");
            if (intent2 != null) {
                createChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent2});
            }
            chooser = createChooser;
        }
        Intent intent3 = chooser;
        try {
            activity.startActivityForResult(intent3, 1);
            return true;
        } catch (ActivityNotFoundException e) {
            // Returning false means this callback will never be answered, so the stored reference
            // is dropped.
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
        // A second fullscreen view arriving while one is shown is dismissed at once.
        if (activity.customView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }
        activity.customView = view;
        activity.customViewCallback = customViewCallback;
        // The video gets an opaque black background, and -1 is MATCH_PARENT on both axes.
        view.setBackgroundColor(-16777216);
        activity.rootLayout.addView(view, new FrameLayout.LayoutParams(-1, -1));
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController insetsController = activity.getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                insetsController.hide(WindowInsets.Type.systemBars());
            }
        } else {
            // 4102 combines IMMERSIVE_STICKY, FULLSCREEN and HIDE_NAVIGATION, the older equivalent
            // of hiding the bars with swipe-to-show.
            activity.getWindow().getDecorView().setSystemUiVisibility(4102);
        }
        // The back state is refreshed so the back gesture leaves fullscreen first.
        activity.updateBackCallback();
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        // Every permission request from a page, such as camera or microphone, is refused.
        permissionRequest.deny();
    }
}
