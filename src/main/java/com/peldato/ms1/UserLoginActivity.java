/*
 * Shows the stored user names in a swipeable list and routes each action through a request code.
 * Add (1) and edit (3) open the edit form, and tapping a user (2) opens the main screen with that
 * user's stored settings. Results from the form are applied to both the list and the database.
 * Tapping a user also records their name under "SPUserLogin" in shared preferences. autoLogin
 * later copies the supported preferences into the database as that user's settings and clears
 * them, both at start-up and whenever the main screen returns.
 */
package com.peldato.ms1;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldato.swipe.ListDividerDecoration;
import com.peldato.swipe.SwipeTouchListener;
import com.peldato.swipe.SwipeViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserLoginActivity extends AppCompatActivity {
    private UserAdapter adapter;
    private CtdDatabase db;
    private RecyclerView userList;
    /**
     * True during the two-second window after a first back press; a second press inside that
     * window exits.
     */
    private boolean exitPending = false;
    private Toast exitToast;
    /**
     * Name of the user being edited, kept across recreation so the edit result can find the row
     * and the database record to replace.
     */
    private String selectedUser;
    private SharedPreferences prefs;

    private class UserViewHolder extends SwipeViewHolder {
        /**
         * Field initializers run after the super constructor, so itemView is already set when
         * these lookups happen.
         */
        public TextView nameView = (TextView) itemView.findViewById(R.id.user_text);
        public ImageView setButton = (ImageView) itemView.findViewById(R.id.set_btn);
        public TextView deleteButton = (TextView) itemView.findViewById(R.id.del_view);

        public UserViewHolder(Builder builder) {
            super(builder);
        }
    }

    public class UserAdapter extends RecyclerView.Adapter {

        /**
         * Held by reference, not copied; a null list becomes an empty one.
         */
        private List<String> items;

        UserAdapter(List<String> items) {
            if (items == null) {
                this.items = new ArrayList<>();
            } else {
                this.items = items;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((UserViewHolder) holder, position);
        }

        public void bindItem(final UserViewHolder holder, int position) {
            holder.resetScroll();

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at click time rather than the bound one, since rows shift
                    // after deletions. The stored name is the key autoLogin later saves settings
                    // under.
                    String user = ((UserAdapter) userList.getAdapter()).getItem(holder.getAdapterPosition());
                    prefs.edit().putString("SPUserLogin", user).apply();
                    Intent intent = new Intent(UserLoginActivity.this, CentreActivity.class);
                    intent.putExtras(db.getSettings(user));
                    startActivityForResult(intent, 2);
                }
            });

            holder.setButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The name is read from the text view in the same parent row as the button.
                    String userName = ((TextView) ((View) view.getParent()).findViewById(R.id.user_text)).getText().toString();
                    Intent i = new Intent(UserLoginActivity.this, UserEditActivity.class);
                    i.putExtras(db.getUserInfo(userName));
                    selectedUser = userName;
                    startActivityForResult(i, 3);
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String userName = ((TextView) ((View) view.getParent()).findViewById(R.id.user_text)).getText().toString();
                    String message = String.format(UserLoginActivity.this.getText(R.string.delete_or_not).toString(), userName);
                    new AlertDialog.Builder(UserLoginActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth).setMessage(message).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The position is taken when the user confirms, so the row removed is
                            // wherever this holder sits at that moment.
                            removeItem(holder.getAdapterPosition());
                            db.deleteUser(userName);
                        }
                    }).show();
                }
            });

            holder.nameView.setText(items.get(position));
        }

        public void addItem(String item) {
            items.add(item);
            notifyDataSetChanged();
        }

        public void replaceItem(String oldItem, String newItem) {
            // Replaces the first entry equal to oldItem.
            items.set(items.indexOf(oldItem), newItem);
            notifyDataSetChanged();
        }

        public UserViewHolder inflateHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(userList.getContext());
            View content = inflater.inflate(R.layout.view_content, parent, false);
            View holder = inflater.inflate(R.layout.holder, parent, false);
            return new UserViewHolder(new SwipeViewHolder.Builder(content, holder));
        }

        public void removeItem(int position) {
            items.remove(position);
            notifyDataSetChanged();
        }

        public String getItem(int position) {
            return items.get(position);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Form results: code 1 appends a new user, and code 3 renames the entry for selectedUser
        // and updates its record.
        if (resultCode == RESULT_OK) {
            String userName = data.getStringExtra("UserName");
            String password = data.getStringExtra("UserCtrlPassword");
            String phone = data.getStringExtra("UserPhone");
            switch (requestCode) {
                case 1:
                    adapter.addItem(userName);
                    db.insertUser(userName, password, phone);
                    break;
                case 3:
                    adapter.replaceItem(selectedUser, userName);
                    db.updateUser(selectedUser, userName, password, phone);
                default:
                    break;
            }
        }
        // Runs for any result code, so the settings are stored whenever the main screen returns.
        if (requestCode == 2) {
            autoLogin();
        }
    }

    @Override
    public void onBackPressed() {
        if (!exitPending) {
            exitPending = true;
            // Clears the pending flag after 2000 ms and hides the tip; the single toast is reused
            // for later presses.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (exitToast != null) exitToast.cancel();
                    exitPending = false;
                }
            }, 2000);
            if (exitToast == null) {
                exitToast = Toast.makeText(this, R.string.tip_exit, Toast.LENGTH_SHORT);
            }
            exitToast.show();

        } else {
            if (exitToast != null) {
                exitToast.cancel();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        if (savedInstanceState != null) {
            selectedUser = savedInstanceState.getString("selectedUser");
        }

        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(UserLoginActivity.this, UserEditActivity.class);
                // Request code 1 marks a new user in onActivityResult.
                startActivityForResult(i, 1);
            }
        });

        userList = (RecyclerView) findViewById(android.R.id.list);
        db = new CtdDatabase(this);
        // Rows come from the database's user names, in the order it returns them.
        adapter = new UserAdapter(db.getUserNames());
        userList.setAdapter(adapter);
        userList.addOnItemTouchListener(new SwipeTouchListener(userList));
        userList.addItemDecoration(new ListDividerDecoration(this, LinearLayoutManager.VERTICAL));

        // Preferences must be loaded before autoLogin, which stores any settings left from a user
        // opened in an earlier session.
        prefs = getSharedPreferences("CTDSharedPreferences", MODE_PRIVATE);
        autoLogin();
    }

    // Moves the preferences of the last opened user into the database and clears them
    private void autoLogin() {
        if (prefs.contains("SPUserLogin")) {
            // Every entry goes into the bundle, including the "SPUserLogin" name itself. Only
            // Boolean, Integer, Long and String values are copied; other types are dropped.
            // Preferences are cleared only when something was copied.
            Bundle bundle = new Bundle();
            Map<String, ?> shared = prefs.getAll();
            for (Map.Entry<String, ?> entry : shared.entrySet()) {
                Object o = entry.getValue();
                Log.e("UserLoginActivity", entry.getKey() + "  :" + o.getClass().toString() + entry.getValue());
                if (o instanceof Boolean) {
                    bundle.putBoolean(entry.getKey(), (boolean) o);
                    continue;
                }
                if (o instanceof Integer) {
                    bundle.putInt(entry.getKey(), (int) o);
                    continue;
                }
                if (o instanceof Long) {
                    bundle.putLong(entry.getKey(), (long) o);
                    continue;
                }
                if (o instanceof String) {
                    bundle.putString(entry.getKey(), (String) o);
                }

            }
            if (!bundle.isEmpty()) {
                // The user key is read before clear(), which then removes it with the settings. A
                // second call therefore does nothing until another user is tapped.
                db.saveSettings(prefs.getString("SPUserLogin", null), bundle);
                prefs.edit().clear().apply();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedUser", selectedUser);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }
}
