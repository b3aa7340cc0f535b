/*
 * Drives the unit's control page through its commands. It checks the SMS each command sends, the
 * permission flow before sending, and the dialogs and toasts shown as the network reports the sent
 * and delivered results.
 */
package com.peldato.ms1;

import static com.peldato.ms1.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CentreTest {

    private static final String[] SEND_SMS = {Manifest.permission.SEND_SMS};

    @Test
    public void armAsksForSmsPermissionThenSendsAndShowsTheReports() throws Exception {
        CentreActivity centre = openCentre();
        // Kept so that assertSame can show no message went out before permission was given.
        Object before = lastSms();
        click(centre, R.id.arm_btn);
        assertEquals("Send this command to the unit?", dialogText());
        sure();
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(centre).getLastRequestedPermission().requestedPermissions[0]);
        assertSame(before, lastSms());

        grantSms();
        // The test answers the permission request itself, as the system would after the user
        // allows it.
        centre.onRequestPermissionsResult(0, SEND_SMS, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("5551", lastSms().getDestinationAddress());
        assertEquals("123456#ARM#", lastSms().getText());
        // The progress dialog, kept to check that a delivered report closes it.
        Dialog sending = ShadowDialog.getLatestDialog();
        assertEquals("Sending…", dialogText());
        // Plays the network: a sent report with RESULT_OK turns the dialog text to waiting, and
        // the delivery report ends with the toast.
        lastSms().getSentIntent().send(centre, Activity.RESULT_OK, null);
        idle();
        assertEquals("Sent, waiting for delivery…", dialogText());
        lastSms().getDeliveryIntent().send(centre, Activity.RESULT_OK, null);
        idle();
        assertEquals("The unit received the command", ShadowToast.getTextOfLatestToast());
        assertFalse(sending.isShowing());

        click(centre, R.id.disarm_btn);
        sure();
        assertEquals("123456#DISARM#", lastSms().getText());
        // A failed send and a cancelled delivery each show a toast, and the delivery toast is the
        // latest.
        report(SmsManager.RESULT_ERROR_NO_SERVICE, Activity.RESULT_CANCELED);
        assertTrue(ShadowToast.showedToast("Sending failed: no service"));
        assertEquals("The command was not delivered", ShadowToast.getTextOfLatestToast());

        click(centre, R.id.home_btn);
        sure();
        assertEquals("123456#HOME#", lastSms().getText());
        // The page is destroyed and built again before the report comes, and the delivery toast
        // still shows.
        reopen(centre);
        delivered();
        assertEquals("The unit received the command", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionExplainsOrAsksAgain() {
        CentreActivity centre = openCentre();
        Object before = lastSms();
        click(centre, R.id.arm_btn);
        sure();
        // With a rationale due, a refusal offers to ask again, and OK makes a new request.
        shadowOf(centre.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true);
        centre.onRequestPermissionsResult(0, SEND_SMS, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("Sending commands needs permission to send SMS. Ask again?", dialogText());
        Object firstRequest = shadowOf(centre).getLastRequestedPermission();
        sure();
        assertNotSame(firstRequest, shadowOf(centre).getLastRequestedPermission());

        // Without a rationale, a refusal only explains, and still nothing is sent.
        shadowOf(centre.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, false);
        centre.onRequestPermissionsResult(0, SEND_SMS, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(dialogText().startsWith("SMS permission is refused."));
        assertSame(before, lastSms());
    }

    @Test
    public void queryPageSendsItsFourQueries() {
        // Granted before opening, so the dialog each button shows is the confirmation and sure()
        // sends at once.
        grantSms();
        CentreActivity centre = openCentre();
        click(centre, R.id.query_btn);
        QueryActivity query = next(centre, QueryActivity.class);
        assertEquals("System query", text(query, R.id.title));
        int[] buttons = {R.id.iemi_btn, R.id.state_btn, R.id.version_btn, R.id.gsm_signal_btn};
        String[] orders = {"IMEI?", "STATE?", "VERSION?", "CSQ?"};
        // Each of the four buttons sends its order, between the password and a closing '#', to
        // phone 5551.
        for (int i = 0; i < buttons.length; i++) {
            click(query, buttons[i]);
            sure();
            assertEquals("123456#" + orders[i] + "#", lastSms().getText());
            assertEquals("5551", lastSms().getDestinationAddress());
        }
    }
}
