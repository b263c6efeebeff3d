/*
 * Builds a multiple-choice list of one group's members, leaving out the ids already mentioned and
 * the signed-in user, and returns the checked members when the title-bar button is tapped. The
 * members list and the adapter's names list are filled together in onCreate, so one list position
 * points to the same person in both. The click handler depends on that pairing to map checked
 * positions back to Friend objects.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;
import com.zhijiao.lingwu.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks the members of group Group_id to mention. The ids already mentioned (selected, space
 * separated) and the user himself are not offered. "OK" returns the picked ids in cid and their
 * names in name, both space separated and paired by index; nothing picked returns no result.
 */
public class AtPersonActivity extends BaseActivity {
    private final List<Friend> members = new ArrayList<Friend>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_title_list);
        ((TextView) findViewById(R.id.title)).setText(R.string.at_person_title);
        String selected = getIntent().getStringExtra("selected");
        // A null extra counts as empty. Splitting "12 34" yields ["12","34"], and an empty string
        // yields one empty entry.
        List<String> excluded = new ArrayList<String>(Arrays.asList((selected == null ? "" : selected).split(" ")));
        // With no signed-in user, only the already selected ids are excluded.
        User user = AccountHelper.getLoginUser(this);
        if (user != null) {
            excluded.add(user.getUserId());
        }
        List<String> names = new ArrayList<String>();
        for (Friend friend : new FriendDao().getGroupMembers(this, getIntent().getStringExtra("Group_id"))) {
            // Skipped members get no row, which keeps members and names aligned by index.
            if (!excluded.contains(friend.getUserId())) {
                members.add(friend);
                names.add(friend.getRealName());
            }
        }
        listView = (ListView) findViewById(R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        Button okButton = (Button) findViewById(R.id.btn_title_right);
        okButton.setText(R.string.at_person_ok);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder ids = new StringBuilder();
                StringBuilder names = new StringBuilder();
                // Positions that were never checked are absent from the array, and get() returns
                // false for them.
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < members.size(); i++) {
                    if (checked.get(i)) {
                        // Each id and each name is followed by one space. Picking ids 12 and 34
                        // gives "12 34 " with a trailing space, and the names come out in the same
                        // order.
                        ids.append(members.get(i).getUserId()).append(' ');
                        names.append(members.get(i).getRealName()).append(' ');
                    }
                }
                // An empty ids builder means nothing was checked, so no result is set and the
                // caller gets the default cancelled result.
                if (ids.length() > 0) {
                    setResult(RESULT_OK, new Intent().putExtra("cid", ids.toString()).putExtra("name", names.toString()));
                }
                finish();
            }
        });
    }
}
