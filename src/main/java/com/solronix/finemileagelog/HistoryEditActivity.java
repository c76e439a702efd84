/*
 * Shows the saved search keywords, newest first, as a checkable list and lets the user delete
 * either the checked entries or the whole history after a confirmation dialog. Checked rows are
 * tracked as a set of row ids. bindView reads this set to restore each row's check state, and the
 * delete dialogs read it to decide what to remove. After any deletion the adapter receives a
 * freshly queried cursor. A connection-lost broadcast finishes the activity; its receiver is
 * registered in onCreate and released in onDestroy.
 */
package com.solronix.finemileagelog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.solronix.finemileagelog.database.HistoryProvider;

import java.util.HashSet;

public class HistoryEditActivity extends Activity {

    private static String TAG = "HistoryEditActivity";

    private CursorAdapter _adapter = null;
    private ListView _historyList = null;

    private View _btSelectAll = null;
    private View _btDelete = null;
    /**
     * Holds the _id strings of the checked rows. It is the only record of the selection, because
     * list rows are recycled, and it is cleared after either kind of delete.
     */
    private HashSet<String> _seltectedItemSet = new HashSet<String>();

    private void initList() {
        _historyList = (ListView) findViewById(R.id.searched_list);
        // Sorting by LAST_DATE descending puts the most recently used keywords at the top; the
        // adapter owns this cursor from here on.
        Cursor cursor = HistoryProvider.getInstance(getApplicationContext())
                .querySearchAll("LAST_DATE DESC");
        // The third argument turns on auto-requery, so the adapter refreshes its cursor when the
        // underlying data reports a change.
        _adapter = new CursorAdapter(getApplicationContext(), cursor, true) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View itemView = inflater.inflate(R.layout.search_delete_item, parent, false);
                return itemView;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {

                // The id is read as a string so it matches the set entries and the String[] later
                // passed to deleteSearchHistory.
                final String itemId = cursor.getString(cursor.getColumnIndex("_id"));
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.cbItem);
                checkBox.setText(cursor.getString(cursor.getColumnIndex("KEYWORD")));

                // The tag carries the row id to the click handler; because the view may later be
                // rebound to another row, the handler reads the tag at click time instead of
                // relying on the bind-time row.
                checkBox.setTag(itemId);
                // Only user clicks change the set; the setChecked calls below do not fire onClick,
                // so restoring a row's state never alters the selection.
                checkBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        CheckBox box = (CheckBox) view;
                        if (box.isChecked()) {
                            selectItem((String) box.getTag());
                        } else {
                            deselectItem((String) box.getTag());
                        }
                    }
                });

                // Both branches are needed because a recycled view still shows the checked state
                // of the row it displayed before.
                if (_seltectedItemSet.contains(itemId)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }
        };
        _historyList.setAdapter(_adapter);
    }

    /**
     * Adding an id that is already selected leaves the set unchanged.
     */
    private void selectItem(String id) {
        if (!_seltectedItemSet.contains(id)) {
            _seltectedItemSet.add(id);
        }
    }

    /**
     * Removing an id that is not selected does nothing.
     */
    private void deselectItem(String id) {
        if (_seltectedItemSet.contains(id)) {
            _seltectedItemSet.remove(id);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keep-screen-on preference is read only when the activity is created, so a later
        // change to it takes effect the next time the activity opens.
        DataInstance instance = DataInstance.createInstance(getApplicationContext());
        if (instance.getScreenOffLockPrep()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.search_delete_page);

        // This registration is paired with unregisterReceiver in onDestroy; dropping either side
        // would leak the receiver or make the unregister call fail.
        this.registerReceiver(_disconnectReceiver, new IntentFilter("com.fineditial.smartfinedrive.ap_connection_lost"));
        initList();

        _btSelectAll = findViewById(R.id.searched_btCheckAll);
        _btDelete = findViewById(R.id.searched_btDelete);

        // 전체 삭제 확인
        _btSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button opens the delete-everything confirmation; it does not check the
                // rows.
                onCreateDialog(R.string.msg_searchlist_delete_all).show();
            }
        });

        // 항목 삭제
        _btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty selection only an informational dialog appears, so this path never
                // calls deleteSearchHistory with an empty array.
                if (_seltectedItemSet.size() > 0) {
                    onCreateDialog(R.string.msg_searchlist_delete_item).show();
                } else {
                    onCreateDialog(R.string.msg_searchlist_delete_no_item).show();
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(_disconnectReceiver);
        _adapter.changeCursor(null);	// closes the list's cursor
        super.onDestroy();
    }

    private final BroadcastReceiver _disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.fineditial.smartfinedrive.ap_connection_lost".equals(intent.getAction())) {
                finish();
            }
        }
    };

    /**
     * Called directly by the click handlers rather than through showDialog, so every click builds
     * a new dialog. The id is a string resource that serves both as the switch key and as the
     * dialog message. An id that matches no case produces a dialog with no message or buttons.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case R.string.msg_searchlist_delete_all:
                // 리스트 전체 삭제
                builder.setMessage(id);
                builder.setPositiveButton(R.string.dialog_button_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HistoryProvider.getInstance(getApplicationContext()).deleteSearchHistoryAll();
                        // Every id in the selection refers to a deleted row, so the set is emptied
                        // to match.
                        _seltectedItemSet.clear();
                        // changeCursor closes the old cursor and shows the requeried, now empty,
                        // history.
                        _adapter.changeCursor(HistoryProvider.getInstance(getApplicationContext())
                                .querySearchAll("LAST_DATE DESC"));
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.dialog_button_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                break;
            case R.string.msg_searchlist_delete_item:
                // 선택된 검색어만 삭제
                builder.setMessage(id);
                builder.setPositiveButton(R.string.dialog_button_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The ids are copied out before the set is cleared. For example, a
                        // selection of {"3","7"} becomes an array of length 2 that is still used
                        // for the delete after the set is emptied.
                        String[] selectedIds = new String[_seltectedItemSet.size()];
                        _seltectedItemSet.toArray(selectedIds);
                        _seltectedItemSet.clear();

                        // db에서 해당 id 삭제
                        HistoryProvider.getInstance(getApplicationContext()).deleteSearchHistory(selectedIds);

                        // 리스트 다시 뿌리기
                        _adapter.changeCursor(HistoryProvider.getInstance(getApplicationContext())
                                .querySearchAll("LAST_DATE DESC"));
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.dialog_button_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                break;
            case R.string.msg_searchlist_delete_no_item:
                // 선택된 검색어 없음 메시지
                builder.setMessage(id);
                builder.setPositiveButton(R.string.dialog_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                break;
        }

        // Back presses and the negative buttons both go through cancel, which ends here in
        // dismiss.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
