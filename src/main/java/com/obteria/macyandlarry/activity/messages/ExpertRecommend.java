/*
 * Shows the stored messages of one type as plain text rows and opens the detail of a tapped row.
 * onCreate queries the local message table and builds a Message and its display text for each row.
 * It then marks that type as read through MessageDao and binds the texts to a ListView. The click
 * handler looks up the Message at the tapped position.
 */
package com.obteria.macyandlarry.activity.messages;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.base.FileOpener;
import com.obteria.macyandlarry.database.DatabaseManager;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.Message;
import com.zhijiao.lingwu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 每日推荐: the received messages of the "message_type" extra (5), newest first; a tap opens the
 * recommendation's detail.
 */
public class ExpertRecommend extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web_expert_recommend);
        ((TextView) findViewById(R.id.title)).setText(R.string.web_title_expert_recommend);
        // Falls back to type 5 when the launching intent carries no message_type extra.
        int type = getIntent().getIntExtra("message_type", 5);
        // messages and texts are filled in the same loop, so row i of the adapter is
        // messages.get(i) in the click handler. Adding to only one of them would open the wrong
        // detail.
        final List<Message> messages = new ArrayList<Message>();
        List<String> texts = new ArrayList<String>();
        // The id column breaks ties, so rows with the same created_at still come out in a fixed
        // newest-first order.
        Cursor c = DatabaseManager.db(this).rawQuery(
                "select content, detail from t_message where message_type = ? order by created_at desc, id desc",
                new String[]{String.valueOf(type)});
        try {
            while (c.moveToNext()) {
                Message m = new Message();
                m.message_type = type;
                m.content = c.getString(0);
                String detail = c.getString(1);
                // A null detail column stays null instead of being handed to Gson.
                m.detail = detail == null ? null : new Gson().fromJson(detail, Message.Detail.class);
                messages.add(m);
                texts.add(m.parseContent());
            }
        } finally {
            // Closing in finally releases the cursor even when parsing a row throws.
            c.close();
        }
        // Runs after the rows are loaded, so the list still shows every message of this type
        // whatever its read state.
        new MessageDao().markAsRead(this, type);
        ListView list = (ListView) findViewById(R.id.recommend_list);
        // The empty view takes the list's place when the query returned no rows.
        list.setEmptyView(findViewById(R.id.recommend_empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileOpener.openRecommendDetail(ExpertRecommend.this, messages.get(position));
            }
        });
    }
}
