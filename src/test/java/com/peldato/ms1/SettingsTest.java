/*
 * Walks the settings pages of unit "Home" one by one. It checks their validation messages, the SMS
 * order each page sends, what is stored once the network reports delivery, and what a reopened
 * page reads back. SMS permission is granted before each test, so a send never waits on a
 * permission dialog.
 */
package com.peldato.ms1;

import static com.peldato.ms1.Driver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.peldato.ms1.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Backs the ISms proxy built in longMessageGoesOutInParts: the delegating proxy passes calls
     * on to same-named methods of this object, and asBinder returns a new Binder.
     */
    public static class SmsService {
        public IBinder asBinder() {
            return new Binder();
        }
    }

    @Before
    public void grant() {
        // Granted before each test so every confirmed order is sent at once.
        grantSms();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CTDSharedPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Builds a fresh row for the group from the adapter and looks for state_checked on its switch.
     * The result therefore follows the adapter's current data rather than a row on screen.
     */
    private static boolean switchOn(SettingsActivity settings, int group) {
        ExpandableListView list = settings.getExpandableListView();
        View row = settings.getExpandableListAdapter().getGroupView(group, false, null, list);
        for (int state : row.findViewById(R.id.switch_btn).getDrawableState()) {
            if (state == android.R.attr.state_checked) {
                return true;
            }
        }
        return false;
    }

    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity page) {
        // The field's error text is where the pages show a failed check.
        return ((EditText) page.findViewById(R.id.edit_text)).getError();
    }

    private static int checked(Activity page, int group) {
        return ((RadioGroup) page.findViewById(group)).getCheckedRadioButtonId();
    }

    private static WheelView wheel(Activity page, int id) {
        return (WheelView) page.findViewById(id);
    }

    @Test
    public void switchesSendTheNewStateAndFlipOnlyWhenDelivered() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals("System settings", text(settings, R.id.title));
        tap(settings, 0, -1);
        sure();
        // The order carries the new state, 1, before the switch has moved.
        assertEquals("123456#RELAY#1#", lastSms().getText());
        report(Activity.RESULT_OK, Activity.RESULT_CANCELED);
        // Sent but not delivered, so the switch stays off and nothing is stored.
        assertFalse(switchOn(settings, 0));
        assertFalse(prefs().contains("DataRelayChecked"));
        delivered();
        assertTrue(switchOn(settings, 0));
        assertTrue(prefs().getBoolean("DataRelayChecked", false));

        String[] orders = {"TONE#0", "ARMDELAY#1", "SMSREPLY#0"};
        String[] keys = {"DataAlarmToneChecked", "DataRemoteArmingChecked", "DataSMSReplyChecked"};
        // Groups 1 to 3 each send the opposite of their state before the tap, and flip only after
        // delivery.
        for (int group = 1; group <= 3; group++) {
            boolean before = switchOn(settings, group);
            tap(settings, group, -1);
            sure();
            assertEquals("123456#" + orders[group - 1] + "#", lastSms().getText());
            delivered();
            assertEquals(!before, switchOn(settings, group));
            // The default is the old state, so a key that was never stored would fail this check.
            assertEquals(!before, prefs().getBoolean(keys[group - 1], before));
        }
    }

    @Test
    public void rfAddressPageChecksSendsAndKeepsTheAddress() throws Exception {
        SettingsActivity settings = openSettings();
        SubEditTextSwitchActivity page = openPage(settings, 4, -1, SubEditTextSwitchActivity.class);
        assertEquals("RF address", text(page, R.id.title));
        // The hint sits on the TextInputLayout two parents above the field.
        assertEquals("The RF address has 4 digits",
                ((TextInputLayout) page.findViewById(R.id.edit_text).getParent().getParent()).getHint());
        click(page, R.id.confirm);
        assertEquals("This field is required", error(page));
        type(page, R.id.edit_text, "12");
        click(page, R.id.confirm);
        assertEquals("The RF address has 4 digits", error(page));

        // Six digits are typed but four are sent and read back, so the field keeps no more than
        // four.
        type(page, R.id.edit_text, "123456");
        click(page, R.id.switch_btn);
        click(page, R.id.confirm);
        sure();
        // The 1 after RF is the switch, turned on just before.
        assertEquals("123456#RF#1#1234#", lastSms().getText());
        delivered();
        SubEditTextSwitchActivity again = reopen(page);
        assertEquals("1234", text(again, R.id.edit_text));
        assertTrue(((android.widget.Checkable) again.findViewById(R.id.switch_btn)).isChecked());
    }

    @Test
    public void changedPasswordIsUsedBySettingsAndCentre() throws Exception {
        CentreActivity centre = openCentre();
        click(centre, R.id.system_btn);
        SettingsActivity settings = next(centre, SettingsActivity.class);
        SubEditTextActivity page = openPage(settings, 5, -1, SubEditTextActivity.class);
        assertEquals("The password has 6 digits",
                ((TextInputLayout) page.findViewById(R.id.edit_text).getParent().getParent()).getHint());
        type(page, R.id.edit_text, "123");
        click(page, R.id.confirm);
        assertEquals("The password has 6 digits", error(page));
        type(page, R.id.edit_text, "654321");
        click(page, R.id.confirm);
        sure();
        // The order is signed with the old password and carries the new one.
        assertEquals("123456#PASSWORD#654321#", lastSms().getText());
        delivered();
        // After delivery the page finishes itself and the new password is stored.
        assertTrue(page.isFinishing());
        assertEquals("654321", prefs().getString("UserCtrlPassword", null));

        back(page, settings);
        tap(settings, 0, -1);
        sure();
        // Back on settings and then on the control page, every later order is signed with the new
        // password.
        assertEquals("654321#RELAY#1#", lastSms().getText());
        click(settings, R.id.back_btn);
        back(settings, centre);
        click(centre, R.id.arm_btn);
        sure();
        assertEquals("654321#ARM#", lastSms().getText());
    }

    @Test
    public void alarmNumberPagesSendEachSlotAndKeepTheList() throws Exception {
        SettingsActivity settings = openSettings();
        SubPhoneNumActivity calls = openPage(settings, 6, 0, SubPhoneNumActivity.class);
        assertEquals("Alarm call numbers", text(calls, R.id.title));
        View slot2 = calls.findViewById(R.id.sub_frame2);
        assertEquals("2", ((TextView) slot2.findViewById(R.id.sub_num)).getText().toString());
        ((EditText) slot2.findViewById(R.id.sub_edit_text)).setText("5550002");
        // This button sends at once, with no confirmation dialog to accept.
        slot2.findViewById(R.id.sub_button).performClick();
        assertEquals("123456#TEL#2#5550002#", lastSms().getText());
        delivered();
        // The five slots are stored joined by '&', so slot 2 alone gives '&5550002&&&' and slot 1
        // alone gives '5550009&&&&'.
        assertEquals("&5550002&&&", prefs().getString("DataPhoneAlarm", null));
        SubPhoneNumActivity again = reopen(calls);
        // The reopened page fills slot 2 from the stored list.
        assertEquals("5550002", ((EditText) again.findViewById(R.id.sub_frame2).findViewById(R.id.sub_edit_text)).getText().toString());
        back(again, settings);

        SubPhoneNumActivity texts = openPage(settings, 6, 1, SubPhoneNumActivity.class);
        assertEquals("Alarm SMS numbers", text(texts, R.id.title));
        View slot1 = texts.findViewById(R.id.sub_frame1);
        ((EditText) slot1.findViewById(R.id.sub_edit_text)).setText("5550009");
        slot1.findViewById(R.id.sub_button).performClick();
        assertEquals("123456#SMSTEL#1#5550009#", lastSms().getText());
        delivered();
        assertEquals("5550009&&&&", prefs().getString("DataSmsAlarm", null));
    }

    @Test
    public void zoneAttributePageSetsTypeAndFlagsPerZone() throws Exception {
        SettingsActivity settings = openSettings();
        SubZonePropertyActivity page = openPage(settings, 7, 0, SubZonePropertyActivity.class);
        assertEquals("Zone attributes", text(page, R.id.title));
        assertEquals("Normal zone", text(page, R.id.tv_value));
        // Two items on from the first zone gives zone 03 in the message.
        turn(wheel(page, R.id.wheel1), 2);
        click(page, R.id.tv_value);
        PopupWindow dropDown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(dropDown.isShowing());
        ListView types = (ListView) dropDown.getContentView();
        assertEquals(4, types.getAdapter().getCount());
        // Picking a type closes the drop-down and shows that type's name.
        types.performItemClick(null, 2, 2);
        idle();
        assertFalse(dropDown.isShowing());
        assertEquals("24-hour zone", text(page, R.id.tv_value));
        click(page, R.id.radio2);
        click(page, R.id.confirm);
        // radio2 was checked by the test. radio4 in the second group is read back on reopening
        // without ever being tapped.
        assertEquals("123456#ZONE#03#3#0#0#", lastSms().getText());
        delivered();

        // A reopened page starts on the first zone again, and turning to zone 03 shows what was
        // saved for it.
        SubZonePropertyActivity again = reopen(page);
        turn(wheel(again, R.id.wheel1), 2);
        assertEquals("24-hour zone", text(again, R.id.tv_value));
        assertEquals(R.id.radio2, checked(again, R.id.radio_group));
        assertEquals(R.id.radio4, checked(again, R.id.radio_group2));
    }

    @Test
    public void zoneSmsPageKeepsATextPerZoneWithinItsByteLimit() throws Exception {
        SettingsActivity settings = openSettings();
        SubZoneSMSActivity page = openPage(settings, 7, 1, SubZoneSMSActivity.class);
        assertEquals("Zone SMS text", text(page, R.id.title));
        type(page, R.id.edit_text, "0123456789012345678901234567890123456789");
        // A 40-character ASCII text is cut to 32, the byte limit of a zone text.
        assertEquals(32, text(page, R.id.edit_text).length());
        turn(wheel(page, R.id.wheel), 1);
        // The text belongs to the zone: turning to the next zone shows that zone's own text, which
        // is empty.
        assertEquals("", text(page, R.id.edit_text));
        type(page, R.id.edit_text, "Front door");
        click(page, R.id.confirm);
        sure();
        assertEquals("123456#ZONESMS#02#Front door#", lastSms().getText());
        delivered();

        SubZoneSMSActivity again = reopen(page);
        // The reopened page starts on zone 1, whose text is empty, and zone 2 then shows the text
        // sent for it.
        assertEquals("", text(again, R.id.edit_text));
        turn(wheel(again, R.id.wheel), 1);
        assertEquals("Front door", text(again, R.id.edit_text));
    }

    @Test
    public void homeArmPageSendsTheZoneFlags() throws Exception {
        SettingsActivity settings = openSettings();
        SubHomeArmActivity page = openPage(settings, 7, 2, SubHomeArmActivity.class);
        assertEquals("Zone home arming", text(page, R.id.title));
        // Before any turn, the second group shows radio_sub3 for the first zone.
        assertEquals(R.id.radio_sub3, checked(page, R.id.radio_group_sub2));
        // Back one from the first zone is zone 17, which shows its own choices.
        turn(wheel(page, R.id.wheel), -1);
        assertEquals(R.id.radio_sub2, checked(page, R.id.radio_group_sub));
        assertEquals(R.id.radio_sub4, checked(page, R.id.radio_group_sub2));
        click(page, R.id.radio_sub1);
        click(page, R.id.confirm);
        // Sent at once on confirm, with no dialog. 17 is the zone turned to.
        assertEquals("123456#ZONEHOME#17#0#1#1#", lastSms().getText());
        delivered();
        assertEquals(0xFFFF, prefs().getInt("DataHomeArm", 0));

        SubHomeArmActivity again = reopen(page);
        turn(wheel(again, R.id.wheel), -1);
        assertEquals(R.id.radio_sub1, checked(again, R.id.radio_group_sub));
    }

    @Test
    public void delayPageSendsTheThreeTimes() throws Exception {
        SettingsActivity settings = openSettings();
        SubDelayTimeActivity page = openPage(settings, 8, -1, SubDelayTimeActivity.class);
        assertEquals("Delay times", text(page, R.id.title));
        turn(wheel(page, R.id.wheel1), 5);
        // Only wheel1 moved, so wheel2 keeps 40.
        assertEquals(40, wheel(page, R.id.wheel2).getCurrentItem());
        click(page, R.id.confirm);
        sure();
        // Five on gave 15, so wheel1 started on 10. The other two times go out as they were.
        assertEquals("123456#DELAY#15#40#3#", lastSms().getText());
        delivered();
        assertEquals(15, wheel(reopen(page), R.id.wheel1).getCurrentItem());
    }

    @Test
    public void languagePageSendsTheChosenLanguage() throws Exception {
        SettingsActivity settings = openSettings();
        SubWheelActivity page = openPage(settings, 9, -1, SubWheelActivity.class);
        assertEquals("Language", text(page, R.id.title));
        turn(wheel(page, R.id.wheel), 1);
        click(page, R.id.confirm);
        // One on from the first language sends 1, with no confirmation dialog.
        assertEquals("123456#LANGUAGE#1#", lastSms().getText());
        delivered();
        assertEquals(1, wheel(reopen(page), R.id.wheel).getCurrentItem());
    }

    @Test
    public void longMessageGoesOutInParts() {
        // The phone's SMS service, which splitting a message asks for the subscription to use.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new SmsService()));
        SettingsActivity settings = openSettings();
        SubPhoneNumActivity page = openPage(settings, 6, 0, SubPhoneNumActivity.class);
        // Not in the GSM alphabet, so each part holds at most 67 of them.
        String number = new String(new char[40]).replace("\0", "号码");
        View slot = page.findViewById(R.id.sub_frame1);
        ((EditText) slot.findViewById(R.id.sub_edit_text)).setText(number);
        slot.findViewById(R.id.sub_button).performClick();
        // The number has 80 characters, so the whole order runs to 13 + 80 + 1 = 94, more than one
        // part holds.
        String whole = "123456#TEL#1#" + number + "#";
        String last = lastSms().getText();
        // lastSms holds the last part sent, so it is shorter than the whole order and ends it.
        assertTrue(last.length() < whole.length() && whole.endsWith(last));
    }
}
