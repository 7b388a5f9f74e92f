/*
 * Launches the start screen in Robolectric with mounted storage, a full unplugged battery and a
 * set manufacturer, and checks what it shows or starts. That covers the disclaimer request and its
 * accept or decline outcomes, the dialog for each device problem and how a broadcast clears it,
 * the warning for a model not on the list, the direct start for a listed one, and the dialogs that
 * error result codes bring up. Dialogs are found by tag through the screen's support fragment
 * manager, and tearDown destroys any screen still running.
 */
package com.velnenor.xperiatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnenor.xperiatransfer.ui.ExtractionProgressActivity;
import com.velnenor.xperiatransfer.ui.LaunchActivity;
import com.velnenor.xperiatransfer.ui.dialog.DisconnectDeviceDialogFragment;
import com.velnenor.xperiatransfer.ui.dialog.LowBatteryDialogFragment;
import com.velnenor.xperiatransfer.ui.dialog.NoSDCardDialogFragment;
import com.velnenor.xperiatransfer.ui.dialog.OutOfMemoryDialogFragment;
import com.velnenor.xperiatransfer.ui.dialog.SDCardEncryptedDialogFragment;
import com.velnenor.xperiatransfer.ui.dialog.UnknownErrorDialogFragment;
import com.velnenor.xperiatransfer.ui.dialog.WhiteListDialogFragment;
import com.velnenor.xperiatransfer.ui.legal.LegalDisclaimerActivity;
import com.velnenor.xperiatransfer.util.XTPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start screen as the host launches it: the disclaimer, the device checks, the
 * not-supported warning and the error results of an extraction.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Set by each test. checkProblem destroys it and sets it to null, so tearDown skips it.
     */
    private ActivityController<LaunchActivity> mLaunch;

    @Before
    public void setUp() {
        Phone.ready();
        ShadowBuild.setManufacturer("Sony");
    }

    @After
    public void tearDown() {
        // The screen's dialog is held statically; leaving the screen lets it go.
        if (mLaunch != null && !mLaunch.get().isFinishing()) {
            mLaunch.pause().stop().destroy();
        }
    }

    @Test
    public void theDisclaimerShowsUntilItIsAcceptedWithTheBoxTicked() {
        // The disclaimer is not yet verified, so the screen requests it for a result.
        mLaunch = Robolectric.buildActivity(LaunchActivity.class).setup();
        IntentForResult request = shadowOf(mLaunch.get()).getNextStartedActivityForResult();
        assertEquals(LegalDisclaimerActivity.class.getName(),
                request.intent.getComponent().getClassName());
        // The test expects request code 9202 and the extra discselect set to 1.
        assertEquals(9202, request.requestCode);
        assertEquals(1, request.intent.getIntExtra("discselect", 0));

        LegalDisclaimerActivity disclaimer =
                Phone.open(LegalDisclaimerActivity.class, request.intent).get();
        assertEquals(mContext.getString(R.string.title_disclaimer), disclaimer.getTitle());
        View screen = disclaimer.findViewById(R.id.scrollview1).getRootView();
        // Accept with the box unticked does not finish the disclaimer.
        Phone.withText(screen, mContext.getString(R.string.label_accept)).performClick();
        assertFalse(disclaimer.isFinishing());

        ((CheckBox) disclaimer.findViewById(R.id.chkbox)).setChecked(true);
        Phone.withText(screen, mContext.getString(R.string.label_accept)).performClick();
        assertTrue(disclaimer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(disclaimer).getResultCode());

        // Clears earlier starts so the null check below covers only what follows the result.
        shadowOf(mLaunch.get()).clearNextStartedActivities();
        Phone.returnResult(mLaunch, request.intent, Activity.RESULT_OK);
        assertFalse(mLaunch.get().isFinishing());
        assertTrue(mLaunch.get().findViewById(R.id.extractData).isEnabled());
        assertNull(shadowOf(mLaunch.get()).getNextStartedActivity());

        // A second launch starts nothing, showing the accepted disclaimer was saved.
        ActivityController<LaunchActivity> next =
                Robolectric.buildActivity(LaunchActivity.class).setup();
        assertNull(shadowOf(next.get()).getNextStartedActivity());
        next.pause().stop().destroy();
    }

    @Test
    public void declineOrBackOnTheDisclaimerClosesTheApp() {
        mLaunch = Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent request = shadowOf(mLaunch.get()).getNextStartedActivity();

        LegalDisclaimerActivity disclaimer =
                Phone.open(LegalDisclaimerActivity.class, request).get();
        Phone.withText(disclaimer.findViewById(R.id.scrollview1).getRootView(),
                mContext.getString(R.string.label_decline)).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(disclaimer).getResultCode());
        // A second instance, opened with the same request, checks that Back also cancels.
        LegalDisclaimerActivity again = Phone.open(LegalDisclaimerActivity.class, request).get();
        again.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());

        Phone.returnResult(mLaunch, request, Activity.RESULT_CANCELED);
        // A cancelled disclaimer closes the start screen and leaves the preference unset.
        assertTrue(mLaunch.get().isFinishing());
        assertFalse(XTPreferences.isDisclaimerVerified(mContext));
    }

    @Test
    public void eachDeviceProblemShowsItsDialogUntilABroadcastEndsIt() {
        XTPreferences.setDisclaimerVerified(mContext);
        DevicePolicyManager policy =
                (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Each problem is put in place before checkProblem launches the screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        checkProblem(NoSDCardDialogFragment.class,
                () -> ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED));

        shadowOf(policy).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        checkProblem(SDCardEncryptedDialogFragment.class, () -> shadowOf(policy)
                .setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE));

        // Plugging USB is itself a problem. Nothing else needs undoing, because checkProblem's own
        // battery(100, 0) unplugs it.
        Phone.battery(100, BatteryManager.BATTERY_PLUGGED_USB);
        checkProblem(DisconnectDeviceDialogFragment.class, () -> { });

        // Level 10 with scale 100 is a low battery. The same charged broadcast clears it.
        Phone.battery(10, 0);
        checkProblem(LowBatteryDialogFragment.class, () -> { });
    }

    /** Launches with the problem in place, then ends it and sends a charged, unplugged state. */
    private void checkProblem(Class<? extends DialogFragment> dialog, Runnable endProblem) {
        mLaunch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Lets work posted at start run so the problem dialog is showing.
        Phone.idle();
        DialogFragment shown = dialog("dialog");
        assertEquals(dialog, shown.getClass());
        assertTrue(shown.getDialog().isShowing());
        assertFalse(mLaunch.get().findViewById(R.id.extractData).isEnabled());

        endProblem.run();
        // After the problem ends, a charged, unplugged broadcast must remove the dialog and
        // re-enable the button.
        Phone.battery(100, 0);
        assertNull(dialog("dialog"));
        assertTrue(mLaunch.get().findViewById(R.id.extractData).isEnabled());
        mLaunch.pause().stop().destroy();
        mLaunch = null;
    }

    @Test
    public void anUnlistedModelIsWarnedAndMayContinue() {
        XTPreferences.setDisclaimerVerified(mContext);
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Rocket 1");
        mLaunch = Robolectric.buildActivity(LaunchActivity.class).setup();
        View button = mLaunch.get().findViewById(R.id.extractData);

        button.performClick();
        Phone.idle();
        // The first tap shows the wl_dialog warning and starts nothing yet.
        AlertDialog warning = (AlertDialog) dialog("wl_dialog").getDialog();
        assertNull(shadowOf(mLaunch.get()).getNextStartedActivity());
        // No keeps the user on the start screen with the button enabled.
        warning.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertTrue(button.isEnabled());
        assertNull(shadowOf(mLaunch.get()).getNextStartedActivity());

        button.performClick();
        Phone.idle();
        ((AlertDialog) dialog("wl_dialog").getDialog()).getButton(Dialog.BUTTON_POSITIVE)
                .performClick();
        Phone.idle();
        assertEquals(ExtractionProgressActivity.class.getName(),
                shadowOf(mLaunch.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aListedModelStartsTheExtractionAtOnce() {
        XTPreferences.setDisclaimerVerified(mContext);
        ShadowBuild.setManufacturer("LGE");
        ShadowBuild.setModel("LG-D802");
        mLaunch = Robolectric.buildActivity(LaunchActivity.class).setup();

        mLaunch.get().findViewById(R.id.extractData).performClick();

        // A listed model starts the extraction directly, with request code 1001, and disables the
        // button.
        assertEquals(1001, shadowOf(mLaunch.get()).getNextStartedActivityForResult().requestCode);
        assertFalse(mLaunch.get().findViewById(R.id.extractData).isEnabled());

        // The entry is "LG-D802:19": below SDK 19 the model is not on the list.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // SDK_INT is restored in finally so later tests see the real value.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
            assertFalse(new DeviceController(mContext).isDeviceOnwhiteList());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void errorResultsOfTheExtractionShowTheirDialogs() {
        XTPreferences.setDisclaimerVerified(mContext);
        mLaunch = Robolectric.buildActivity(LaunchActivity.class).setup();
        mLaunch.get().findViewById(R.id.extractData).performClick();
        Intent extraction = shadowOf(mLaunch.get()).getNextStartedActivity();

        // Result 1004 must bring up the oom_dialog with this title and message.
        Phone.returnResult(mLaunch, extraction, 1004);
        assertTrue(dialog("oom_dialog") instanceof OutOfMemoryDialogFragment);
        AlertDialog memory = (AlertDialog) dialog("oom_dialog").getDialog();
        assertTrue(memory.isShowing());
        assertEquals("Out of memory", shadowOf(memory).getTitle().toString());
        assertTrue(Phone.withText(memory.getWindow().getDecorView(),
                "There was not enough memory to extract your data.") != null);

        // Result 1005 must bring up the ue_dialog, whose text includes the code.
        Phone.returnResult(mLaunch, extraction, 1005);
        DialogFragment error = dialog("ue_dialog");
        assertTrue(error instanceof UnknownErrorDialogFragment);
        TextView text = error.getDialog().findViewById(R.id.xt_extract_alert_general_error_text);
        assertTrue(text.getText().toString(), text.getText().toString().contains("1005"));
    }

    private DialogFragment dialog(String tag) {
        // Returns null when no fragment carries the tag, which checkProblem relies on after the
        // problem ends.
        return (DialogFragment) mLaunch.get().getSupportFragmentManager().findFragmentByTag(tag);
    }
}
