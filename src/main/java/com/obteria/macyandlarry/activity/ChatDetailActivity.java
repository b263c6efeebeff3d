/*
 * Runs the chat screen for one conversation, either with a single contact (receiver id) or with a
 * group (group id), both read from the launching intent. onCreate wires the views through initChat
 * and then calls loadMessages; LoadHistoryTask reads pages of ten messages from MessageDao in the
 * background and onHistoryLoaded adds them to the top of the shared messages list that the adapter
 * displays. Text, voice and image sends all go through sendMessage. It builds a local message with
 * a time-derived id, stores it, shows it and posts it through MessageApi. On success the local row
 * is swapped for the server's copy; on failure it is marked FAILED so resendMessage can post it
 * again. The messageType field and the static MessageApi.SendRequest.audioPath are shared between
 * a send and its callbacks, and drafts are restored on load and saved again in onPause.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.adapter.ChatMessageAdapter;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.base.FileOpener;
import com.obteria.macyandlarry.api.MessageApi;
import com.obteria.macyandlarry.api.VolleyErrorParser;
import com.obteria.macyandlarry.config.PermissionConfig;
import com.obteria.macyandlarry.config.SendStatus;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.Action;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.ActionMenu;
import com.obteria.macyandlarry.util.AppConfig;
import com.obteria.macyandlarry.util.AudioRecorder;
import com.obteria.macyandlarry.util.AudioUtil;
import com.obteria.macyandlarry.util.DateUtil;
import com.obteria.macyandlarry.util.DialogFactory;
import com.obteria.macyandlarry.util.ImageFileUtil;
import com.obteria.macyandlarry.util.Logger;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.UrlUtils;
import com.obteria.macyandlarry.util.VoicePlayer;
import com.obteria.macyandlarry.widget.RecordingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.vcom.common.async.FixedAsyncTask;
import com.vcom.common.galleryfinal.CoreConfig;
import com.vcom.common.galleryfinal.FunctionConfig;
import com.vcom.common.galleryfinal.GalleryFinal;
import com.vcom.common.galleryfinal.listener.GlidePauseOnScrollListener;
import com.vcom.common.galleryfinal.loader.GlideImageLoader;
import com.vcom.common.galleryfinal.model.PhotoInfo;
import com.vcom.common.permission.RxPermissions;
import com.vcom.common.utils.LogUtil;
import com.zhijiao.lingwu.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.functions.Action1;

/**
 * Besides being the activity, the class is the pull-to-refresh listener, so pulling down loads
 * older history. It also receives the AudioRecorder's record and gesture callbacks, which drive
 * the recording dialog and the voice send.
 */
public class ChatDetailActivity extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener<ListView>,
        AudioRecorder.RecordCallback, AudioRecorder.GestureListener {

    /**
     * 从相册选取
     */
    private static final int REQUEST_CODE_GALLERY = 926;

    /**
     * 拍照上传
     */
    private static final int REQUEST_CODE_CAMERA = 1612;
    /**
     * Request code for the at-person picker, handled in the switch at the end of onActivityResult.
     */
    private static final int REQUEST_AT_PERSON = 17;
    protected static final float DRAG_THRESHOLD = -150f;
    /**
     * 最大图片上限20M
     */
    public static final long MAX_IMAGE_SIZE = 20971520;
    /**
     * Any result carrying this code makes this screen finish, whatever the request code, because
     * onActivityResult checks it before every other branch.
     */
    public static int RESULT_FINISH = -100;

    private ActionMenu<Action> actionMenu;//消息编辑菜单
    /**
     * Panel holding the camera and photo entries. It is hidden whenever the list is touched, text
     * is typed or the input mode changes. It can still be null when the list's touch listener
     * first runs, because initListView runs before initViews assigns it.
     */
    private LinearLayout mediaLayout;
    private Button voiceButton;

    // UI 消息输入框什么的
    private EditText inputEditText;
    private Button sendButton;
    private ImageButton voiceToggleButton;

    private ImageButton keyboardButton;
    private ImageButton moreButton;
    private ProgressDialog progressDialog;

    private PullToRefreshListView messageListView;
    private ListView listView;
    /**
     * Set while the user scrolls with the last row visible, and also when a history page comes
     * back with fewer than ten rows; cleared when scrolling stops.
     */
    protected boolean reachedEnd;
    /**
     * Read by saveDraft before it touches the stored draft. It stays false until restoreDraft has
     * run.
     */
    protected boolean canSaveDraft;

    /**
     * 会话列表
     */
    private List<Message> messages = new ArrayList<Message>();
    /**
     * 分享消息
     */
    private Message pendingSharedMessage = null;

    /**
     * Adapter over the same messages list object this activity edits, so every add or remove on
     * messages needs a notifyDataSetChanged call to show up. History is inserted at index 0 and
     * new or failed messages are appended at the end.
     */
    private ChatMessageAdapter adapter;
    /**
     * Rebuilt on each long press by showMessageActions and handed to the action menu.
     */
    private List<Action> actionList = new ArrayList<Action>();

    private File cameraFile;
    private File imageFile;
    private String receiverId;
    private String receiverName;
    private String groupName;
    private String chatType;//会话类型
    private String groupId;
    /**
     * Set when a send starts and only used to log how long the send took.
     */
    private long sendStartTime;
    private long lastTime;
    /**
     * Message kind copied into each new message by buildMessage. Every send path sets it just
     * before sending: 1 for text, 2 for images and 3 for voice. It is also set to 2 when the
     * screen is opened with a shared photo.
     */
    private int messageType;
    private String senderId;//发送者id
    private String senderName = "";//发送者名
    /**
     * Passed to AudioRecorder in initInputPanel; with the values shown the recorder type is 0, the
     * bitrate override is skipped because it is not above 0, and recordings are capped at 180.
     */
    private int recorderType = 0;//录音类型
    private int maxBitrate = 0;//音频最大码率
    private int maxDuration = 180;// 音频最大长度
    /**
     * Assigned first thing in onCreate and used as the Context inside callbacks and helper calls.
     */
    private ChatDetailActivity self;
    private MessageDao messageDao;
    private GroupDao groupDao;
    private FriendDao friendDao;
    private String lastAudioPath;
    private VoicePlayer voicePlayer;
    private RecordingDialog recordingDialog;

    /**
     * Receives row events from the adapter. Long presses on the row, the bubble or the text all
     * open the same action menu, while status and resend clicks do nothing here.
     */
    protected ChatMessageAdapter.ChatMessageListener messageListener = new ChatMessageAdapter.ChatMessageListener() {
        @Override
        public void onMessageLongClick(Message message, View longClickView) {
            showMessageActions(message, longClickView);
        }

        @Override
        public void onStatusClick(Message message) {
        }

        @Override
        public void onBubbleLongClick(Message message, View longClickView) {
            showMessageActions(message, longClickView);
        }

        @Override
        public void onAvatarClick(Message message) {
            Intent intent = new Intent(ChatDetailActivity.this, FriendProfileActivity.class);
            // The profile screen opens only when the message has a sender id; otherwise the built
            // intent is dropped.
            if (message != null && !TextUtils.isEmpty(message.sender_id)) {
                intent.putExtra("person_id", message.sender_id);
                startActivity(intent);
            }
        }

        @Override
        public void onVoicePlay(final Message message, final ImageButton imageButton, final ImageView animationImage) {
            Logger.info("start play music................");
            // is_come 1 marks a received message, which gets the dark icon set; sent messages get
            // the light one.
            if (message.is_come == 1) {
                voicePlayer.setIconResources(R.drawable.sound_black3, R.drawable.chat_voice_receive);
            } else {
                voicePlayer.setIconResources(R.drawable.sound_white3, R.drawable.chat_voice_send);
            }
            voicePlayer.play(message.audio_path, imageButton);
        }

        @Override
        public void onImageClick(Message message) {
            // Images open in the image viewer, and file clicks below use the same viewer call with
            // the same arguments.
            FileOpener.openImageViewer(ChatDetailActivity.this, 0, message, 0);
        }

        @Override
        public void onResendClick(Message message) {
        }

        @Override
        public void onTextLongClick(Message message, View longClickView) {
            showMessageActions(message, longClickView);
        }

        @Override
        public void onFileClick(Message message) {
            FileOpener.openImageViewer(ChatDetailActivity.this, 0, message, 0);
        }
    };
    /**
     * Accumulated results of the at-person picker; ids and names are concatenated across picks in
     * onActivityResult.
     */
    private String selectedIds;
    private String atNames;
    private String lastSelectedName;

    /**
     * Chosen person id to display name, keyed by id, so picking the same person again overwrites
     * the entry. Its keys are sent back to the picker as the already-selected list.
     */
    private Map<String, String> atPersonMap = new HashMap<String, String>();

    /**
     * Must run after friendDao is assigned, because the adapter is built with it; onCreate creates
     * friendDao before calling initChat. The adapter is bound to the messages list here.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initListView() {
        messageListView = ((PullToRefreshListView) findViewById(R.id.msg_list));
        // Pull only from the top, which is where older history sits; onRefresh then calls
        // loadMessages.
        messageListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        messageListView.setOnRefreshListener(this);

        listView = messageListView.getRefreshableView();
        // 保证总是滚到最底部
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Logger.debug("onScroll firstVisibleItem =" + firstVisibleItem + " visibleItemCount=" + visibleItemCount
                        + " totalItemCount=" + totalItemCount);
                // While a refresh is in progress the transcript mode is turned off so that history
                // added at the top does not snap the list to the bottom. The next scroll callback
                // outside a refresh turns it back on.
                boolean isRefreshing = messageListView.isRefreshing();
                if (isRefreshing) {
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                } else {

                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Logger.debug("onScrollStateChanged scrollState =" + scrollState);
                // reachedEnd is true only during a touch scroll or fling with the last row
                // visible; an idle state always clears it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                        reachedEnd = true;
                    }
                } else {
                    reachedEnd = false;
                }
            }

        };

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Both pause flags are false, so image loading keeps running during scroll and fling. The
        // wrapper still forwards every scroll event to the listener above.
        AbsListView.OnScrollListener onscroll_listener = new PauseOnScrollListener(imageLoader, false, false, listener);
        listView.setOnScrollListener(onscroll_listener);
        // Touching the list hides the media panel and the keyboard. Returning false lets the list
        // still handle the touch and scroll.
        listView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (mediaLayout == null)
                    mediaLayout = (LinearLayout) findViewById(R.id.ll_media);
                mediaLayout.setVisibility(View.GONE);
                hideKeyboard();
                return false;
            }
        });

        adapter = new ChatMessageAdapter(this, messages, messageListener, friendDao);
        listView.setAdapter(adapter);
    }

    /**
     * Any exception while hiding the keyboard is swallowed, so a call before the input field
     * exists does nothing.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputEditText.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * Uses type "2" with the group id when there is one, otherwise type "1" with the receiver id,
     * matching the types used in loadMessages. It is called from LoadHistoryTask's background
     * thread, and any error is only printed.
     */
    private void markAsRead() {
        try {
            if (groupId != null) {
                messageDao.markAsRead(this, groupId, "2");
            } else {
                messageDao.markAsRead(this, receiverId, "1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the stored draft for this conversation with the current input. An empty input
     * leaves no draft, and nothing happens before restoreDraft has enabled saving.
     */
    private void saveDraft() {
        if (canSaveDraft) {
            messageDao.deleteDraft(getContext(),
                    receiverId, groupId);
            // Non-empty text is stored as an outgoing message with send_state DRAFT, addressed
            // like a normal send: the group id with receiver_type 2 in a group chat, the receiver
            // id with receiver_type 1 otherwise.
            String content = inputEditText.getText().toString();
            if (content != null && content.length() > 0) {
                messageDao.deleteDraft(getContext(),
                        receiverId, groupId);
                Message msg = new Message();
                msg.sender_id = senderId;
                msg.receiver_id = TextUtils.isEmpty(groupId) ? receiverId
                        : groupId;
                msg.receiver_type = TextUtils.isEmpty(groupId) ? 1 : 2;
                msg.message_type = 1;
                msg.group_id = groupId;
                msg.is_come = 0;
                msg.send_state = SendStatus.DRAFT;
                msg.is_read = 1;
                msg.content = content;
                // The negated current time is cut to its low 32 bits by the int cast, so the sign
                // of the id is not fixed. For example, if the time were 4294967301 ms (2^32 + 5),
                // the negation is -4294967301 and the cast leaves -5.
                long id = (int) (-System.currentTimeMillis());
                // The timestamp uses the "yyyy-MM-dd HH:mm:ss" pattern with the CHINA locale, the
                // same format buildMessage writes.
                msg.created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis());
                msg.message_id = StringUtil.toText(id);
                messageDao.saveMessage(this, msg);
                showToast("信息已存入草稿");
            }
        }
    }

    /**
     * Builds the ids already in atPersonMap as one space-separated string, with a trailing space.
     * For example, keys 7 and 9 give "7 9 " in the map's iteration order.
     */
    private void openAtPersonPicker() {
        StringBuffer selectedPersonIds = new StringBuffer();
        Iterator<Map.Entry<String, String>> it = atPersonMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            selectedPersonIds.append(key + " ");
        }
        // The picker is opened only in a group chat; in a single chat typing "@" does nothing more
        // than insert the character.
        if (groupId != null) {
            Intent intent = new Intent(ChatDetailActivity.this, AtPersonActivity.class);
            intent.putExtra("selected", selectedPersonIds.toString());
            intent.putExtra("Group_id", groupId);
            startActivityForResult(intent, REQUEST_AT_PERSON);
        }

    }

    /**
     * Always targets inputEditText; the view argument is not read. Errors are printed and
     * otherwise ignored.
     */
    private void showKeyboard(View view) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(inputEditText, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the long-press menu for one message. The keyboard is hidden first so the popup is not
     * covered.
     */
    private void showMessageActions(final Message message, View longClickView) {
        hideKeyboard();
        actionList.clear();

        // Copy is offered only when the message's parsed content is non-empty, so voice or image
        // messages without text get no copy entry.
        if (!TextUtils.isEmpty(getMessageContent(message))) {
            actionList.add(Action.COPY);
        }

        actionList.add(Action.DELETE);
        // Delete is always offered. Messages still sending or already failed get Resend; every
        // other message gets Forward instead.
        if (SendStatus.FAILED.equals(message.send_state)
                || SendStatus.SENDING.equals(message.send_state)) {
            // 添加重发
            actionList.add(Action.RESEND);
        } else {
            actionList.add(Action.FORWARD);
        }

        // For received messages a non-empty group name wins over the receiver name, because it is
        // set second. Sent messages use the logged-in user's own name.
        if (1 == StringUtil.toInt(message.is_come)) {
            // 如果是发给自己的消息
            if (receiverName != null && receiverName.length() > 0) {
                actionMenu.setTitle(receiverName);
            }
            if (groupName != null && groupName.length() > 0) {
                actionMenu.setTitle(groupName);
            }
        } else {
            actionMenu.setTitle(senderName);
        }

        actionMenu.setOnItemClickListener(actionItemClickListener);
        // The message is stored in the menu itself, and actionItemClickListener reads it back from
        // there when an entry is clicked.
        actionMenu.setData(message);
        actionMenu.show(longClickView, getContext(), actionList);
    }

    /**
     * Thin wrapper so that first sends and resends post through the same MessageApi call with
     * their own callbacks.
     */
    private void postMessage(Message message,
                             Response.Listener<Message> listener, Response.ErrorListener errorListener) {
        MessageApi.SendRequest.post(getContext(),
                message, listener, errorListener);
    }

    /**
     * Handles a click in the message menu. The message comes from the menu's data and the action
     * from the clicked position. The menu is dismissed after every action, including a failed
     * delete.
     */
    private AdapterView.OnItemClickListener actionItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long rowId) {
                    Message message = (Message) actionMenu.getData();
                    Action action = actionMenu.getAdapter().getItem(pos);
                    switch (action) {
                        case COPY:
                            copyToClipboard(getMessageContent(message));
                            break;
                        case DELETE:
                            // deleteMessage has already shown the result toast and, on success,
                            // removed the row and refreshed the list. On failure the chat tab is
                            // not notified.
                            if (!deleteMessage(message)) {
                                break;
                            }
                            messages.remove(message);
                            adapter.notifyDataSetChanged();
                            // Tells the chat tab that a message was removed so it can refresh.
                            FileOpener.notifyChatTab(getContext());
                            break;
                        case FORWARD:
                            // 跳到转发页
                            Bundle bundle = new Bundle();
                            if (TextUtils.isEmpty(message.group_id)) {
                                message.message_source = "1";//单聊转发
                            } else {
                                message.message_source = "2";//群聊转发
                            }
                            bundle.putSerializable("forward_msg", message);
                            bundle.putInt("message_type", 9);
                            openActivity(GroupTreeActivity.class, bundle);
                            break;
                        case RESEND:
                            resendMessage(message);
                            break;
                        default:
                            break;
                    }
                    actionMenu.dismiss();
                }
            };


    /**
     * 获取历史记录
     */
    private void onHistoryLoaded(List<Message> list) {
        // Ends the pull-to-refresh spinner before anything else, even when no rows came back.
        try {
            messageListView.onRefreshComplete();
            if (list != null && list.size() != 0) {
                // The new page goes above the current rows, and selecting its size keeps the
                // previously first row in view. For example, after ten older messages are added,
                // the old first row is at index 10 and becomes the selection.
                int scrollPosition = list.size();
                messages.addAll(0, list);
                adapter.notifyDataSetChanged();
                listView.setSelection(scrollPosition);
            }
            // A page with fewer than ten rows, the size LoadHistoryTask asks for, means there is
            // no older history.
            if (list == null || list.size() < 10) {
                reachedEnd = true;
            }
            // A photo shared into this chat (the "photo_share_msg" extra) is sent once history has
            // loaded, so it is appended after the existing messages. It is then cleared so later
            // loads do not send it again.
            if (pendingSharedMessage != null) {
                sendImage(pendingSharedMessage.thumb_image_url, pendingSharedMessage.source_image_url);
                pendingSharedMessage = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only an existing file of at most 20971520 bytes (20 × 1024 × 1024). A file of
     * 20971521 bytes, a missing file or null is rejected.
     */
    private boolean isFileSizeValid(File file) {
        // 文件大小太大了
        if (file == null || !file.exists() || file.length() > MAX_IMAGE_SIZE) {
            return false;
        }

        return true;
    }

    /**
     * Creates the local outgoing message that sendMessage stores and posts. It reads senderId,
     * groupId, receiverId and the current messageType field.
     */
    private Message buildMessage(final String content, final String audioPath, final String thumbImageUrl,
                                 final String sourceImageUrl) {
        // 构造消息对象
        Message msg = new Message();
        // In a group chat the group id is the receiver and receiver_type is 2; otherwise the
        // contact id is the receiver with type 1.
        msg.sender_id = senderId;
        // 当groupId不存在的时候 message的receiver_id 是联系人id
        msg.receiver_id = TextUtils.isEmpty(groupId) ? receiverId
                : groupId;
        msg.receiver_type = TextUtils.isEmpty(groupId) ? 1 : 2;
        msg.message_type = messageType;
        msg.group_id = groupId;
        msg.is_come = 0;
        msg.send_state = SendStatus.SENDING;
        msg.is_read = 1;

        // Only non-empty parts are copied, so a voice message has no content and a text message
        // has no audio path.
        if (!TextUtils.isEmpty(content)) {
            msg.content = content;
        }
        if (!TextUtils.isEmpty(audioPath)) {
            msg.audio_path = audioPath;
            // 记录最后发送的音频路径
            lastAudioPath = audioPath;
        }
        // Image URLs are set only when both the thumbnail and the source are present; a single URL
        // is dropped.
        if (!TextUtils.isEmpty(thumbImageUrl) &&
                !TextUtils.isEmpty(sourceImageUrl)) {
            msg.thumb_image_url = thumbImageUrl;
            msg.source_image_url = sourceImageUrl;
        }

        // Same time-derived local id as in saveDraft. storeMessage and updateSentMessage later
        // parse it back to an int to find and delete this row.
        long id = (int) (-System.currentTimeMillis());
        msg.created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis());
        msg.message_id = StringUtil.toText(id);
        return msg;
    }

    /**
     * Only FAILED counts; a message still SENDING is not treated as failed.
     */
    private boolean isSendFailed(Message message) {
        return SendStatus.FAILED.equals(message.send_state);
    }

    /**
     * 添加消息到列表
     */
    private void appendMessage(Message message) {
        // The input box is cleared on every append, including appends from image, voice and
        // send-failure paths.
        inputEditText.setText("");
        // A message the list already contains is not added again, which lets the failure paths
        // remove and re-append the same object without duplicating it.
        if (messages != null && !messages.contains(message)) {
            messages.add(message);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 删除信息
     */
    private boolean deleteMessage(Message msg) {
        // A DAO exception counts as a failed delete, so the user sees the failure toast.
        boolean result = false;
        try {
            result = messageDao.deleteMessage(this, msg.message_id);
        } catch (Exception e) {
        }
        if (result) {
            // The transcript mode is turned off before the removal so that refreshing the list
            // does not jump to the bottom; the next scroll outside a refresh turns it back on.
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            messages.remove(msg);
            adapter.notifyDataSetChanged();
            Toast.makeText(ChatDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ChatDetailActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Returns an empty string for null, so callers can test the result with TextUtils.isEmpty.
     */
    private String getMessageContent(Message message) {
        return message != null ? message.parseContent() : "";
    }


    // ==================私有方法===================

    private boolean isValidGroupId(String id) {
        // A group id counts as valid only when StringUtil converts it to a number above zero; only
        // then is the group name looked up.
        return StringUtil.toInteger(id) > 0;
    }

    /**
     * The toast is shown before the text is placed on the clipboard through the text
     * ClipboardManager service.
     */
    private void copyToClipboard(String copyText) {
        Toast.makeText(getContext(), "复制成功", Toast.LENGTH_SHORT).show();
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(copyText);
    }

    /**
     * 加载会话消息,并且更新草稿箱
     */
    private void loadMessages() {
        // Loads the next older page: the receiver id wins when both ids are set, and the group id
        // is used otherwise. Each call starts at the current list size as its offset, so repeated
        // pulls page further back.
        if (!TextUtils.isEmpty(receiverId)) {
            new LoadHistoryTask(receiverId,
                    "1").execute();
        } else if (!TextUtils.isEmpty(groupId)) {
            new LoadHistoryTask(groupId,
                    "2").execute();
        }
        // The draft is restored right away, without waiting for the background load.
        restoreDraft();
    }

    /**
     * Puts the stored draft into the input only when one exists, so an empty draft leaves any
     * typed text in place. It runs on every load, including pull-to-refresh and broadcast reloads.
     */
    private void restoreDraft() {
        String text = messageDao.getDraft(getContext(),
                receiverId, groupId);
        // The draft replaces whatever is in the input rather than being added to it.
        if (!TextUtils.isEmpty(text)) {
            inputEditText.setText(text);
        }
        // Only now may a pause replace the stored draft with the input.
        canSaveDraft = true;
    }

    /**
     * The views must come first, because the recorder built in initInputPanel is bound to
     * voiceButton, which initViews assigns.
     */
    private void initChat() {
        initViews();
        initInputPanel();
    }

    /**
     * Creates the voice player used for playback in the list and sets up the hold-to-talk
     * recorder. This activity receives both its record callbacks and its slide gestures.
     */
    private void initInputPanel() {
        // 录音按钮事件绑定
        voicePlayer = new VoicePlayer(this);
        // The recorder attaches to voiceButton; if initViews failed before assigning it, the
        // recorder gets null.
        AudioRecorder recorder = new AudioRecorder(this, voiceButton);
        recorder.setRecorderType(recorderType);
        recorder.setCallback(this);
        recorder.setGestureListener(this);
        // A bitrate of 0 or less keeps the recorder's own default.
        if (maxBitrate > 0) {
            recorder.setBitrate(maxBitrate);
        }
        recorder.setMaxDuration(maxDuration);

    }

    /**
     * Wires every control of the screen and reads the conversation from the intent. It all runs
     * inside one try block, so an exception stops the rest of the wiring, while the recording
     * dialog after the catch is still created.
     */
    private void initViews() {
        try {
            ImageButton leftImageButton = ((ImageButton) findViewById(R.id.image_btn_left));
            leftImageButton.setVisibility(View.VISIBLE);
            leftImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    finish();
                }
            });
            initListView();//初始化会话列表
            // Without extras there is neither a receiver nor a group id, and loadMessages later
            // loads nothing.
            if (getIntent().getExtras() != null) {
                receiverId = getIntent().getExtras().getString("receiver_id");
                groupId = getIntent().getExtras().getString("group_id");
                int checkId = getIntent().getExtras().getInt("checkedId");
                FileOpener.notifyTabChecked(getContext(), checkId);
                //判断是否单聊还是群聊
                //groupId是否有id
                messageType = 1;
                // The tag is the message type followed by the conversation id, and it is used both
                // as the notification number and as the unread-count key. For example, group id
                // "25" gives tag "125", and the notification with number 125 is cancelled.
                String tag = "";
                if (!TextUtils.isEmpty(groupId)) {
                    tag = messageType + groupId;
                } else {
                    tag = messageType + receiverId;
                }
                //清除对应的编号
                FileOpener.cancelNotification(this, StringUtil.toInteger(tag));
                // Clears the unread count for this conversation as soon as the screen opens.
                AccountHelper.clearUnreadCount(this,
                        tag);
                // The shared photo is read before the key check; when the key is present,
                // messageType is switched to 2 so the deferred image send in onHistoryLoaded
                // builds an image message.
                pendingSharedMessage = (Message) getIntent().getExtras().get("photo_share_msg");
                if (getIntent().getExtras().containsKey("photo_share_msg")) {
                    messageType = 2;
                }
                // The group name comes from the local group table and is then shown as the title.
                if (isValidGroupId(groupId)) {
                    groupName = groupDao.getGroupName(this, groupId);
                }
                // A receiver id makes this a single chat (chatType "1") titled with the friend's
                // real name.
                if (!TextUtils.isEmpty(receiverId)) {
                    Friend friend = friendDao.getFriend(this, receiverId);
                    chatType = "1";
                    // When the friend's type equals the logged-in user's type the given receiver
                    // id is kept. Otherwise it is replaced with the friend's user id, which all
                    // later loads, sends and drafts then use.
                    if (friend.getType().equals(AppConfig.getInstance().getUserType())) {
                        receiverName = friend.getRealName();
                    } else {
                        receiverId = friend.getUserId();
                        receiverName = friend.getRealName();
                    }
                    ((TextView) findViewById(R.id.title)).setText(receiverName);
                }
                // A group id marks the chat as group type "2" and replaces the title with the
                // group name, even if a receiver title was set just above.
                if (!TextUtils.isEmpty(groupId)) {
                    chatType = "2";
                    ((TextView) findViewById(R.id.title)).setText(groupName);
                }
            }
            // The right button shows the group icon and is made visible in group chats. For single
            // chats only its background changes, and its visibility stays as set in the layout.
            ImageButton rightImageButton = ((ImageButton) findViewById(R.id.image_btn_right));
            if (groupId != null) {
                rightImageButton.setVisibility(View.VISIBLE);
                rightImageButton.setBackgroundResource(R.drawable.selecter_qunzu);
            } else if (receiverId != null) {
                rightImageButton.setBackgroundResource(R.drawable.ico_info_person);
            }
            Logger.info("receiver_id=" + receiverId + ";receiver_name=" + receiverName);
            Logger.info("groupId=" + groupId + ";groupName=" + groupName);
            // 语音按钮
            voiceToggleButton = ((ImageButton) findViewById(R.id.btn_voice));
            // Switches to voice mode: the input field, send button and media panel are hidden, and
            // the hold-to-talk and keyboard buttons are shown.
            voiceToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    mediaLayout.setVisibility(View.GONE);
                    voiceToggleButton.setVisibility(View.GONE);
                    keyboardButton.setVisibility(View.VISIBLE);
                    inputEditText.setVisibility(View.GONE);
                    voiceButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                    moreButton.setVisibility(View.VISIBLE);
                }
            });
            // This is assigned after the toggle's listener is set, which is fine because the
            // listener only reads it when clicked.
            voiceButton = ((Button) findViewById(R.id.img_btn_voice));

            // Tapping the input closes the media panel so it does not sit under the keyboard.
            inputEditText = (EditText) findViewById(R.id.et_msg);
            inputEditText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mediaLayout.setVisibility(View.GONE);
                }
            });
            // Swaps the more button and the send button depending on whether there is text, and
            // limits input to 500 characters.
            inputEditText.addTextChangedListener(new TextWatcher() {
                private CharSequence temp;
                private static final int MAX_INPUT_LENGTH = 500;


                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Empty text shows the more button. Any text shows the send button and closes
                    // the media panel.
                    if (TextUtils.isEmpty(s)) {
                        moreButton.setVisibility(View.VISIBLE);
                        sendButton.setVisibility(View.GONE);
                    } else {
                        moreButton.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                        mediaLayout.setVisibility(View.GONE);
                    }


                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    temp = s;
                }

                // Anything past the limit is cut off with a toast. For example, pasting up to 520
                // characters deletes the last 20.
                @Override
                public void afterTextChanged(Editable s) {
                    if (temp.length() > MAX_INPUT_LENGTH) {
                        showToast("最多输入" + MAX_INPUT_LENGTH + "个字");
                        s.delete(MAX_INPUT_LENGTH, temp.length());
                    }

                }
            });
            // setFilters replaces the whole filter array, so AtInputFilter is the only input
            // filter on this field.
            inputEditText.setFilters(new InputFilter[]{new AtInputFilter()});
            sendButton = ((Button) findViewById(R.id.btn_send));

            // Only text that is still non-blank after trimming is sent, and it is sent trimmed;
            // messageType is reset to 1 in case an image or voice send changed it.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blank or whitespace-only input shows a toast and sends nothing.
                    if (!StringUtil.toText(inputEditText.getText()).trim().equals("")) {
                        messageType = 1;
                        sendText(inputEditText.getText().toString().trim());
                    } else {
                        Toast.makeText(ChatDetailActivity.this, "消息不能为空", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // 侧边菜单
            findViewById(R.id.image_btn_right).setOnClickListener(new View.OnClickListener() {
                // The receiver id is checked first, so a single chat opens the friend info screen.
                // A group chat opens the group info screen with request code 5, whose "new_name"
                // result updates the title in onActivityResult.
                @Override
                public void onClick(View v) {
                    if (receiverId != null) {
                        Intent in = new Intent(ChatDetailActivity.this, FriendProfileChatInfoActivity.class);
                        in.putExtra("person_id", receiverId);
                        in.putExtra("person_name", receiverName);
                        ChatDetailActivity.this.startActivity(in);
                    } else if (groupId != null) {
                        Intent in = new Intent(ChatDetailActivity.this, GroupProfileChatInfoActivity.class);
                        in.putExtra("group_id", groupId);
                        in.putExtra("group_name", groupName);
                        // Started for a result, unlike the friend screen, so a rename can be
                        // picked up when it closes.
                        ChatDetailActivity.this.startActivityForResult(in, 5);
                    }
                }
            });

            keyboardButton = ((ImageButton) findViewById(R.id.btn_keyboard));
            // Switches back from voice to text mode. The send or more button is chosen from the
            // current text, the same way the TextWatcher chooses, and then the keyboard opens on
            // the input.
            keyboardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyboardButton.setVisibility(View.GONE);
                    voiceToggleButton.setVisibility(View.VISIBLE);
                    voiceButton.setVisibility(View.GONE);
                    inputEditText.setVisibility(View.VISIBLE);
                    // Text typed before switching to voice mode is still in the field, so the send
                    // button may need to show right away.
                    if (TextUtils.isEmpty(inputEditText.getText().toString())) {
                        moreButton.setVisibility(View.VISIBLE);
                        sendButton.setVisibility(View.GONE);
                    } else {
                        sendButton.setVisibility(View.VISIBLE);
                        moreButton.setVisibility(View.GONE);
                    }
                    mediaLayout.setVisibility(View.GONE);
                    inputEditText.requestFocus();
                    showKeyboard(inputEditText);
                }
            });

            // Looked up here for the button handlers; the list's touch listener may already have
            // looked it up lazily.
            mediaLayout = ((LinearLayout) findViewById(R.id.ll_media));
            if (mediaLayout == null) {
                Logger.error("ll_media is null");
            }
            // Toggles the media panel and always hides the keyboard first.
            moreButton = ((ImageButton) findViewById(R.id.btn_more));
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    if (mediaLayout.getVisibility() == View.VISIBLE) {
                        mediaLayout.setVisibility(View.GONE);
                    } else {
                        mediaLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            // The camera icon and its surrounding row both ask for camera permission; the photo
            // icon and row below do the same for storage.
            findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCameraPermission();

                }
            });
            findViewById(R.id.rl_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCameraPermission();
                }
            });
            findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestGalleryPermission();
                }
            });
            findViewById(R.id.rl_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestGalleryPermission();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordingDialog = new RecordingDialog(this);
    }


    /**
     * The permission result arrives in the callback. The gallery opens only when every requested
     * permission is granted; otherwise a refusal toast is shown.
     */
    private void requestGalleryPermission() {
        RxPermissions.getInstance(getContext())
                .request(PermissionConfig.STORAGE)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) {
                            LogUtil.d("所有权限允许");
                            openGallery();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToastRes(R.string.permission_store_refuse_for_send);
                        }
                    }
                });
    }


    /**
     * Same flow as the gallery request, with the camera permission set and camera-specific refusal
     * text.
     */
    private void requestCameraPermission() {
        RxPermissions.getInstance(getContext())
                .request(PermissionConfig.CAMERA)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) {
                            LogUtil.d("所有权限允许");
                            openCamera();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToastRes(R.string.permission_camara_refuse_for_send);
                        }
                    }
                });
    }


    /**
     * Opens the multi-select gallery for up to nine photos, with editing and cropping enabled.
     * GalleryFinal is set up again on every call before it opens.
     */
    private void openGallery() {
        //设置功能参数，使用建造者模式
        FunctionConfig functionConfig = new FunctionConfig.Builder()
                .setMutiSelectMaxSize(9)
                .setEnableEdit(true)
                .setEnableCrop(true)
                .build();

        //配置imageloader
        CoreConfig coreConfig = new CoreConfig.Builder(ChatDetailActivity.this, new GlideImageLoader(), null)
                .setFunctionConfig(functionConfig)
                .setPauseOnScrollListener(new GlidePauseOnScrollListener(false, true))
                .build();
        // The media panel is hidden right after the picker opens, without waiting for its result.
        GalleryFinal.init(coreConfig);
        GalleryFinal.openGalleryMuti(REQUEST_CODE_GALLERY, functionConfig, new GalleryFinal.OnHanlderResultCallback() {
            @Override
            public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
                // Each chosen photo is resized in its own task and sent as a separate image
                // message, so nine photos produce nine messages. An empty or mismatched result
                // shows the failure toast.
                if (reqeustCode == REQUEST_CODE_GALLERY && resultList != null && !resultList.isEmpty()) {
                    messageType = 2;
                    for (PhotoInfo photoInfo : resultList) {
                        File photoFile = new File(photoInfo.getPhotoPath());
                        new ResizeImageTask().execute(photoFile);
                    }
                } else {
                    showToast("选择图片失败");
                }
            }

            @Override
            public void onHanlderFailure(int requestCode, String errorMsg) {
                showToast("选择图片失败");
            }
        });
        findViewById(R.id.ll_media).setVisibility(View.GONE);
    }


    /**
     * Uses the same GalleryFinal setup as openGallery but opens the camera; a cancelled capture is
     * only logged.
     */
    private void openCamera() {
        //设置功能参数，使用建造者模式
        FunctionConfig functionConfig = new FunctionConfig.Builder()
                .setMutiSelectMaxSize(9)
                .setEnableEdit(true)
                .setEnableCrop(true)
                .build();
        //配置imageloader
        CoreConfig coreConfig = new CoreConfig.Builder(ChatDetailActivity.this, new GlideImageLoader(), null)
                .setFunctionConfig(functionConfig)
                .setPauseOnScrollListener(new GlidePauseOnScrollListener(false, true))
                .build();
        GalleryFinal.init(coreConfig);
        GalleryFinal.openCamera(REQUEST_CODE_CAMERA, functionConfig, new GalleryFinal.OnHanlderResultCallback() {
            @Override
            public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
                // Only the first returned photo is used, and it goes through the same
                // resize-and-send path as gallery photos.
                if (reqeustCode == REQUEST_CODE_CAMERA && resultList != null && !resultList.isEmpty()) {
                    messageType = 2;
                    File photoFile = new File(resultList.get(0).getPhotoPath());
                    new ResizeImageTask().execute(photoFile);
                }
            }

            @Override
            public void onHanlderFailure(int requestCode, String errorMsg) {
                Logger.info("取消拍照");
            }
        });
        findViewById(R.id.ll_media).setVisibility(View.GONE);
    }


    /**
     * The dialog is created on first use and reused afterwards; it can be cancelled by the user.
     */
    protected ProgressDialog showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.waiting));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
        }
        progressDialog.show();
        return progressDialog;
    }

    @Override
    public void onRecordStatus(int duration) {
    }

    /**
     * A finished recording closes the dialog and is sent as a voice message, type 3, using the
     * recorded file's source URL as its audio path.
     */
    @Override
    public void onRecordFinished(AttachDescription attachDescription) {
        if (recordingDialog != null) {
            recordingDialog.dismiss();
        }
        messageType = 3;
        sendAudio(attachDescription.source_url);
    }

    /**
     * 加载音频长度
     */
    public void loadAudioLength(Message message) {
        // 代码获取音频的真实的长度
        if (!TextUtils.isEmpty(message.audio_path)) {
            // The message's relative audio path is joined to the file server URL, and the duration
            // read from that address is stored as audio_length.
            message.audio_length = AudioUtil.getDuration(self, UrlUtils.join(AppConfig.getInstance().getFileServerUrl(), message.audio_path));
        }
    }

    /**
     * Runs when the server accepts a first send. The local copy leaves the list unless it is
     * marked failed, and the server's message is stored and shown in its place.
     */
    public void onMessageSent(Message orginalMessage, Message newMessage) {
        try {
            // A failed original stays in the list; otherwise it is removed so that storeMessage
            // can append the server copy.
            if (orginalMessage != null && !isSendFailed(orginalMessage) && messages != null) {
                messages.remove(orginalMessage);
            }
            // The server copy is marked as sent, outgoing and read before it is stored, whatever
            // the response carried.
            loadAudioLength(newMessage);
            // 标记已发送
            newMessage.is_come = 0;
            newMessage.is_read = 1;
            newMessage.send_state = SendStatus.SENT;
            // The original's local id is passed along so storeMessage can delete that exact row.
            storeMessage(newMessage, orginalMessage.message_id);
            long endTime = System.currentTimeMillis();

            Logger.info("消息发送结束:" + DateUtil.formatTime(endTime) + "[耗时：" + (endTime - sendStartTime) + "毫秒]");
        } catch (NullPointerException e) {
            showToast(e.getMessage());
        } catch (Exception e) {
            showToast("发送失败");
        }
    }

    /**
     * 保存消息到数据库
     */
    public void storeMessage(Message newMessage, String corr_message_id) {
        // Swaps the local row for the server copy. The server copy is saved and shown only when a
        // row with the local id was actually deleted; otherwise nothing is saved or appended.
        if (newMessage == null) {
            return;
        }
        // The local id is the string form of the int-sized id from buildMessage, so it parses back
        // to the same int.
        int local_message_id = StringUtil.parseInt(corr_message_id);

        if (messageDao.deleteMessageById(this, local_message_id)) {
            messageDao.saveMessage(this, newMessage);
            // 显示到消息集合
            appendMessage(newMessage);
        }
    }

    /**
     * 发送音频消息
     */
    public void sendAudio(
            final String filePath) {
        // The recorded file path becomes the message's audio_path, with no text or image.
        sendMessage(null, filePath, null, null);
    }

    /**
     * 生成msg对象保存并发送到服务器
     */
    public void sendMessage(final String text, final String audioPath, final String thumbImageUrl,
                            final String sourceImageUrl) {
        // The start time is kept so onMessageSent and updateSentMessage can log the elapsed send
        // time.
        sendStartTime = System.currentTimeMillis();
        Logger.info("开始创建消息:" + DateUtil.formatTime(sendStartTime));
        Message msg = buildMessage(text, audioPath, thumbImageUrl,
                sourceImageUrl);
        // The message is shown and uploaded only after it is stored locally, so a storage failure
        // sends nothing.
        if (messageDao.saveMessage(this, msg)) {
            // 显示到消息集合
            appendMessage(msg);
            // 上传并发送
            uploadAndSend(msg);
        } else {
            showToast("消息存储失败");
        }
    }

    /**
     * Expects showProgressDialog to have created the dialog first.
     */
    public void dismissProgressDialog() {
        progressDialog.dismiss();
    }

    /**
     * Posts a stored local message and settles it when the response comes back. The static audio
     * path is cleared first, and the success callback reads it back as the server's path for the
     * audio.
     */
    public void uploadAndSend(final Message msg) {
        // 清空路径
        MessageApi.SendRequest.audioPath = "";
        // The local image paths are captured before posting and copied onto the server message, so
        // the stored copy keeps pointing at the local files.
        final String thumb_url = msg.getThumb_image_url();
        final String source_url = msg.getSource_image_url();
        postMessage(msg, new Response.Listener<Message>() {
            // Helper inside the listener: it fills in image and audio paths, then passes the
            // original and the server copy to onMessageSent.
            public void onSent(Message newMessage) {
                // 上传结束
                newMessage.thumb_image_url = thumb_url;
                newMessage.source_image_url = source_url;
                newMessage.audio_path = MessageApi.SendRequest.audioPath;
                onMessageSent(msg, newMessage);
            }

            @Override
            public void onResponse(Message newMessage) {
                onSent(newMessage);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The toast joins the failure tip with the text VolleyErrorParser makes from the
                // error.
                String errMsg = getString(R.string.send_failure_tip) + ":"
                        + new VolleyErrorParser().parse(
                        getContext(), error);
                showToast(errMsg);
                // The message is removed and appended again, which moves it to the end of the
                // list. Its FAILED state goes to memory and the database, so its long-press menu
                // now offers Resend.
                if (msg != null) {
                    if (messages != null) {
                        // 删除原消息
                        messages.remove(msg);
                    }
                    msg.send_state = SendStatus.FAILED;
                    appendMessage(msg);
                    // 修改数据库
                    messageDao.updateSendState(self,
                            msg.message_id, SendStatus.FAILED + "");
                }
            }
        });
    }

    /**
     * Settles a resent message by updating the original object in place instead of appending a new
     * one. The original is marked as sent, read and outgoing.
     */
    public void updateSentMessage(Message org_message, Message newMessage) {
        try {
            loadAudioLength(org_message);
            // 标记已发送
            org_message.is_come = 0;
            org_message.is_read = 1;
            org_message.send_state = SendStatus.SENT;
            // 修改message_id
            int local_message_id = StringUtil.parseInt(org_message.message_id);
            // The row under the old local id is deleted and re-saved with the server's id. If no
            // such row exists, the object keeps its old id.
            if (messageDao.deleteMessageById(this, local_message_id)) {
                // 修改message_id
                org_message.message_id = newMessage.message_id;
                messageDao.saveMessage(this, org_message);
            }

            // The state update uses whichever id the message has now: the server id after a swap,
            // otherwise the old local id.
            messageDao.updateSendState(self, org_message.message_id,
                    SendStatus.SENT + "");

            // The adapter is refreshed because the list holds the same object that was just
            // changed.
            adapter.notifyDataSetChanged();

            long endTime = System.currentTimeMillis();
            Logger.info("消息发送结束:" + DateUtil.formatTime(endTime) + "[耗时："
                    + (endTime - sendStartTime) + "毫秒]");
        } catch (NullPointerException e) {
            showToast(e.getMessage());
        } catch (Exception e) {
            showToast("发送失败");
        }
    }

    /**
     * Sends plain text; the caller sets messageType to 1 beforehand.
     */
    public void sendText(String text) {
        sendMessage(text, null, null, null);
    }

    /**
     * Each recorder tick refreshes the recording dialog if it exists.
     */
    @Override
    public void onRecordTick() {
        if (recordingDialog != null) {
            recordingDialog.updateRecording();
        }
    }

    //录音控件点击弹出监听
    @Override
    public void onRecordStart() {
        // Any voice message that is playing is stopped before recording starts, and the button
        // shows its pressed look and release-to-cancel text.
        if (voicePlayer == null)
            voicePlayer = new VoicePlayer(self);
        voicePlayer.stop();
        voiceButton.setBackgroundResource(R.drawable.btn_speak_pressed);
        voiceButton.setText(R.string.release_to_cancle);
        voiceButton.setTextColor(getContext().getResources().getColor(com.vcom.common.R.color.white));
        if (recordingDialog != null) {
            recordingDialog.show();
        }
    }

    /**
     * Returns the hold-to-talk button to its idle look and text and closes the dialog.
     */
    @Override
    public void onRecordStop() {
        voiceButton.setBackgroundResource(R.drawable.bg_chatbottom_input);
        voiceButton.setText(R.string.press_to_talk);
        voiceButton.setTextColor(getContext().getResources().getColor(R.color.press_to_talk));
        if (recordingDialog != null) {
            recordingDialog.dismiss();
        }
    }

    /**
     * Posts an existing message again, using the same MessageApi call as the first send. Success
     * updates the message in place through updateSentMessage, and failure marks it FAILED again.
     */
    public void resendMessage(Message orginalMessage) {
        // 处理消息
        // 如果是重发的业务的时候
        final StringBuilder thumb_image_url = new StringBuilder();
        // The image paths are copied into builders so the callbacks can read them later; without
        // image paths both become empty strings once the resend succeeds.
        final StringBuilder source_image_url = new StringBuilder();
        if (orginalMessage != null && !TextUtils.isEmpty(orginalMessage.thumb_image_url) &&
                !TextUtils.isEmpty(orginalMessage.source_image_url)) {
            thumb_image_url.append(orginalMessage.thumb_image_url);
            source_image_url.append(orginalMessage.source_image_url);
        }
        // The message is shown as sending straight away, before any response arrives.
        orginalMessage.send_state = SendStatus.SENDING;
        adapter.notifyDataSetChanged();
        // Unlike uploadAndSend, this does not clear the static audio path first, so the success
        // callback reads whatever value it holds then.
        postMessage(orginalMessage, new Response.Listener<Message>() {
            public void onSent(Message newMessage) {
                // 上传结束
                orginalMessage.thumb_image_url = thumb_image_url.toString();
                orginalMessage.source_image_url = source_image_url.toString();
                orginalMessage.audio_path = MessageApi.SendRequest.audioPath;
                updateSentMessage(orginalMessage, newMessage);
            }

            @Override
            public void onResponse(Message newMessage) {
                onSent(newMessage);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errMsg = getString(R.string.send_failure_tip) + ":"
                        + new VolleyErrorParser().parse(
                        getContext(), error);
                showToast(errMsg);
                // Same failure handling as a first send: the message is moved to the end of the
                // list, marked FAILED and updated in the database.
                if (orginalMessage != null) {
                    if (messages != null) {
                        // 删除原消息
                        messages.remove(orginalMessage);
                    }
                    orginalMessage.send_state = SendStatus.FAILED;
                    appendMessage(orginalMessage);
                    // 修改数据库
                    messageDao.updateSendState(self,
                            orginalMessage.message_id,
                            SendStatus.FAILED + "");
                }
            }
        });
    }

    /**
     * The thumbnail comes first and the source image second, the order ResizeImageTask returns its
     * paths in.
     */
    public void sendImage(String thumbUrl, String sourceUrl) {
        sendMessage(null, null, thumbUrl, sourceUrl);
    }

    /**
     * The slide-up and slide-down gestures set the recording dialog's state, and releasing closes
     * the dialog.
     */
    @Override
    public void onSlideUp() {
        recordingDialog.setState(4);
    }

    @Override
    public void onSlideDown() {
        recordingDialog.setState(0);
    }

    @Override
    public void onRelease() {
        if (recordingDialog != null) {
            recordingDialog.dismiss();
        }
    }

    /**
     * Handles results from the camera, the gallery, the group info screen and the at-person
     * picker. Request codes 1, 2 and 5 need RESULT_OK; the at-person branch at the end only needs
     * a non-null intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // RESULT_FINISH closes the screen, but the switch below still runs for the same result.
        if (resultCode == RESULT_FINISH) {
            finish();
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            //拍照上传
            if (cameraFile != null && cameraFile.length() > 0) {
                // Request 1 sends cameraFile as an image only when it exists with some content;
                // otherwise a save-failure toast is shown.
                imageFile = cameraFile;
                if (imageFile != null) {
                    messageType = 2;
                    new ResizeImageTask().execute(imageFile);
                }
            } else {
                showToast("照片保存失败");
            }

        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            //从相册选取
            if (intent == null) {
                return;
            }
            // Request 2 turns the returned URI into a file path through the MediaStore DATA column
            // and then goes through the resize-and-send path.
            Uri imageFileUri = ImageFileUtil.getImageUri(intent);
            if (imageFileUri == null) {
                showToastRes(R.string.toast_error_take_photo);
                return;
            }

            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(imageFileUri,
                    filePathColumn, null, null, null);
            String picturePath_abs = null;
            // On a new cursor moveToNext lands on the first row, so moveToFirst then selects the
            // same row. A cursor with no rows shows an unsupported tip.
            if (cursor != null && cursor.moveToNext()) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                picturePath_abs = picturePath;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                DialogFactory.showTip(this, "暂不支持!");
                return;
            }
            Logger.info("picturePath:" + picturePath_abs);
            if (!TextUtils.isEmpty(picturePath_abs)) {
                imageFile = new File(picturePath_abs);
                if (imageFile != null) {
                    // Images over 20 MB are refused with a toast before any resizing.
                    if (!isFileSizeValid(imageFile)) {
                        showToastRes(R.string.toast_img_max);
                        return;
                    }
                    messageType = 2;
                    new ResizeImageTask().execute(imageFile);
                }
            } else {
                showToast("照片保存失败");
            }
        } else if (requestCode == 5 && resultCode == RESULT_OK) {
            // Request 5 comes from the group info screen. A non-empty "new_name" updates both the
            // title and groupName.
            if (intent != null) {
                String groupName = intent
                        .getStringExtra("new_name");
                if (groupName != null && groupName.length() > 0) {
                    TextView textView = (TextView) findViewById(R.id.title);
                    textView.setText(groupName);
                    this.groupName = groupName;
                }
            }
        }

        // Runs after the branches above for every result; only the at-person request code does
        // anything here.
        switch (requestCode) {
            case REQUEST_AT_PERSON: {
                if (intent != null) {
                    String ids = intent.getStringExtra("cid");
                    String names = intent.getStringExtra("name");
                    // Ids and names are split on spaces and paired by position, and extra ids
                    // without a name are ignored. For example, ids "7 9" with names "Ann" store
                    // only 7 → Ann.
                    String[] idList = ids.split(" ");
                    String[] nameList = names.split(" ");
                    if (idList != null && idList.length > 0)
                        for (int i = 0; i < idList.length; i++) {
                            if (nameList.length > i)
                                atPersonMap.put(idList[i], nameList[i]);
                        }

                    // Each pick is joined onto the earlier ones with no separator.
                    if (selectedIds == null)
                        selectedIds = ids;
                    else
                        selectedIds += ids;

                    if (atNames == null)
                        atNames = names;
                    else
                        atNames += names;

                    lastSelectedName = names;

                    // The picked names go in at the cursor, then the character just before the
                    // cursor is removed; normally that is the "@" that opened the picker. For
                    // example, "hi @" with the cursor at 4 becomes "hi @Ann" and then "hi Ann".
                    int currPosition = inputEditText.getSelectionStart();
                    inputEditText.getText().insert(currPosition, lastSelectedName);
                    if (currPosition >= 1) {
                        inputEditText.getText().replace(currPosition - 1, currPosition, "");
                    }

                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Sets up the screen in dependency order and then loads the conversation. Any exception is
     * printed and leaves the screen partly set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before anything else so callbacks can use it as the Context.
        self = this;
        try {
            setContentView(R.layout.act_chat_detail);
            // The group and friend DAOs must exist before initChat, because initViews looks up
            // names with them and the list adapter receives friendDao.
            groupDao = new GroupDao();
            friendDao = new FriendDao();
            initChat();
            // 通知小要点刷新红点
            Intent intent = new Intent("showtabtip");
            // Broadcasts "showtabtip" with "main_tab_chat" so the chat tab can refresh its badge.
            intent.putExtra("info", "main_tab_chat");
            sendBroadcast(intent);
            // The chat-list broadcast lets new messages reload this screen; a registration error
            // is only printed.
            try {
                registerReceiver(refreshReceiver,
                        new IntentFilter("com.obteria.macyandlarry.activity.CHATLIST"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The sender id and name come from the logged-in user. Without one they stay at their
            // defaults: no sender id and an empty name.
            User user = AccountHelper.getLoginUser(getContext());
            if (user != null) {
                senderId = user.getUserId();
                senderName = user.getRealName();
            }
            // messageDao is created just before loadMessages, which is its first user here.
            messageDao = new MessageDao();
            loadMessages();
            // 初始化会话控制菜单
            actionMenu = new ActionMenu<Action>();
            actionMenu.setCancelable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新消息列表
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        // Reloads the conversation when a chat-list broadcast carries the state "haveMessage";
        // broadcasts without extras or with other states are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() == null) {
                return;
            }
            // The adapter is cleared first, and loadMessages then pages from the current list
            // size.
            String state = intent.getExtras().getString("state");
            if (state != null && state.equals("haveMessage")) {
                adapter.clear();
                loadMessages();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in onCreate and dismisses any open message menu.
        unregisterReceiver(refreshReceiver);
        if (actionMenu != null) {
            actionMenu.dismiss();
        }
    }

    /**
     * Instead of reusing this instance, a new intent closes it and starts a fresh one, so the new
     * conversation is read from scratch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug(intent);
        finish();
        startActivity(intent);
    }

    /**
     * Saves the draft every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveDraft();
    }

    /**
     * A pull-to-refresh loads the next older page and restores the draft again.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        loadMessages();
    }

    /**
     * Stops any voice message that is playing when the screen is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        voicePlayer.stop();

    }

    //@功能
    private class AtInputFilter implements InputFilter {
        /**
         * Fires only when the inserted text is exactly an ASCII "@" or a full-width "＠", so
         * pasting "a@" does not open the picker. The input is returned unchanged, so the character
         * is still inserted.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.toString().equalsIgnoreCase("@") || source.toString().equalsIgnoreCase("＠")) {
                openAtPersonPicker();//选择@人
            }
            return source;
        }
    }


    /**
     * handle history task
     */
    protected class LoadHistoryTask extends FixedAsyncTask<String, Void, List<Message>> {
        /**
         * The conversation id and type ("1" single, "2" group) passed to queryMessages; the
         * execute parameters are not read.
         */
        private String conversationId;
        private String conversationType;

        /**
         * loadMessages creates a new task for every load, since each task is run once.
         */
        public LoadHistoryTask(String conversationId, String conversationType) {
            this.conversationId = conversationId;
            this.conversationType = conversationType;
        }

        /**
         * Runs on the background thread and hands back the page that onPostExecute passes to
         * onHistoryLoaded.
         */
        @Override
        protected List<Message> doInBackground(String... params) {
            return loadMessagesInBackground(params);
        }

        /**
         * The conversation is marked as read before each query, so unread state is cleared on
         * every page load.
         */
        protected List<Message> loadMessagesInBackground(String... params) {
            // 保证在已读状态
            markAsRead();
            List<Message> dataList = null;
            try {
                // Asks for ten rows starting at the current list size, and reverses their order
                // before they are returned. If the query throws, null is returned and
                // onHistoryLoaded treats it as the end of history.
                dataList = messageDao.queryMessages(ChatDetailActivity.this, conversationId, conversationType, messages.size(), 10);
                Collections.reverse(dataList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return dataList;
        }

        @Override
        protected void onPostExecute(List<Message> result) {
            deliverHistory(result);
        }

        /**
         * Runs on the main thread, where onHistoryLoaded may change the list and the adapter.
         */
        protected void deliverHistory(List<Message> history) {
            onHistoryLoaded(history);
        }
    }

    /**
     * Produces a compressed image and a thumbnail in the background, then sends them as one image
     * message.
     */
    private class ResizeImageTask extends FixedAsyncTask<File, Void, String[]> {

        @Override
        protected String[] doInBackground(File... params) {
            return resizeImage(params);
        }

        @Override
        protected void onPostExecute(String[] paths) {
            onImagesResized(paths);
        }

        /**
         * Only the first file is processed. It returns {thumbnail path, compressed path}, or null
         * if either step throws.
         */
        protected String[] resizeImage(File... params) {
            Logger.info("开始图片重采样:" + DateUtil.formatTime(System.currentTimeMillis()));
            String[] paths = null;
            try {
                File file = params[0];
                // The compressed image and the thumbnail are both made from the original file, not
                // from each other.
                File sourceImageFile = ImageFileUtil.compressImage(file.getAbsolutePath());
                File thumbImageFile = ImageFileUtil.createThumbnail(file.getAbsolutePath());
                paths = new String[]{thumbImageFile.getAbsolutePath(), sourceImageFile.getAbsolutePath()};
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("图片重采样失败");
                paths = null;
            }
            return paths;
        }

        /**
         * Sends the image only when exactly two paths came back and both are non-empty; any other
         * result shows the resampling-failure toast.
         */
        protected void onImagesResized(String[] paths) {
            super.onPostExecute(paths);

            Logger.info("完成图片重采样:" + DateUtil.formatTime(System.currentTimeMillis()));
            // A null result from resizeImage ends here with a toast and no message.
            if (paths == null || paths.length != 2) {
                showToast("图片重采样失败");
                return;
            }

            if (!TextUtils.isEmpty(paths[0]) && !TextUtils.isEmpty(paths[1])) {
                sendImage(paths[0], paths[1]);
            } else {
                showToast("图片重采样失败");
            }
        }

    }
}
