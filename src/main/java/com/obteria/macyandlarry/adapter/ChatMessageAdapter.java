/*
 * Binds chat Message objects to list rows, with two layouts chosen by direction. getView picks the
 * bubble kind from message_type and the source URL, shows the avatar and sender name from a
 * per-adapter cache of FriendDao lookups, and sets the send-state views. Every tap and long-press
 * is routed to one ChatMessageListener. Because ListView recycles rows, each call resets the
 * listeners and visibilities it may have set for an earlier message.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.activity.ImageViewPagerActivity;
import com.obteria.macyandlarry.config.SendStatus;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.ViewHolderUtils;
import com.zhijiao.lingwu.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat screen's message list: incoming (is_come 1) rows on the left, outgoing on the right;
 * text, image (type 2), voice (type 3) and file bubbles; a spinner while SENDING and a mark when
 * FAILED; avatars and group senders' names from the contacts. Taps go to the listener.
 */
public class ChatMessageAdapter extends BaseAdapter {

    /**
     * Callbacks the screen implements. Each receives the row's Message, and the long-press
     * callbacks also receive the pressed view, for example to anchor a menu.
     */
    public interface ChatMessageListener {
        void onMessageLongClick(Message message, View longClickView);

        void onStatusClick(Message message);

        void onBubbleLongClick(Message message, View longClickView);

        void onAvatarClick(Message message);

        void onVoicePlay(Message message, ImageButton playButton, ImageView animationImage);

        void onImageClick(Message message);

        void onResendClick(Message message);

        void onTextLongClick(Message message, View longClickView);

        void onFileClick(Message message);
    }

    private final Context context;
    private final List<Message> messages;
    private final ChatMessageListener listener;
    private final FriendDao friendDao;
    /**
     * Friend per sender id, filled lazily by getSender. A null result is cached too, so an unknown
     * sender is looked up only once for the life of the adapter.
     */
    private final Map<String, Friend> senders = new HashMap<String, Friend>();

    /**
     * The list is kept by reference rather than copied, so the caller adds to it and then calls
     * notifyDataSetChanged.
     */
    public ChatMessageAdapter(Context context, List<Message> messages, ChatMessageListener listener, FriendDao friendDao) {
        this.context = context;
        this.messages = messages;
        this.listener = listener;
        this.friendDao = friendDao;
    }

    /** Empties the list the screen passed in. */
    public void clear() {
        // Clears the caller's own list as well, since the adapter holds no copy.
        messages.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep incoming and outgoing layouts apart, so a recycled convertView
        // always has the inflated layout its position needs.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Must match the incoming test in getView. Any is_come value other than 1 counts as
        // outgoing.
        return messages.get(position).is_come == 1 ? 0 : 1;
    }

    private Friend getSender(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        // containsKey rather than a null check, so a sender with no Friend row is not queried
        // again on every bind.
        if (!senders.containsKey(userId)) {
            senders.put(userId, friendDao.getFriend(context, userId));
        }
        return senders.get(userId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message message = messages.get(position);
        boolean incoming = message.is_come == 1;
        // Only inflates when nothing is recycled. getItemViewType guarantees a recycled view has
        // the right in/out layout.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(incoming ? R.layout.item_chat_in : R.layout.item_chat_out,
                    parent, false);
        }
        ((TextView) ViewHolderUtils.findViewCached(convertView, R.id.tv_time)).setText(message.created_at);

        Friend sender = getSender(message.sender_id);
        ImageView avatar = ViewHolderUtils.findViewCached(convertView, R.id.iv_avatar);
        // A recycled row may still be loading the previous message's avatar. Cancelling stops that
        // image from landing on this row.
        ImageLoader.getInstance().cancelDisplayTask(avatar);
        if (sender != null && !TextUtils.isEmpty(sender.getHeader_image_url())) {
            ImageLoader.getInstance().displayImage(ImageViewPagerActivity.toImageUri(sender.getHeader_image_url()), avatar);
        } else {
            avatar.setImageResource(R.drawable.f_default_header);
        }
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAvatarClick(message);
            }
        });
        TextView nameView = ViewHolderUtils.findViewCached(convertView, R.id.tv_name);
        // Names are shown only for incoming group messages whose sender is known. One-to-one chats
        // and outgoing rows hide the name view.
        boolean showName = incoming && !TextUtils.isEmpty(message.group_id) && sender != null;
        nameView.setVisibility(showName ? View.VISIBLE : View.GONE);
        nameView.setText(showName ? sender.getRealName() : "");

        TextView contentView = ViewHolderUtils.findViewCached(convertView, R.id.tv_content);
        ImageView imageView = ViewHolderUtils.findViewCached(convertView, R.id.iv_image);
        final ImageButton voiceButton = ViewHolderUtils.findViewCached(convertView, R.id.btn_voice_play);
        TextView lengthView = ViewHolderUtils.findViewCached(convertView, R.id.tv_voice_length);
        View bubble = ViewHolderUtils.findViewCached(convertView, R.id.ll_bubble);
        boolean isImage = message.message_type == 2;
        boolean isVoice = message.message_type == 3;
        // Any type other than 2 or 3 that has a source_image_url is shown as a file bubble.
        // Without one it is plain text.
        boolean isFile = !isImage && !isVoice && !TextUtils.isEmpty(message.source_image_url);
        contentView.setVisibility(isImage || isVoice ? View.GONE : View.VISIBLE);
        imageView.setVisibility(isImage ? View.VISIBLE : View.GONE);
        voiceButton.setVisibility(isVoice ? View.VISIBLE : View.GONE);
        lengthView.setVisibility(isVoice ? View.VISIBLE : View.GONE);
        // Clears handlers a recycled row may carry from an earlier message. Without this, a text
        // row could still open a file, or a file row could raise the text long-press.
        bubble.setOnClickListener(null);
        contentView.setOnLongClickListener(null);
        if (isImage) {
            // Prefers the thumbnail and falls back to the full image when no thumb URL is set.
            ImageLoader.getInstance().displayImage(ImageViewPagerActivity.toImageUri(
                    TextUtils.isEmpty(message.thumb_image_url) ? message.source_image_url : message.thumb_image_url), imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onImageClick(message);
                }
            });
        } else if (isVoice) {
            // The length gets two apostrophes as a seconds mark, for example "7" shows as 7''. An
            // empty length leaves the label blank.
            lengthView.setText(TextUtils.isEmpty(message.audio_length) ? "" : message.audio_length + "''");
            voiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button itself shows the playing animation.
                    listener.onVoicePlay(message, voiceButton, null);
                }
            });
        } else if (isFile) {
            String text = message.parseContent();
            // A file whose parsed content is empty shows its source path as the label.
            contentView.setText(TextUtils.isEmpty(text) ? message.source_image_url : text);
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFileClick(message);
                }
            });
        } else {
            contentView.setText(message.parseContent());
            contentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onTextLongClick(message, v);
                    return true;
                }
            });
        }
        // One shared handler lets a long-press on the bubble, the image or the voice button all
        // reach onBubbleLongClick.
        View.OnLongClickListener bubbleLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onBubbleLongClick(message, v);
                return true;
            }
        };
        bubble.setOnLongClickListener(bubbleLongClick);
        imageView.setOnLongClickListener(bubbleLongClick);
        voiceButton.setOnLongClickListener(bubbleLongClick);
        // Long-pressing elsewhere on the row reports onMessageLongClick instead.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onMessageLongClick(message, v);
                return true;
            }
        });

        View sendingView = ViewHolderUtils.findViewCached(convertView, R.id.pb_sending);
        View failedView = ViewHolderUtils.findViewCached(convertView, R.id.iv_failed);
        // At most one of the two views shows. Any other send_state hides both.
        sendingView.setVisibility(SendStatus.SENDING.equals(message.send_state) ? View.VISIBLE : View.GONE);
        failedView.setVisibility(SendStatus.FAILED.equals(message.send_state) ? View.VISIBLE : View.GONE);
        sendingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStatusClick(message);
            }
        });
        // The failed mark is what triggers a resend, while tapping the spinner only reports
        // onStatusClick.
        failedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResendClick(message);
            }
        });
        return convertView;
    }
}
