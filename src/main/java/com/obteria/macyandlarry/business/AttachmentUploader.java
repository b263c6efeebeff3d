/*
 * Uploads the local files behind a list of attachments one after another, and only then subscribes
 * the caller's observable. withUploadedAttachments records the total and starts
 * uploadAllAttachments, which skips network files and sends each remaining attachment through
 * uploadAttachment. Pictures upload a thumbnail and then the full image; other files upload their
 * source path. uploadFile wraps the callback-based upload service in an observable, and each
 * finished upload rewrites the attachment's URL fields in place. One progress object, shared by
 * the notify methods, carries total and current and is reposted on the default event bus.
 */
package com.obteria.macyandlarry.business;

import android.support.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.file.AttachmentUploadService;
import com.obteria.macyandlarry.business.event.AttachmentProgress;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.util.ListUtil;
import com.obteria.macyandlarry.util.Logger;

import de.greenrobot.event.EventBus;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AttachmentUploader {
    private EventBus eventBus = EventBus.getDefault();
    /**
     * The same instance is mutated and reposted for every event, so subscribers receive one object
     * each time.
     */
    private AttachmentProgress progress = new AttachmentProgress();
    /**
     * Every occurrence is removed from an upload response; for example "/uxin/files/a.jpg" becomes
     * "/files/a.jpg".
     */
    protected static final CharSequence uxinPathMarker = "/uxin";

    @NonNull
    private Observable<String> uploadAttachment(AttachDescription attachment) {
        return attachment.isPic() ? uploadPicAttachment(attachment) : uploadSourceFile(attachment);
    }

    private Observable<String> uploadAllAttachments(final List<AttachDescription> attachmentList) {
        // Uploads only local files; the collected result is unused, it only signals completion
        return Observable.from(attachmentList).filter(new Func1<AttachDescription, Boolean>() {
            @Override
            public Boolean call(AttachDescription attachDescription) {
                // Network files are already remote and keep their URLs unchanged.
                return !attachDescription.isNetFile();
            }
        }).concatMap(new Func1<AttachDescription, Observable<String>>() {
            @Override
            public Observable<String> call(AttachDescription attachment) {
                Observable<String> observable = uploadAttachment(attachment);
                // Progress is the attachment's position in the full list, network files included:
                // for [net, local, local] the two uploads report 1 and 2, and a duplicate entry
                // reports the index of its first occurrence.
                int uploadedCount = attachmentList.indexOf(attachment);
                notifyUploadProgress(uploadedCount);
                return observable;
            }
        }).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<String>() {
            @Override
            public void call(String s) {
            }
        }).observeOn(Schedulers.io()).collect(new Func0<String>() {
            @Override
            public String call() {
                return null;
            }
        }, new Action2<String, String>() {
            @Override
            public void call(String old, String next) {
            }
        });
    }

    @NonNull
    private Observable<String> uploadSourceFile(final AttachDescription attachment) {
        return Observable.just(attachment.source_url).concatMap(new Func1<String, Observable<String>>() {
            @Override
            public Observable<String> call(String path) {
                return uploadFile(path);
            }
        }).doOnNext(new Action1<String>() {
            @Override
            public void call(String url) {
                // The local path moves to local_url before source_url is overwritten with the
                // uploaded address; swapping these two lines would lose the path.
                attachment.local_url = attachment.source_url;
                attachment.source_url = url;
            }
        });
    }

    @NonNull
    private Observable<String> uploadPicAttachment(final AttachDescription attachment) {
        // The concatenation below uploads the thumbnail first; the full image starts only after it
        // completes, and a failed thumbnail upload means the full image is never sent.
        Observable<String> thumbImgObservable = Observable.just(attachment.getThumbImgUrl()).concatMap(new Func1<String, Observable<String>>() {
            @Override
            public Observable<String> call(String path) {
                return uploadFile(path);
            }
        }).doOnNext(new Action1<String>() {
            @Override
            public void call(String url) {
                attachment.setThumbImgUrl(url);
            }
        });
        Observable<String> sourseImgObservable = Observable.just(attachment.getSourseImgUrl()).concatMap(new Func1<String, Observable<String>>() {
            @Override
            public Observable<String> call(String path) {
                return uploadFile(path);
            }
        }).doOnNext(new Action1<String>() {
            @Override
            public void call(String url) {
                attachment.local_url = attachment.getSourseImgUrl();
                attachment.setSourseImgUrl(url);
            }
        });
        return Observable.concat(thumbImgObservable, sourseImgObservable);
    }

    @NonNull
    private Observable<String> uploadFile(final String path) {
        // Because the observable is created lazily, each subscription starts its own upload
        // request and emits one URL followed by completion.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                AttachmentUploadService.upload(path, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Emits the uploaded path without the "/uxin" marker
                        subscriber.onNext(response.replace(uxinPathMarker, ""));
                        subscriber.onCompleted();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error("上传失败：" + path);
                        // The VolleyError is passed on unchanged and ends the whole upload chain.
                        subscriber.onError(error);
                    }
                });
            }
        });
    }

    /**
     * Returns the given observable untouched when the list holds nothing; otherwise it is
     * subscribed only after every local attachment has uploaded, with the uploads started on the
     * IO scheduler.
     */
    public Observable<?> withUploadedAttachments(List<AttachDescription> attachments, Observable<?> observable) {
        if (ListUtil.isNotEmpty(attachments)) {
            notifyAttachmentCount(attachments.size());
            final Observable<?> fallback = observable;
            return uploadAllAttachments(attachments).subscribeOn(Schedulers.io()).concatMap(new Func1<String, Observable<?>>() {
                @Override
                public Observable<?> call(String s) {
                    return fallback;
                }
            });
        } else {
            return observable;
        }
    }

    protected void notifyUploadFinished() {
        progress.finished = true;
        eventBus.post(progress);
    }

    protected void notifyAttachmentCount(int attachmentCount) {
        // Total counts every attachment, network files included, and nothing is posted here.
        progress.total = attachmentCount;
        Logger.debug("开始上传附件，附件数量:" + attachmentCount);
    }

    protected void notifyUploadProgress(int uploadedCount) {
        int attachmentCount = progress.total;
        // Progress is posted only when more than one attachment was counted; a single attachment
        // produces no event.
        if (attachmentCount > 1 && attachmentCount >= 0) {
            progress.current = uploadedCount;
            eventBus.post(progress);
            if (attachmentCount == 0) {
                notifyUploadFinished();
            }
        }
    }
}
