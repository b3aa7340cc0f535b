/*
 * Checks rules held inside single parts of the app: how unit settings are stored and read back,
 * and how zone types pack into one long. It also covers the byte limit of zone texts, swiping unit
 * rows open and shut, the checkable button's saved state, and where wheels wrap or stop.
 */
package com.peldato.ms1;

import static com.peldato.ms1.Driver.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.peldato.checkableimagebutton.CheckableImageButton;
import com.peldato.ms1.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new unit reads defaults from the database, among them tone on, relay off and an alarm
     * delay of 40.
     */
    @Test
    public void settingsAreStoredByFieldTypeAndUnknownKeysSkipped() {
        storeUnit("Home", "123456", "5551");
        CtdDatabase db = new CtdDatabase(app());
        Bundle defaults = db.getSettings("Home");
        assertTrue(defaults.getBoolean("DataAlarmToneChecked"));
        assertFalse(defaults.getBoolean("DataRelayChecked"));
        assertEquals(40, defaults.getInt("DataDelayAlarm"));
        assertEquals("5551", defaults.getString("UserPhone"));

        Bundle settings = new Bundle();
        settings.putBoolean("DataRFChecked", true);
        settings.putBoolean("DataAlarmToneChecked", false);
        settings.putInt("DataLanguage", 1);
        settings.putInt("DataHomeArm3", 5);
        // A value above 32 bits checks that long fields keep their high half.
        settings.putLong("DataArmingAttrType", 3L << 32);
        settings.putString("DataRFCode", "1234");
        settings.putString("UserPhone", "5559");
        settings.putString("SPUserLogin", "Home");
        settings.putString("Unknown", "x");
        db.saveSettings("Home", settings);
        // Saved twice to show that a repeated save neither fails nor adds a unit, as getUserNames
        // later proves.
        db.saveSettings("Home", settings);

        Bundle stored = db.getSettings("Home");
        assertTrue(stored.getBoolean("DataRFChecked"));
        assertFalse(stored.getBoolean("DataAlarmToneChecked"));
        assertEquals(1, stored.getInt("DataLanguage"));
        assertEquals(5, stored.getInt("DataHomeArm3"));
        assertEquals(3L << 32, stored.getLong("DataArmingAttrType"));
        assertEquals("1234", stored.getString("DataRFCode"));
        assertEquals("5559", stored.getString("UserPhone"));
        // This key is not in the saved bundle, so the stored value is still the default.
        assertEquals(10, stored.getInt("DataDelayDefence"));
        assertFalse(stored.containsKey("Unknown"));
        assertEquals(Arrays.asList("Home"), db.getUserNames());

        // After the upgrade only the unit added afterwards is listed, so the upgrade leaves no
        // earlier unit.
        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        db.insertUser("Shop", "654321", "5552");
        assertEquals(Arrays.asList("Shop"), db.getUserNames());
        db.close();
    }

    @Test
    public void zoneTypesTakeTwoBitsEachUpToTheSeventeenthZone() throws Exception {
        grantSms();
        SettingsActivity settings = openSettings();
        SubZonePropertyActivity page = openPage(settings, 7, 0, SubZonePropertyActivity.class);
        // One item back from the first zone lands on zone 17, as the zone number in the message
        // shows.
        turn((WheelView) page.findViewById(R.id.wheel1), -1);
        click(page, R.id.tv_value);
        ListView types = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Picks the fourth entry of the drop-down list by position.
        types.performItemClick(null, 3, 3);
        click(page, R.id.confirm);
        assertEquals("123456#ZONE#17#4#1#0#", lastSms().getText());
        delivered();
        // Zone n keeps its type in bits 2(n - 1) and 2(n - 1) + 1. Zone 17 therefore uses bits 32
        // and 33, and type 3 reads as 3L << 32.
        assertEquals(3L << 32, app().getSharedPreferences("CTDSharedPreferences", 0).getLong("DataArmingAttrType", 0));

        SubZonePropertyActivity again = reopen(page);
        // Zone 1 is untouched, then zone 17 shows its stored type, then zone 16 is untouched
        // again.
        assertEquals("Normal zone", text(again, R.id.tv_value));
        turn((WheelView) again.findViewById(R.id.wheel1), -1);
        assertEquals("Bypassed zone", text(again, R.id.tv_value));
        turn((WheelView) again.findViewById(R.id.wheel1), -1);
        assertEquals("Normal zone", text(again, R.id.tv_value));
    }

    @Test
    public void zoneTextFilterCountsOtherThanAsciiAsFourBytes() {
        SettingsActivity settings = openSettings();
        SubZoneSMSActivity page = openPage(settings, 7, 1, SubZoneSMSActivity.class);
        EditText input = (EditText) page.findViewById(R.id.edit_text);
        // Thirty ASCII characters count 30 bytes of a 32-byte limit.
        String thirty = "012345678901234567890123456789";
        input.setText(thirty);
        input.getText().append("abc");
        // Only two of the three appended letters fit: 30 + 2 = 32.
        assertEquals(thirty + "ab", input.getText().toString());
        input.setText(thirty);
        input.getText().append("é");
        // é counts 4 bytes, so 30 + 4 = 34 is refused whole and nothing is added.
        assertEquals(thirty, input.getText().toString());
        input.setText(thirty.substring(2) + "é");
        // 28 + 4 = 32 fits exactly, and one more letter would make 33.
        assertEquals(thirty.substring(2) + "é", input.getText().toString());
        input.getText().append("x");
        assertEquals(thirty.substring(2) + "é", input.getText().toString());
        // Replacing the whole text counts only the result, so a full text can be swapped for a
        // short one.
        input.getText().replace(0, input.length(), "x");
        assertEquals("x", input.getText().toString());
    }

    @Test
    public void rowOpensPastHalfItsActionAndADownElsewhereClosesIt() {
        storeUnit("Home", "123456", "5551");
        storeUnit("Shop", "654321", "5552");
        UserLoginActivity list = openList();
        RecyclerView rows = (RecyclerView) list.findViewById(android.R.id.list);
        View first = rows.getChildAt(0);
        View second = rows.getChildAt(1);
        // Width of the hidden delete action, which is how far an open row is scrolled.
        int action = first.findViewById(R.id.del_view).getWidth();

        // Dragged left a third of the action width, less than half, so the row springs back shut.
        swipe(rows, first, first.getWidth() - 10, -action / 3f);
        assertEquals(0, first.getScrollX());
        // Two thirds is past half, so the row opens all the way to the action width.
        swipe(rows, first, first.getWidth() - 10, -action * 2f / 3);
        assertEquals(action, first.getScrollX());

        // A tap on another row, given as a drag of zero, closes the open row and leaves the tapped
        // one shut.
        swipe(rows, second, 10, 0);
        assertEquals(0, first.getScrollX());
        assertEquals(0, second.getScrollX());
    }

    @Test
    public void checkableButtonTogglesOnClickAndKeepsItsStateWhenSaved() {
        SettingsActivity settings = openSettings();
        SubEditTextSwitchActivity page = openPage(settings, 4, -1, SubEditTextSwitchActivity.class);
        CheckableImageButton button = (CheckableImageButton) page.findViewById(R.id.switch_btn);
        assertFalse(button.isChecked());
        button.performClick();
        assertTrue(button.isChecked());
        assertTrue(contains(button.getDrawableState(), android.R.attr.state_checked));

        Parcel parcel = Parcel.obtain();
        // A round trip through a Parcel, as a saved state goes, read back with the button's class
        // loader.
        parcel.writeParcelable(button.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        Parcelable saved = parcel.readParcelable(CheckableImageButton.class.getClassLoader());
        CheckableImageButton built = new CheckableImageButton(page);
        built.onRestoreInstanceState(saved);
        assertTrue(built.isChecked());
        built.performClick();
        assertTrue(built.isChecked());
    }

    private static boolean contains(int[] states, int state) {
        for (int s : states) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cyclicWheelsWrapAndOthersStopAtTheirEnds() {
        SettingsActivity settings = openSettings();
        SubDelayTimeActivity delays = openPage(settings, 8, -1, SubDelayTimeActivity.class);
        WheelView minutes = (WheelView) delays.findViewById(R.id.wheel3);
        // Four back ends on 99, and two on from there ends on 1. The wheel therefore wraps over
        // 100 items: 99 + 2 = 101 wraps to 1.
        turn(minutes, -4);
        assertEquals(99, minutes.getCurrentItem());
        turn(minutes, 2);
        assertEquals(1, minutes.getCurrentItem());
        back(delays, settings);

        WheelView languages = (WheelView) openPage(settings, 9, -1, SubWheelActivity.class).findViewById(R.id.wheel);
        // The language wheel stops at its ends: one back from 0 stays 0, and three on stops at 1,
        // its last item.
        turn(languages, -1);
        assertEquals(0, languages.getCurrentItem());
        turn(languages, 3);
        assertEquals(1, languages.getCurrentItem());
    }
}
