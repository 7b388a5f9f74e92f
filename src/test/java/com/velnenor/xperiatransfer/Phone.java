package com.velnenor.xperiatransfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the phone does for the app in the tests: its device state, and the screens it opens and
 * returns to.
 */
final class Phone {

    private Phone() {
    }

    /** Storage mounted and a charged battery with no cable: the state every start needs. */
    static void ready() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        battery(100, 0);
    }

    static void battery(int level, int plugged) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, level)
                        .putExtra(BatteryManager.EXTRA_SCALE, 100)
                        .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen an activity started, as the phone would. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Returns to the caller with a result, as the phone does when the screen on top ends. */
    static void returnResult(ActivityController<?> caller, Intent request, int resultCode) {
        caller.pause().stop();
        shadowOf(caller.get()).receiveResult(request, resultCode, new Intent());
        caller.restart().resume().postResume();
        idle();
    }

    /** The first view under root that shows this text. */
    static View withText(View root, CharSequence text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
