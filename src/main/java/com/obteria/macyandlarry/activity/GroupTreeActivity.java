/*
 * Shows groups and friends in one list, filled by FriendsActivity.listContacts, and forwards the
 * forward_msg message to the tapped entry after a confirm dialog; if that extra is missing, taps
 * do nothing. forward() builds a new Message from the signed-in user to the target, copies the
 * content fields of the original and posts it through MessageApi.SendRequest. On response the
 * returned message is marked as outgoing and sent and gets the local media fields back. It is then
 * stored through MessageDao, after which the screen closes.
 */
package com.obteria.macyandlarry.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.base.FileOpener;
import com.obteria.macyandlarry.api.MessageApi;
import com.obteria.macyandlarry.config.SendStatus;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;
import com.zhijiao.lingwu.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The contact tree (groups, then contacts) to forward a chat message to: forward_msg is the message,
 * message_type 9 marks the forward. A tap asks for confirmation, sends a copy of the message to that
 * group or person, stores the sent copy and closes the screen.
 */
public class GroupTreeActivity extends BaseActivity {
    private final List<String> ids = new ArrayList<String>();
    private final List<String> names = new ArrayList<String>();
    private int groupCount;
    private Message forwardMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_title_list);
        ((TextView) findViewById(R.id.title)).setText(R.string.forward_title);
        forwardMessage = (Message) getIntent().getSerializableExtra("forward_msg");
        groupCount = FriendsActivity.listContacts(this, ids, names);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (forwardMessage == null) {
                    return;
                }
                showChoiceDialog(getString(R.string.tip), getString(R.string.forward_confirm, names.get(position)),
                        getString(R.string.alert_dialog_ok), getString(R.string.alert_dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position is final so the dialog callback can read it; position <
                                // groupCount marks a group target.
                                forward(ids.get(position), position < groupCount);
                            }
                        }, null, null);
            }
        });
    }

    private void forward(String targetId, boolean isGroup) {
        final Message msg = new Message();
        User user = AccountHelper.getLoginUser(this);
        // With no signed-in user, the sender id stays null and the message is still posted.
        msg.sender_id = user == null ? null : user.getUserId();
        msg.receiver_id = targetId;
        // Receiver type 2 marks a group and 1 a person; a group target also sets group_id to the
        // same id.
        msg.receiver_type = isGroup ? 2 : 1;
        msg.group_id = isGroup ? targetId : null;
        msg.message_type = forwardMessage.message_type;
        msg.message_source = forwardMessage.message_source;
        msg.content = forwardMessage.content;
        msg.detail = forwardMessage.detail;
        msg.audio_path = forwardMessage.audio_path;
        msg.audio_length = forwardMessage.audio_length;
        msg.thumb_image_url = forwardMessage.thumb_image_url;
        msg.source_image_url = forwardMessage.source_image_url;
        // The copy is outgoing (is_come 0), already read, and in the sending state until the
        // server answers.
        msg.is_come = 0;
        msg.is_read = 1;
        msg.send_state = SendStatus.SENDING;
        // Local time to the second, with a fixed locale so the text does not depend on the device
        // language.
        msg.created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis());
        showProgressDialog(getString(R.string.waiting));
        // The shared static is reset to empty first. In the handler, a value that is still empty
        // keeps the original audio path.
        MessageApi.SendRequest.audioPath = "";
        MessageApi.SendRequest.post(this, msg, new Response.Listener<Message>() {
            @Override
            public void onResponse(Message sent) {
                dismissProgressDialog();
                // The returned message is marked again locally, so the stored record shows an
                // outgoing, read, sent message.
                sent.is_come = 0;
                sent.is_read = 1;
                sent.send_state = SendStatus.SENT;
                // Media fields are copied back from the local copy, so the stored message keeps
                // the original's image urls and audio length.
                sent.thumb_image_url = msg.thumb_image_url;
                sent.source_image_url = msg.source_image_url;
                sent.audio_path = TextUtils.isEmpty(MessageApi.SendRequest.audioPath) ? msg.audio_path
                        : MessageApi.SendRequest.audioPath;
                sent.audio_length = msg.audio_length;
                // Nothing is stored unless a response arrives; on error the default listener runs
                // instead.
                new MessageDao().saveMessage(GroupTreeActivity.this, sent);
                FileOpener.notifyChatTab(GroupTreeActivity.this);
                showToast(R.string.forward_success);
                finish();
            }
        }, getDefaultErrorListener());
    }
}
