/*
 * Lists groups and then friends in one flat list built by listContacts, which fills two parallel
 * lists, ids and names, and reports how many leading entries are groups. The adapter is bound to
 * the names list itself, so load() clears and refills the same lists and then notifies the
 * adapter. A tap uses groupCount to tell a group row from a friend row and opens the chat with the
 * matching extra. onResume reloads only while the refresh flag is set.
 */
package com.obteria.macyandlarry.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.GroupInfo;
import com.obteria.macyandlarry.util.PrefsUtil;
import com.zhijiao.lingwu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts tab: the groups, then the friends of the local database; a tap opens the chat with
 * that group (group_id) or friend (receiver_id). FRIENDS_REFRESH_KEY is the pref flag that asks it
 * to reload the list.
 */
public class FriendsActivity extends BaseActivity {
    public static final String FRIENDS_REFRESH_KEY = "friends_refresh_key";

    private final List<String> ids = new ArrayList<String>();
    private final List<String> names = new ArrayList<String>();
    /**
     * Rows at positions below groupCount are groups; all later rows are friends.
     */
    private int groupCount;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_title_list);
        ((TextView) findViewById(R.id.title)).setText(R.string.main_tab_contacts_text);
        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle extras = new Bundle();
                // With 2 groups, position 1 opens ids[1] as group_id, and position 2 opens the
                // first friend as receiver_id.
                extras.putString(position < groupCount ? "group_id" : "receiver_id", ids.get(position));
                // The tab id is passed on; it defaults to the contacts tab when this screen was
                // opened without one.
                extras.putInt("checkedId", getIntent().getIntExtra("checkedId", R.id.main_tab_contacts));
                openActivity(ChatDetailActivity.class, extras);
            }
        });
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (PrefsUtil.getBoolean(this, FRIENDS_REFRESH_KEY, false)) {
            // The flag is cleared before loading, so one request leads to one reload.
            PrefsUtil.setBoolean(this, FRIENDS_REFRESH_KEY, false);
            load();
        }
    }

    private void load() {
        // The lists are cleared in place rather than replaced, because the adapter holds these
        // same list objects.
        ids.clear();
        names.clear();
        groupCount = listContacts(this, ids, names);
        adapter.notifyDataSetChanged();
    }

    /** Adds the local groups, then the friends, to ids and names; returns how many groups lead the list. */
    static int listContacts(Context context, List<String> ids, List<String> names) {
        for (GroupInfo group : new GroupDao().getGroups(context)) {
            ids.add(group.getGroupId());
            names.add(group.getGroupName());
        }
        // The count is taken after the groups only. ids must be empty on entry, or the count also
        // includes entries that were already there.
        int groups = ids.size();
        for (Friend friend : new FriendDao().getFriends(context)) {
            ids.add(friend.getUserId());
            names.add(friend.getRealName());
        }
        return groups;
    }
}
