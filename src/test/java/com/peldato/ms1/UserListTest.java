/*
 * Robolectric tests drive the stored-unit list screen and its edit form. They cover list rows,
 * form validation, numbering of repeated names, editing, swipe-to-delete, opening a unit, and the
 * double back press to exit. Each test seeds units with storeUnit, opens the list, and moves
 * between screens with next and back, which are imported statically from Driver. Results are
 * checked on screen through rows and field errors, and in storage through a fresh CtdDatabase.
 */
package com.peldato.ms1;

import static com.peldato.ms1.Driver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {

    /**
     * Builds a new CtdDatabase on the Robolectric application for each call, so every check reads
     * stored data back through its own instance.
     */
    private static CtdDatabase db() {
        return new CtdDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Sets all three fields before pressing save, so one call checks the whole form at once; an
     * empty string leaves a field blank.
     */
    private static void fill(UserEditActivity form, String name, String password, String phone) {
        ((EditText) form.findViewById(R.id.user_name)).setText(name);
        ((EditText) form.findViewById(R.id.user_ctrl_password)).setText(password);
        ((EditText) form.findViewById(R.id.user_alarm_phone)).setText(phone);
        click(form, R.id.user_save_btn);
    }

    /**
     * Returns the error shown on the EditText, or null when the field has none.
     */
    private static CharSequence error(Activity form, int id) {
        return ((EditText) form.findViewById(id)).getError();
    }

    @Test
    public void listShowsStoredUnits() {
        storeUnit("Home", "123456", "5551");
        storeUnit("Shop", "654321", "5552");
        // The expected string shows each row name followed by a semicolon, in the order the units
        // were stored.
        assertEquals("Home;Shop;", rows(openList()));
    }

    @Test
    public void addingChecksTheFormAndNumbersRepeatedNames() {
        storeUnit("Home", "123456", "5551");
        // With Home and Home(1) already taken, a new unit named Home is expected to be saved as
        // Home(2).
        storeUnit("Home(1)", "123456", "5552");
        UserLoginActivity list = openList();
        click(list, R.id.add_btn);
        UserEditActivity form = next(list, UserEditActivity.class);

        fill(form, "", "", "");
        assertEquals("This field is required", error(form, R.id.user_name));
        assertEquals("This field is required", error(form, R.id.user_ctrl_password));
        assertEquals("This field is required", error(form, R.id.user_alarm_phone));
        // Phone 5551 already belongs to Home, and a five-character password is one short of six.
        // Both errors appear and the form stays open.
        fill(form, "Home", "12345", "5551");
        assertEquals("The control password has 6 characters", error(form, R.id.user_ctrl_password));
        assertEquals("This phone number is already stored", error(form, R.id.user_alarm_phone));
        assertFalse(form.isFinishing());

        // A repeated name is not an error: the form saves, finishes, and the unit takes the
        // numbered name checked below.
        fill(form, "Home", "111111", "5553");
        assertTrue(form.isFinishing());
        back(form, list);
        assertEquals("Home;Home(1);Home(2);", rows(list));
        assertEquals("5553", db().getUserInfo("Home(2)").getString("UserPhone"));
    }

    @Test
    public void editingFillsTheFormAndReplacesTheUnit() {
        storeUnit("Home", "123456", "5551");
        UserLoginActivity list = openList();
        RecyclerView rows = (RecyclerView) list.findViewById(android.R.id.list);
        // Tapping the row's settings button opens the form prefilled with that unit; tapping the
        // row itself opens CentreActivity instead.
        rows.getChildAt(0).findViewById(R.id.set_btn).performClick();
        UserEditActivity form = next(list, UserEditActivity.class);
        assertEquals("Home", text(form, R.id.user_name));
        assertEquals("123456", text(form, R.id.user_ctrl_password));
        assertEquals("5551", text(form, R.id.user_alarm_phone));

        // Saving under the unchanged name replaces the unit, so only one Home row remains.
        fill(form, "Home", "222222", "5559");
        back(form, list);
        assertEquals("Home;", rows(list));
        Bundle stored = db().getUserInfo("Home");
        assertEquals("222222", stored.getString("UserCtrlPassword"));
        assertEquals("5559", stored.getString("UserPhone"));
    }

    @Test
    public void deletingSwipesTheRowOpenAndConfirms() {
        storeUnit("Home", "123456", "5551");
        storeUnit("Shop", "654321", "5552");
        UserLoginActivity list = openList();
        RecyclerView rows = (RecyclerView) list.findViewById(android.R.id.list);
        View row = rows.getChildAt(1);
        // Swipes the second row, Shop, starting 10 pixels inside its right edge with a negative
        // offset of half its width. The row must then be scrolled by exactly the delete view's
        // width.
        swipe(rows, row, row.getWidth() - 10, -row.getWidth() / 2f);
        View delete = row.findViewById(R.id.del_view);
        assertEquals(delete.getWidth(), row.getScrollX());

        delete.performClick();
        idle();
        assertEquals("Delete Shop?", dialogText());
        // Confirming removes the unit from both the list and the database.
        sure();
        assertEquals("Home;", rows(list));
        assertEquals(Arrays.asList("Home"), db().getUserNames());
    }

    @Test
    public void openingAUnitHandsOnItsSettingsAndSavesWhatThePagesLeft() {
        storeUnit("Home", "123456", "5551");
        UserLoginActivity list = openList();
        ((RecyclerView) list.findViewById(android.R.id.list)).getChildAt(0).performClick();
        CentreActivity centre = next(list, CentreActivity.class);
        assertEquals("5551", centre.getIntent().getStringExtra("UserPhone"));
        // Since getIntExtra falls back to 0, reading 10 proves the extra was actually put.
        assertEquals(10, centre.getIntent().getIntExtra("DataDelayDefence", 0));

        // Values committed to this preferences file while CentreActivity is open must move into
        // the unit's settings and user info on return, and the file must be left empty.
        SharedPreferences prefs = list.getSharedPreferences("CTDSharedPreferences", Context.MODE_PRIVATE);
        prefs.edit().putInt("DataLanguage", 1).putString("UserCtrlPassword", "777777").commit();
        back(centre, list);
        assertEquals(1, db().getSettings("Home").getInt("DataLanguage"));
        assertEquals("777777", db().getUserInfo("Home").getString("UserCtrlPassword"));
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void leavingTakesTwoBackPressesWithinTwoSeconds() {
        UserLoginActivity list = openList();
        list.onBackPressed();
        assertFalse(list.isFinishing());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Waiting 2.1 seconds lets the first press lapse. The next press counts as a new first
        // press, and only the third press, within two seconds of it, finishes the activity.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        list.onBackPressed();
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }
}
