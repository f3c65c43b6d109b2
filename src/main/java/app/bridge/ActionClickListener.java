/*
 * One click handler serves several buttons: the int mode fixed at construction picks the action,
 * and target is cast to whatever type that action expects.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import ru.valrara.app.LauncherActivity;
import ru.valrara.app.PomoshActivity;

/**
 * Gestionnaire de clics partagé ; {@code mode} choisit l'action à exécuter sur {@code target}.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ActionClickListener(int mode, Object target) {
        super();
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 asks the launcher activity to retry its load, mode 1 opens PomoshActivity from
        // it, and any other value hands target and the clicked view to c_2.b. A target of the
        // wrong type throws ClassCastException.
        switch (mode) {
            case 0: {
                ((LauncherActivity) target).retryLoad();
                break;
            }
            case 1: {
                Context context = (LauncherActivity) target;
                context.startActivity(new Intent(context, PomoshActivity.class));
                break;
            }
            default: {
                com.vk.id.captcha.web.a.c_2.b((com.vk.id.captcha.web.a.c_2) target, view);
                break;
            }
        }
    }
}
