/*
 * Looks up a resource by its code and opens it with the handler that fits its file type.
 * openResource sends the request; the response listener takes the first listed resource and works
 * out its type. It then caches the whole description in the application object cache and hands a
 * built Message to openMessageContent, which picks the FileOpener route. The context passed to
 * openResource is cast to BaseWebActivity and BaseActivity, so it must be both.
 */
package com.obteria.macyandlarry.business;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.base.BaseWebActivity;
import com.obteria.macyandlarry.activity.base.FileOpener;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.RcodeReqEntity;
import com.obteria.macyandlarry.entity.ResDescription;
import com.obteria.macyandlarry.entity.VcomResourse;
import com.obteria.macyandlarry.net.message.ResourceRequester;
import com.obteria.macyandlarry.util.Logger;
import com.obteria.macyandlarry.util.AccountHelper;
import com.obteria.macyandlarry.util.StringUtil;
import com.zhijiao.lingwu.R;

public class ResourceOpener {

    /**
     * Holds the context from the latest openResource call; the cache step and openMessageContent
     * read it after the response arrives.
     */
    private Context appContext;
    private void cacheResourceDescription(ResDescription resDes) {
        ((UxinApplication) appContext.getApplicationContext()).getObjectCache().put("resourses", resDes);
    }

    public void openResource(final Context context, RcodeReqEntity rcodeReqEntity) {
        this.appContext = context;
        // A null request shows the load-failure dialog and sends nothing.
        if (null == rcodeReqEntity) {
            ((BaseWebActivity) context).showAlertDialog(R.string.tip, context.getString(R.string.load_res_faiulre_tip), null);
        } else {
            final Message message = new Message();
            message.detail = new Message.Detail();
            Response.Listener<ResDescription> listener = new Response.Listener<ResDescription>() {
                @Override
                public void onResponse(ResDescription response) {
                    ((BaseWebActivity)context).dismissProgressDialog();
                    // Only the first entry of res_list is opened; the whole description, other
                    // entries included, is cached.
                    if (response != null && response.hasContent()) {
                        VcomResourse resource = response.res_list.get(0);
                        String fileType = "";
                        // An explicit file_type wins; otherwise the type comes from the path's
                        // extension through StringUtil.
                        if (!TextUtils.isEmpty(resource.file_type)) {
                            fileType = resource.file_type;
                        } else {
                            //类型为空时从路径推断
                            fileType =  StringUtil.getFileExtension(resource.path);
                        }
                        message.detail.setFormat(fileType);
                        message.detail.setContent_url(resource.path);
                        cacheResourceDescription(response);
                        openMessageContent(message);
                    } else {
                        ((BaseWebActivity)context).showAlertDialog(R.string.tip, context.getString(R.string.load_res_faiulre_tip), null);
                    }
                }
            };
            ResourceRequester.requestResourceByRcode(context, rcodeReqEntity.rsType, rcodeReqEntity.rcode, AccountHelper.getUser(context).getRegisterName(), listener, ((BaseActivity)context).getErrorListener());
        }
    }

    private void openMessageContent(Message message) {
        Message.Detail detail = message.getDetail();
        if (detail != null) {
            try {
                // The format is lower-cased so that matching ignores case; an empty format reaches
                // the unsupported toast unless a FileOpener check accepts it.
                String format = "";
                if (!TextUtils.isEmpty(detail.getFormat())) {
                    format = detail.getFormat().toLowerCase();
                }
                // The checks run in this order and the first match wins; only the URL route uses
                // content_url.
                if (FileOpener.isUrlFormat(format) || FileOpener.isWebFormat(format)) {
                    FileOpener.openUrl(appContext, detail.getContent_url());
                } else if (FileOpener.isLocalFormat(format)) {
                    FileOpener.openLocal(appContext);
                } else if (FileOpener.isExternalFormat(format)) {
                    FileOpener.openExternal(appContext);
                } else if (FileOpener.isMessageFormat(format)) {
                    FileOpener.openMessage(appContext, message);
                } else {
                    ((BaseActivity) appContext).showToast("暂不支持的格式");
                }
            } catch (Exception e) {
                // Failures while opening are printed and logged rather than passed to the caller.
                e.printStackTrace();
                Logger.logException(e);
            }
        }
    }
}
