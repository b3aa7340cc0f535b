/*
 * Shows device settings as an expandable list whose group positions index ten-entry tables of
 * behaviour, icons and child rows, and turns taps on groups into SMS commands or sub pages. Groups
 * 0 to 3 are on/off switches. A tap on one sends the opposite of its current state through
 * SmsSender. switchStates changes only when a delivery broadcast with RESULT_OK comes back; the
 * new value is then saved to shared preferences and the list is redrawn. Groups 4, 5, 8 and 9 open
 * a sub page directly, and groups 6 and 7 expand into child rows that open sub pages. Sub pages
 * get the phone, the control password and current values from this activity's launch extras, and a
 * successful password change that returns here replaces the password used afterwards.
 */
package com.peldato.ms1;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingsActivity extends ExpandableListActivity {
    // Group behaviour: toggle switch, expandable child list, or separate sub page
    private static final int TYPE_CHECK = 0;
    private static final int TYPE_EXPAND = 1;
    private static final int TYPE_PAGE = 2;

    /**
     * Indexed by group position, like groupIcons and childIds in GroupAdapter. Positions 0 to 3
     * are switches and map one to one onto switchStates, 6 and 7 have child rows, and the rest
     * open pages.
     */
    private final int[] groupTypes = new int[] { TYPE_CHECK, TYPE_CHECK,
            TYPE_CHECK, TYPE_CHECK, TYPE_PAGE, TYPE_PAGE, TYPE_EXPAND,
            TYPE_EXPAND, TYPE_PAGE, TYPE_PAGE };

    /**
     * Last confirmed on/off state of switch groups 0 to 3. It is seeded from the launch extras in
     * onCreate and changed only by resultReceiver after a successful delivery. sendSwitchCommand
     * reads it to decide which opposite value to send.
     */
    private final boolean[] switchStates = new boolean[4];

    private SharedPreferences prefs;
    /**
     * Launch extras, kept for the whole life of the activity and never updated after onCreate.
     * launchSubPage copies values from them into each sub page's intent.
     */
    private Bundle extras;

    private GroupAdapter adapter;
    private SmsSender commandSender;

    /**
     * Position of the expandable group currently open, or -1 before any has opened. It is used to
     * close that group when another expandable group expands.
     */
    private int expandedGroup = -1;
    private String userPhone, userPassword;

    /**
     * Used for page groups, which have no child rows, so the child index is always 0 and only the
     * group position picks the page.
     */
    private void openSubPage(int type) {
        launchSubPage(type, 0);
    }

    /**
     * Builds the intent for a sub page from a group position (type) and a child position
     * (subType). Each matched branch sets order to the string resource used as the sub page's
     * title, picks the activity class and copies the relevant launch extras into IntentData1 to
     * IntentData3. Unmatched combinations set order to -1. For example, group 7 with child 2 opens
     * SubHomeArmActivity with the three DataHomeArm values.
     */
    private void launchSubPage(int type, int subType) {
        Intent targetIntent = new Intent();
        targetIntent.putExtra("UserPhone", userPhone);
        targetIntent.putExtra("UserCtrlPassword", userPassword);
        int order;
        switch (type) {
            case 4:
                order = R.string.setting_sub_rf_switch;
                targetIntent.setClass(this, SubEditTextSwitchActivity.class);
                targetIntent.putExtra("IntentData1",
                        extras.getString("DataRFCode"));
                targetIntent.putExtra("IntentData2",
                        extras.getBoolean("DataRFChecked"));
                break;
            case 5:
                order = R.string.setting_sub_change_password;
                targetIntent.setClass(this, SubEditTextActivity.class);
                break;
            case 6:
                // Both children of group 6 open SubPhoneNumActivity. They differ only in the title
                // resource and in which string extra is passed as IntentData1.
                switch (subType) {
                    case 0:
                        order = R.string.setting_sub_set_phone;
                        targetIntent.setClass(this, SubPhoneNumActivity.class);
                        targetIntent.putExtra("IntentData1",
                                extras.getString("DataPhoneAlarm"));
                        break;
                    case 1:
                        order = R.string.setting_sub_set_sms;
                        targetIntent.setClass(this, SubPhoneNumActivity.class);
                        targetIntent.putExtra("IntentData1",
                                extras.getString("DataSmsAlarm"));
                        break;
                    default:
                        order = -1;
                        break;
                }
                break;
            case 7:
                switch (subType) {
                    case 0:
                        order = R.string.setting_sub_zone_attr;
                        targetIntent.setClass(this, SubZonePropertyActivity.class);
                        targetIntent.putExtra("IntentData1",
                                extras.getLong("DataArmingAttrType"));
                        targetIntent.putExtra("IntentData2",
                                extras.getInt("DataArmingAttrIsSilent"));
                        targetIntent.putExtra("IntentData3",
                                extras.getInt("DataArmingAttrIsSilent2"));
                        break;
                    case 1:
                        order = R.string.setting_sub_zone_sms;
                        targetIntent.setClass(this, SubZoneSMSActivity.class);
                        targetIntent.putExtra("IntentData1",
                                extras.getString("DataArmingSMS"));
                        break;
                    case 2:
                        order = R.string.setting_sub_zone_home;
                        targetIntent.setClass(this, SubHomeArmActivity.class);
                        targetIntent.putExtra("IntentData1",
                                extras.getInt("DataHomeArm"));
                        targetIntent.putExtra("IntentData2",
                                extras.getInt("DataHomeArm2"));
                        targetIntent.putExtra("IntentData3",
                                extras.getInt("DataHomeArm3"));
                        break;
                    default:
                        order = -1;
                        break;
                }
                break;
            case 8:
                order = R.string.setting_sub_delay_time;
                targetIntent.setClass(this, SubDelayTimeActivity.class);
                targetIntent.putExtra("IntentData1",
                        extras.getInt("DataDelayDefence"));
                targetIntent.putExtra("IntentData2",
                        extras.getInt("DataDelayAlarm"));
                targetIntent.putExtra("IntentData3",
                        extras.getInt("DataTimeAlarm"));
                break;
            case 9:
                order = R.string.setting_sub_language_setting;
                targetIntent.setClass(this, SubWheelActivity.class);
                targetIntent.putExtra("IntentData1",
                        extras.getInt("DataLanguage"));
                break;
            default:
                order = -1;
                break;
        }
        // SubDelayTimeActivity, SubEditTextActivity and SubEditTextSwitchActivity use IntentOrder
        // as their title. The last two also use it to choose their input rules.
        targetIntent.putExtra("IntentOrder", order);
        // The request code keeps only the low 16 bits of the resource id: an id of 0x7F0B0042
        // becomes 0x0042, and order -1 becomes 0xFFFF. onActivityResult ignores the code and
        // dispatches on the returned action extra instead.
        startActivityForResult(targetIntent, order & 0xFFFF);
    }

    /**
     * Sends the command that flips the switch group given by type, without changing the switch
     * here. IntentReceiverAction and IntentData1 describe the intended result, and resultReceiver
     * reads extras with those names to apply it once delivery succeeds.
     */
    private void sendSwitchCommand(int type) {
        Intent smsOrder = new Intent();
        // The relay uses two separate command strings: the off command when it is currently on,
        // otherwise the on command. Only the password is formatted into it.
        if (type == 0) {
            int stringRes;
            if (switchStates[0]) {
                stringRes = R.string.order_relay_off;
            } else {
                stringRes = R.string.order_relay_on;
            }
            smsOrder.putExtra("IntentReceiverAction", stringRes);
            commandSender.confirmAndSendSms(userPhone, String.format(getString(stringRes), userPassword), smsOrder);
        } else if (type == 1) {
            smsOrder.putExtra("IntentReceiverAction",
                    R.string.order_alarm_tone_switch);
            // IntentData1 carries the new state. The command text gets 0 when the switch is
            // currently on and 1 when it is off, so a tone that is on gives argument 0 and
            // IntentData1 false.
            smsOrder.putExtra("IntentData1", !switchStates[1]);
            commandSender.confirmAndSendSms(userPhone, String.format(
                            getString(R.string.order_alarm_tone_switch),
                            userPassword, switchStates[1] ? 0 : 1), smsOrder);
        } else if (type == 2) {
            smsOrder.putExtra("IntentReceiverAction",
                    R.string.order_remote_arming_delay_switch);
            smsOrder.putExtra("IntentData1", !switchStates[2]);
            commandSender.confirmAndSendSms(userPhone, String.format(getString(R.string.order_remote_arming_delay_switch),
                            userPassword, switchStates[2] ? 0 : 1), smsOrder);
        } else if (type == 3) {
            smsOrder.putExtra("IntentReceiverAction",
                    R.string.order_sms_reply_switch);
            smsOrder.putExtra("IntentData1", !switchStates[3]);
            commandSender.confirmAndSendSms(userPhone, String.format(
                            getString(R.string.order_sms_reply_switch),
                            userPassword, switchStates[3] ? 0 : 1), smsOrder);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply whose action is the password command is used. The new password
        // replaces the one sent with later switch commands and passed to later sub pages.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (data.getIntExtra("IntentReceiverAction", -1)) {
                case R.string.order_set_password:
                    userPassword = data.getStringExtra("IntentData1");
                    // Also written to the shared static field, so code outside this activity sees
                    // the changed password.
                    StringUtils.ctrlPassword = userPassword;
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        // Child rows exist only for groups 6 and 7. The group and child positions therefore map
        // straight onto the nested cases in launchSubPage.
        launchSubPage(groupPosition, childPosition);
        return super.onChildClick(parent, v, groupPosition, childPosition, id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.title)).setText(R.string.centre_system_setup);
        prefs = getSharedPreferences("CTDSharedPreferences", MODE_PRIVATE);
        // The launching intent must carry extras, because they are dereferenced right here and
        // again in launchSubPage.
        extras = getIntent().getExtras();
        userPhone = extras.getString("UserPhone");
        userPassword = getIntent().getStringExtra("UserCtrlPassword");
        // The switches start from the launch extras. These keys are the same ones resultReceiver
        // later writes into preferences.
        switchStates[0] = extras.getBoolean("DataRelayChecked");
        switchStates[1] = extras
                .getBoolean("DataAlarmToneChecked");
        switchStates[2] = extras
                .getBoolean("DataRemoteArmingChecked");
        switchStates[3] = extras
                .getBoolean("DataSMSReplyChecked");
        commandSender = new SmsSender(this);
        adapter = new GroupAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // A tap on a group without child rows toggles its expanded flag, so every second tap
        // arrives as a collapse. Handling switch and page groups here as in onGroupExpand makes
        // each tap act. Expandable groups need nothing on collapse.
        if (groupTypes[groupPosition] == TYPE_CHECK) {
            sendSwitchCommand(groupPosition);
        } else if (groupTypes[groupPosition] == TYPE_PAGE) {
            openSubPage(groupPosition);
        }
        super.onGroupCollapse(groupPosition);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        if (groupTypes[groupPosition] == TYPE_CHECK) {
            sendSwitchCommand(groupPosition);
        } else if (adapter.isExpandable(groupPosition)) {
            // Keep only one expandable group open at a time
            if (expandedGroup >= 0 && expandedGroup != groupPosition) {
                // collapseGroup reports the old group to onGroupCollapse, which does nothing for
                // an expandable group.
                getExpandableListView().collapseGroup(expandedGroup);
            }
            // Remembered so the next expandable group to open can close this one.
            expandedGroup = groupPosition;
        } else if (groupTypes[groupPosition] == TYPE_PAGE) {
            openSubPage(groupPosition);
        }
        super.onGroupExpand(groupPosition);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so SmsSender can act on the outcome of a permission request.
        commandSender.onPermissionResult(permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so delivery broadcasts are handled only
        // while the activity is visible. One that arrives while it is stopped leaves switchStates
        // unchanged.
        commandSender.registerReceivers();
        registerReceiver(resultReceiver, new IntentFilter(
                "CTD_MS1_DELIVERED_SMS_ACTION"));
    }

    @Override
    protected void onStop() {
        // Each unregister pairs with a register in onStart. Unregistering a receiver that is not
        // registered throws, so the two methods must stay symmetric.
        commandSender.unregisterReceivers();
        unregisterReceiver(resultReceiver);
        super.onStop();
    }

    /**
     * Applies a switch change once the delivery broadcast reports success. The action extra names
     * the command that was sent, which picks the switch to update and the preference key to write.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other result code leaves the switches and preferences untouched, so the row
            // keeps showing the old state.
            if (getResultCode() == Activity.RESULT_OK) {
                SharedPreferences.Editor editor = prefs.edit();
                switch (intent.getIntExtra(
                        "IntentReceiverAction",
                        -1)) {
                    case R.string.order_relay_off:
                        // The relay's new state follows from which of its two commands was
                        // delivered, not from an extra.
                        switchStates[0] = false;
                        editor.putBoolean("DataRelayChecked",
                                switchStates[0]);
                        break;
                    case R.string.order_relay_on:
                        switchStates[0] = true;
                        editor.putBoolean("DataRelayChecked",
                                switchStates[0]);
                        break;
                    case R.string.order_alarm_tone_switch:
                        // A missing IntentData1 reads as false, that is, off.
                        switchStates[1] = intent.getBooleanExtra("IntentData1",
                                false);
                        editor.putBoolean("DataAlarmToneChecked",
                                switchStates[1]);
                        break;
                    case R.string.order_remote_arming_delay_switch:
                        switchStates[2] = intent.getBooleanExtra(
                                "IntentData1", false);
                        editor.putBoolean("DataRemoteArmingChecked",
                                switchStates[2]);
                        break;
                    case R.string.order_sms_reply_switch:
                        switchStates[3] = intent.getBooleanExtra("IntentData1",
                                false);
                        editor.putBoolean("DataSMSReplyChecked",
                                switchStates[3]);
                        break;
                    default:
                        break;
                }
                // Redraws the group rows so getGroupView picks up the changed switchStates. apply
                // then writes the preferences asynchronously.
                adapter.notifyDataSetChanged();
                editor.apply();
            }
        }
    };

    /**
     * Supplies group and child rows. It reads the outer activity's groupTypes and switchStates, so
     * each redraw shows the latest confirmed switch state.
     */
    class GroupAdapter extends BaseExpandableListAdapter {
        private Context context;
        private String[] groupTitles;
        private String[][] childTitles;

        /**
         * Child title resources per group position. A null row marks a group with no children, and
         * only positions 6 and 7 have any.
         */
        private final int[][] childIds = new int[][] {
                null,
                null,
                null,
                null,
                null,
                null,
                new int[] { R.string.setting_sub_set_phone,
                        R.string.setting_sub_set_sms },
                new int[] { R.string.setting_sub_zone_attr,
                        R.string.setting_sub_zone_sms,
                        R.string.setting_sub_zone_home },
                null, null };

        private final int[] groupIcons = new int[] { R.drawable.im1,
                R.drawable.im2, R.drawable.im3, R.drawable.im4, R.drawable.im5,
                R.drawable.im6, R.drawable.im7, R.drawable.im8, R.drawable.im9,
                R.drawable.im10 };

        public GroupAdapter(Context context) {
            super();
            this.context = context;
            // The number of groups comes from this resource array. It must not exceed the ten
            // entries of groupTypes, groupIcons and childIds, which are indexed by the same
            // position.
            groupTitles = context.getResources().getStringArray(R.array.setting_group_title);
            // Built from childIds, so its rows line up with the same group positions.
            childTitles = StringUtils.resolveStrings(this.context, childIds);
        }

        public String getGroupTitle(int groupPosition) {
            return groupTitles[groupPosition];
        }

        public String getChildTitle(int groupPosition, int childPosition) {
            return childTitles[groupPosition][childPosition];
        }

        public boolean isExpandable(int groupPosition) {
            // Decided by childIds, which agrees with groupTypes in marking only positions 6 and 7
            // as expandable.
            return childIds[groupPosition] != null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildTitle(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child's string resource id doubles as its id; for example, group 6 with child 1
            // returns the id of setting_sub_set_sms.
            return childIds[groupPosition][childPosition];
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView == null) {
                holder = new ChildViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item_setting_child, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.item_content);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            holder.text.setText(getChildTitle(groupPosition, childPosition));
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Null rows give zero children, which is what keeps switch and page groups childless.
            return childTitles[groupPosition] == null ? 0
                    : childTitles[groupPosition].length;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupTitle(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupTitles.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are simply positions.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            // Rows are recycled. A view is inflated only when convertView is null; its child views
            // are looked up once and kept in a holder stored as the tag, and later calls reuse
            // that holder.
            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item_setting_group, parent, false);
                holder.logo = (ImageView) convertView.findViewById(R.id.item_logo);
                holder.content = (TextView) convertView.findViewById(R.id.item_content);
                holder.indicator = (ImageView) convertView
                        .findViewById(R.id.item_indicator);
                holder.switchButton = (ImageView) convertView
                        .findViewById(R.id.switch_btn);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            holder.logo.setImageResource(groupIcons[groupPosition]);
            holder.content.setText(getGroupTitle(groupPosition));
            // Switch groups show the switch image, expandable groups show the indicator, and page
            // groups show neither.
            if (groupTypes[groupPosition] == TYPE_CHECK) {
                holder.indicator.setVisibility(View.GONE);
                holder.switchButton.setVisibility(View.VISIBLE);
                // A state array holding state_checked draws the checked look, while 0 matches no
                // state, so the default look is drawn. switchStates is indexed here only for
                // switch groups, positions 0 to 3.
                holder.switchButton.setImageState(new int[] { switchStates[groupPosition] ? android.R.attr.state_checked
                        : 0 }, false);
            } else {
                if (childIds[groupPosition] != null) {
                    holder.indicator.setVisibility(View.VISIBLE);
                    holder.switchButton.setVisibility(View.GONE);
                    // The indicator draws its expanded look while the group is open.
                    holder.indicator.setImageState(new int[] { isExpanded ? android.R.attr.state_expanded
                            : 0 }, false);
                } else {
                    holder.indicator.setVisibility(View.GONE);
                    holder.switchButton.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private class GroupViewHolder {
            ImageView logo;
            TextView content;
            ImageView indicator, switchButton;
        }

        private class ChildViewHolder {
            TextView text;
        }
    }

}
