/*
 * Tests the actions in the first track row's long press menu on the launched activity. choose
 * builds that menu, selects an entry by group ID, and reports whether a service was started before
 * letting the host run services. Around it, the tests set the platform state the activity checks:
 * WRITE_SETTINGS through AppOps, the storage permission, the external storage state and the phone
 * type. Each test then asserts the outcome: a system ringtone setting, a share intent, a rationale
 * dialog leading to the system settings screen, a permission request, a missing menu entry or a
 * toast.
 */
package com.calrovio.narutokonohafreeringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Granted in some tests and compared with the permission the activity requests.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private AppHost host;
    private Audio409611 activity;

    @Before
    public void setUp() {
        host = new AppHost();
        activity = host.launch().get();
        // Storage is mounted by default; withoutExternalStorageAToastSaysSo switches it to
        // removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void allowWriteSettings(boolean allowed) {
        // WRITE_SETTINGS is an app-op rather than a runtime permission, so it is set through
        // AppOpsManager for this uid and package; MODE_ERRORED reads as refused.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The long press menu of the first row, as the list builds it. */
    private ContextMenuBuilder rowMenu() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is measured and laid out at 480x800 so the adapter binds rows; before layout,
        // getChildAt(0) would have no child to build a menu from.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(0).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item in the group, or null when the menu has none. The telephony test
     * relies on that null to see an entry left out.
     */
    private static MenuItem group(ContextMenuBuilder menu, int groupId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private boolean choose(int groupId) {
        MenuItem item = group(rowMenu(), groupId);
        activity.onContextItemSelected(item);
        // Peeked before the host runs services, so true means this choice passed every check and
        // started a service.
        boolean started = shadowOf(activity.getApplication()).peekNextStartedService() != null;
        host.runServices();
        return started;
    }

    @Test
    public void ringtoneFromTheMenuBecomesTheSystemRingtone() {
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // With both grants, group 1 starts a service, and running it must leave a content URI in
        // Settings.System.RINGTONE.
        assertTrue(choose(1));
        String ringtone = Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE);
        assertNotNull(ringtone);
        // The URI must name a media store row whose file exists, is not empty, and is flagged as a
        // ringtone.
        try (Cursor entry = activity.getContentResolver().query(Uri.parse(ringtone),
                new String[] {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertTrue(new File(entry.getString(0)).length() > 0);
            assertEquals(1, entry.getInt(1));
        }
    }

    @Test
    public void shareFromTheMenuSendsTheTracksText() {
        // Share starts an activity rather than a service, so choose's result is ignored; the text
        // is built from the first row's title.
        choose(4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Low tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutWriteSettingsTheRationaleLeadsToTheSystemScreenAndOnlyAGrantGoesOn() {
        allowWriteSettings(false);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Refused write settings stop the action; instead a rationale dialog appears, and its
        // positive button opens the system screen for a result.
        assertFalse(choose(2));
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getAction());

        // Coming back from the screen while still refused starts nothing.
        shadowOf(activity).receiveResult(screen, 0, null);
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

        assertFalse(choose(2));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In the second round the grant is made before the result returns, so this time the
        // pending action starts its service.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, null);
        assertNotNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    @Test
    public void withoutStorageAccessThePermissionIsAskedAndADenialDropsTheRequest() {
        allowWriteSettings(true);
        // Storage is not granted, so nothing starts and the activity requests the storage
        // permission instead.
        assertFalse(choose(3));
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED; after it, the pending action is dropped and no
        // service starts.
        activity.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {-1});
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    @Test
    public void withoutTelephonyThereIsNoRingtoneEntry() {
        assertNotNull(group(rowMenu(), 1));
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // rowMenu rebuilds the menu on each call, so with no phone radio group 1 is left out while
        // group 2 stays.
        assertNull(group(rowMenu(), 1));
        assertNotNull(group(rowMenu(), 2));
    }

    @Test
    public void withoutExternalStorageAToastSaysSo() {
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The storage check fails before any service starts, and it is reported by toast.
        assertFalse(choose(2));
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
    }
}
