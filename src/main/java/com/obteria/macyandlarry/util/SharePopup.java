/*
 * Shows a bottom-anchored popup grid of share targets from ShareListConfig and, when one is
 * tapped, sends the stored title, content, link and image through SharePlatformSender. The share
 * fields must be set before an item is tapped, because the click handler reads them at that
 * moment. While the popup is open, the host activity's window is dimmed to half alpha, and the
 * dismiss listener restores it, so the context must be an Activity.
 */
package com.obteria.macyandlarry.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.Toast;

import com.obteria.macyandlarry.adapter.ShareListAdapter;
import com.obteria.macyandlarry.business.share.SharePlatformSender;
import com.obteria.macyandlarry.config.ShareListConfig;
import com.obteria.macyandlarry.entity.UxinShareItem;
import com.obteria.macyandlarry.widget.FixedGridView;
import com.zhijiao.lingwu.R;

import java.util.List;

/**
 * 分享弹出窗口管理类
 */
public class SharePopup
{

    private Context context;
    private PopupWindow popupWindow;
    private View popupView;
    /**
     * setShareInfo leaves shareImage untouched, so an image from an earlier setShareInfoWithImage
     * call is still sent.
     */
    private String shareTitle, shareContent, shareLink, shareImage;


    public SharePopup(Context context)
    {
        this.context = context;
    }

    /**
     * Changes the alpha of the whole window through its attributes; the ClassCastException if the
     * context is not an Activity is not caught.
     */
    private void setWindowAlpha(float alpha)
    {
        LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = alpha;
        ((Activity) context).getWindow().setAttributes(lp);
    }

    /**
     * Requires popupView to be inflated already, which is why showAt calls it only after inflating
     * the layout.
     */
    private void setupShareList(final Context context)
    {
        FixedGridView gridMenu = (FixedGridView) popupView.findViewById(R.id.gv_share_list);
        gridMenu.setSelector(new ColorDrawable(Color.TRANSPARENT));
        final ShareListAdapter adapter = new ShareListAdapter(context);
        List<UxinShareItem> listItems = ShareListConfig.getInstance().getShareItems();
        adapter.setItems(listItems);
        gridMenu.setOnItemClickListener(new OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                UxinShareItem itemEntity = (UxinShareItem) adapter.getItem(position);

                switch (itemEntity.type)
                {
                case ToFriend: // 分享给好友
                    // The last argument is false for a friend and true for the friend circle; a
                    // false return shows a failure toast.
                    boolean succ = SharePlatformSender.getInstance(context).share(shareTitle, shareImage, shareLink, shareContent,
                            false);
                    if (!succ)
                    {
                        Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
                    }

                    break;
                case ToFriendCircle: // 分享到朋友圈
                    boolean succ2 = SharePlatformSender.getInstance(context).share(shareTitle, shareImage, shareLink, shareContent,
                            true);
                    if (!succ2)
                    {
                        Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
                }
                // The popup closes after any tap, including item types the switch ignores, and
                // dismissing it also restores the window alpha.
                if (popupWindow != null)
                {
                    popupWindow.dismiss();
                }
            }

        });
        gridMenu.setAdapter(adapter);
    }

    /**
     * Replaces the stored context and builds a new PopupWindow on every call. Focusable with a
     * background set, the popup can be dismissed by touching outside it or pressing back.
     */
    public void showAt(View from, Context context)
    {
        this.context = context;
        popupWindow = new PopupWindow();
        popupView = LayoutInflater.from(context).inflate(R.layout.window_share_list, null);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setAnimationStyle(R.style.Animation);// 设置动画
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// 设置背景透明
        popupWindow.setOnDismissListener(new OnDismissListener()
        {

            @Override
            public void onDismiss()
            {
                setWindowAlpha(1.0f);
            }
        });
        setupShareList(context);
        // Dimming happens before showAtLocation, and onDismiss undoes it by setting alpha back to
        // 1.0.
        setWindowAlpha(0.5f);
        popupWindow.showAtLocation(from, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Fields are only stored here; they are read when an item is tapped.
     */
    public void setShareInfo(String title, String content, String link)
    {
        shareTitle = title;
        shareContent = content;
        shareLink = link;
    }

    public void setShareInfoWithImage(String title, String content, String link, String imageUrl)
    {
        shareTitle = title;
        shareContent = content;
        shareLink = link;
        shareImage = imageUrl;
    }

}
