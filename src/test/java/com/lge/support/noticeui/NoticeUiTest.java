/*
 * Tests the permission-notice library, PermissionHelper and NoticeUIActivity, driven in two ways.
 * Caller is an activity that calls requestPermissionsWithDisclosure. Caller2 starts
 * NoticeUIActivity itself with binders for a NoticeService and a NoticeClient, the way a service
 * would. The screen shows the texts of a GetAccountsPermissionUi provider, and Accept leads to the
 * system request that Device.permissions answers. An activity learns the outcome from its result
 * code, a service through onShow or onHide. Further tests cover the move from NOT_GRANTED to
 * NOT_GRANTED_FIXED and the denied dialog, the disclosure screen's record, a second request while
 * the screen is open, and PermissionHelper's answers.
 */
package com.lge.support.noticeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.lgaccount.kcc.GetAccountsPermissionUi;
import com.lge.stubs.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J20: the permission-notice library, as an activity or a service of the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class NoticeUiTest {

    static final String[] CONTACTS = {Manifest.permission.GET_ACCOUNTS};

    /** An activity that asks for the permission before it shows anything and ends once it has it. */
    public static class Caller extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // When this returns false nothing has to be asked and the activity ends at once with
            // RESULT_OK; when true it stays open while the notice and the system request run, and
            // the tests then see it end with RESULT_OK. The disclosure extra defaults to true.
            if (!PermissionHelper.requestPermissionsWithDisclosure(this, CONTACTS, new GetAccountsPermissionUi(),
                    getIntent().getBooleanExtra("disclosure", true))) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    static Device device() {
        Device device = new Device();
        // Caller must be registered with the package manager before the device can start it.
        shadowOf(device.app.getPackageManager()).addActivityIfNotPresent(new ComponentName(device.app, Caller.class));
        return device;
    }

    static View shown(Device device, String text) {
        // Looks for a view showing exactly this text anywhere in the top activity's window; the
        // tests treat null as not shown.
        return Device.findByText(device.top().getWindow().getDecorView(), text);
    }

    @Test
    public void anActivityGetsItsPermissionAfterTheNotice() {
        Device device = device();
        device.startForResult(new Intent(device.app, Caller.class));
        assertEquals(NoticeUIActivity.class, device.top().getClass());
        assertNotNull(shown(device, "Account needs the permissions below. Tap Accept to continue."));
        assertNotNull(shown(device, "Contacts"));
        assertNotNull(shown(device, "Used to find the Google accounts on this device for sign-in."));
        // Scrolling hands the header's row back for a permission row: its message still shows.
        ListView list = (ListView) device.top().findViewById(AppResources.IdResources.permissions_listview);
        // Row 0 is the header; handing its view back as convertView for row 2, as scrolling does,
        // must still give a permission row with a message of non-zero text size.
        View row = list.getAdapter().getView(2, list.getAdapter().getView(0, null, list), list);
        assertTrue(((TextView) row.findViewById(AppResources.IdResources.messageview)).getTextSize() > 0);
        device.click("Accept");
        // Answers the system permission request with a grant.
        device.permissions(true);

        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        assertTrue(device.stack.isEmpty());
        assertEquals(PermissionHelper.PermissionState.GRANTED, PermissionHelper.getPermissionState(device.app, CONTACTS[0]));
    }

    /** A service's two binders: it is asked for the provider and told how the request ended. */
    static class Caller2 {
        /**
         * Records in order each call the library makes on either binder; getExtras hands over the
         * provider under "ui_provider", and the tests see only getExtras, onShow and onHide
         * called.
         */
        final List<String> calls = new ArrayList<>();
        final NoticeService.Stub service = new NoticeService.Stub() {
            @Override public List<String> getNotices() { calls.add("getNotices"); return null; }
            @Override public ComponentName getComponent() { calls.add("getComponent"); return null; }
            @Override public boolean isActive() { calls.add("isActive"); return true; }
            @Override public Bundle getExtras() {
                calls.add("getExtras");
                Bundle extras = new Bundle();
                extras.putSerializable("ui_provider", new GetAccountsPermissionUi());
                return extras;
            }
        };
        final NoticeClient.Stub client = new NoticeClient.Stub() {
            @Override public void onShow() { calls.add("onShow"); }
            @Override public void onHide() { calls.add("onHide"); }
        };

        Intent request(Device device) {
            Bundle binders = new Bundle();
            binders.putBinder("com.lge.app.noticeui.client_binder", client);
            binders.putBinder("com.lge.app.noticeui.service_binder", service);
            // SINGLE_TOP with CLEAR_TOP lets a second request reach the screen already open
            // instead of stacking another, which the test of a second service relies on.
            return new Intent(device.app, NoticeUIActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("com.lge.app.noticeui.permissions", CONTACTS)
                    .putExtra("com.lge.app.noticeui.binder", binders);
        }
    }

    @Test
    public void aServiceHandsInItsBindersAndHearsHowItEnded() {
        Device device = device();
        Caller2 caller = new Caller2();
        device.start(caller.request(device));
        // No Accept is clicked here: a denial is reported as onHide and a grant as onShow, and
        // each time the service is asked only for its extras.
        device.permissions(false);
        assertEquals(List.of("getExtras", "onHide"), caller.calls);
        assertTrue(device.stack.isEmpty());

        caller.calls.clear();
        device.start(caller.request(device));
        device.permissions(true);
        assertEquals(List.of("getExtras", "onShow"), caller.calls);
        assertTrue(device.stack.isEmpty());
    }

    @Test
    public void theNoticeShowsUntilAcceptedThenOnlyWhenAskedFor() {
        Device device = device();
        Intent without = new Intent(device.app, Caller.class).putExtra("disclosure", false);
        device.startForResult(without);
        // Even without disclosure the notice shows while it has never been accepted.
        assertNotNull(shown(device, "Accept"));
        device.click("Accept");
        device.permissions(true);
        assertEquals(Activity.RESULT_OK, device.lastResultCode);

        // Granted and accepted: nothing is shown.
        device.lastResultCode = 0;
        device.startForResult(without);
        assertEquals(Activity.RESULT_OK, device.lastResultCode);
        assertTrue(device.stack.isEmpty());

        // Taken back in the settings: without disclosure the system is asked at once, with it the notice shows again.
        shadowOf(device.app).denyPermissions(CONTACTS);
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(CONTACTS[0], true);
        device.startForResult(without);
        // Without disclosure the system request opens straight away; backing out of it ends the
        // request with RESULT_CANCELED.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", device.topRecord().intent.getAction());
        device.back();
        assertEquals(Activity.RESULT_CANCELED, device.lastResultCode);
        assertTrue(device.stack.isEmpty());
        device.startForResult(new Intent(device.app, Caller.class));
        assertNotNull(shown(device, "Account needs the permissions below. Tap Accept to continue."));
        device.click("Accept");
        device.permissions(true);
        assertEquals(Activity.RESULT_OK, device.lastResultCode);
    }

    @Test
    public void aPermissionDeniedForGoodGetsTheDeniedDialog() {
        Device device = device();
        Caller2 caller = new Caller2();
        device.start(caller.request(device));
        device.permissions(false);
        // One denial gives NOT_GRANTED and the second gives NOT_GRANTED_FIXED, which
        // hasForceDeniedPermission reports as true.
        assertEquals(PermissionHelper.PermissionState.NOT_GRANTED, PermissionHelper.getPermissionState(device.app, CONTACTS[0]));
        device.start(caller.request(device));
        device.permissions(false);
        assertEquals(PermissionHelper.PermissionState.NOT_GRANTED_FIXED, PermissionHelper.getPermissionState(device.app, CONTACTS[0]));
        assertTrue(PermissionHelper.hasForceDeniedPermission(device.app, CONTACTS));

        caller.calls.clear();
        device.start(caller.request(device));
        // A third request shows the denied dialog instead of the system request, titled with the
        // app's label and listing the denied permissions' labels with the way to Settings.
        android.app.AlertDialog denied = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(denied.isShowing());
        assertEquals("Account", shadowOf(denied).getTitle().toString());
        assertTrue(shadowOf(denied).getMessage().toString().endsWith("- Contacts\n\n"
                + "Go to Settings > Apps & notifications > App info > Account > Permissions to allow them."));
        // The positive button opens the app's details in Settings; after coming back, the negative
        // button ends the request with onHide.
        denied.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", device.topRecord().intent.getAction());
        device.back();
        denied.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        device.settle();
        assertEquals(List.of("getExtras", "onHide"), caller.calls);
        assertTrue(device.stack.isEmpty());
    }

    @Test
    public void theDisclosureScreenRecordsTheAcceptance() {
        Device device = device();
        shadowOf(device.app).grantPermissions(CONTACTS);
        Caller2 caller = new Caller2();
        // With disclosure_ui and the permission already granted, the disclosure screen shows;
        // Accept adds the package to DisclosureAppList for the current user and reports onShow.
        device.start(caller.request(device).putExtra("com.lge.app.noticeui.disclosure_ui", true));
        assertEquals("Account", device.top().getTitle().toString());
        assertNotNull(shown(device, "Account uses these permissions:"));
        assertNotNull(shown(device, "You can change them in Settings > Apps & notifications > App info > Account > Permissions."));
        assertFalse(com.lge.content.pm.DisclosureAppList.isInDisclosureAppList(device.app, device.app.getUserId(), "com.lge.lgaccount"));
        device.click("Accept");
        assertTrue(com.lge.content.pm.DisclosureAppList.isInDisclosureAppList(device.app, device.app.getUserId(), "com.lge.lgaccount"));
        assertEquals(List.of("getExtras", "onShow"), caller.calls);
        assertTrue(device.stack.isEmpty());
    }

    @Test
    public void aSecondServiceAskingWhileTheScreenIsOpenIsAnsweredToo() {
        Device device = device();
        shadowOf(device.app).grantPermissions(CONTACTS);
        Caller2 first = new Caller2();
        Caller2 second = new Caller2();
        device.start(first.request(device).putExtra("com.lge.app.noticeui.disclosure_ui", true));
        device.start(second.request(device));
        // The second request is only asked for its extras while the first one's screen is open;
        // Accept then answers both with onShow.
        assertEquals(List.of("getExtras"), second.calls);
        device.click("Accept");
        assertEquals(List.of("getExtras", "onShow"), first.calls);
        assertEquals(List.of("getExtras", "onShow"), second.calls);
        assertTrue(device.stack.isEmpty());
    }

    @Test
    public void answersLabelsUngrantedPermissionsAndTheSettingsScreen() {
        Device device = device();
        String[] asked = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS};
        // The label is the permission's group, Contacts; an unknown permission name throws
        // IllegalArgumentException.
        assertEquals("Contacts", PermissionHelper.getPermissionLabel(device.app, Manifest.permission.GET_ACCOUNTS).toString());
        try {
            PermissionHelper.getPermissionLabel(device.app, "no.such.permission");
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
        }
        // Of the two permissions asked, only GET_ACCOUNTS is reported ungranted with this
        // provider; with no provider none is reported.
        assertEquals(List.of(Manifest.permission.GET_ACCOUNTS), List.of(PermissionHelper.getUngrantedPermissions(device.app, asked, new GetAccountsPermissionUi())));
        assertEquals(0, PermissionHelper.getUngrantedPermissions(device.app, asked, null).length);
        // The mandatory check fails with GetAccountsPermissionUi while GET_ACCOUNTS is ungranted,
        // passes with DefaultNoticeUiProvider, and fails for an empty list.
        assertFalse(PermissionHelper.areMandatoryPermissionsGranted(device.app, asked, new GetAccountsPermissionUi()));
        assertTrue(PermissionHelper.areMandatoryPermissionsGranted(device.app, asked, new DefaultNoticeUiProvider()));
        assertFalse(PermissionHelper.areMandatoryPermissionsGranted(device.app, new String[0], new GetAccountsPermissionUi()));

        // Without MANAGE_PERMISSIONS the intent opens the app's details by a package: URI in a new
        // task; once that permission is granted, the proxy action is used instead, with the
        // package name as an extra and no data.
        Intent settings = PermissionHelper.createPermissionSettingsIntent(device.app);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.lge.lgaccount", settings.getDataString());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        shadowOf(device.app).grantPermissions("com.lge.permission.MANAGE_PERMISSIONS");
        settings = PermissionHelper.createPermissionSettingsIntent(device.app);
        assertEquals("com.lge.android.intent.action.MANAGE_APP_PERMISSIONS_PROXY", settings.getAction());
        assertEquals("com.lge.lgaccount", settings.getStringExtra("com.lge.intent.extra.PACKAGE_NAME"));
        assertNull(settings.getData());
    }
}
