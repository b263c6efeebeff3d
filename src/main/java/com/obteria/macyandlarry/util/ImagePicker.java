/*
 * Lets the user get a photo by taking one with the camera or choosing one from the system gallery,
 * and reports the result to a callback as a file path or a cancel. showPickerDialog builds the
 * dialog and sets the compressed-image path. Each dialog button first requests a runtime
 * permission and, once it is granted, starts a camera or pick activity for result under its own
 * request code. The host activity must pass its results to handleActivityResult, which turns them
 * into a file URI and calls onImageSelected or onCancel. The context is cast to Activity to start
 * activities and run queries, so it must be one.
 */
package com.obteria.macyandlarry.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Toast;

import com.obteria.macyandlarry.config.PermissionConfig;
import com.obteria.macyandlarry.widget.FileChooserCallback;
import com.obteria.macyandlarry.widget.PickerDialog;
import com.obteria.macyandlarry.widget.PickerDialogListener;
import com.vcom.common.permission.RxPermissions;
import com.zhijiao.lingwu.R;

import java.io.File;

import rx.functions.Action1;

public class ImagePicker {
	private Context context;
	/**
	 * Set by openCamera to a timestamped file and read back when the camera result arrives.
	 */
	private String cameraImagePath;// 拍照相片
	/**
	 * Set by showPickerDialog to the compress directory plus "compress.jpg" before any dialog
	 * button can reach openGallery.
	 */
	private String compressedImagePath;// 压缩后相片
	/**
	 * File URI handed to the camera as EXTRA_OUTPUT; handleActivityResult returns it as the
	 * result.
	 */
	private Uri cameraImageUri;
	private FileChooserCallback callback;

	public ImagePicker(Context context, FileChooserCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	// 获取图片URL
	private Uri resolveImageUri(Intent data) {
		// Stays null when data is null or the query throws, for example on a null cursor or a path
		// with no dot.
		Uri uri;
		if (data == null) {
			uri = null;
		} else {
			try {
				String[] proj = { MediaStore.Images.Media.DATA };
				// Asks the media provider for the DATA column of the picked content URI to get a
				// file-system path.
				Cursor cursor = ((Activity) context).managedQuery(
						data.getData(), proj, null, null, null);

				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// An empty cursor shows the failure toast; handleActivityResult then shows its own
				// failure toast as well.
				if (cursor.moveToNext()) {
					cursor.moveToFirst();
					// 最后根据索引值获取图片路径
					String path = cursor.getString(column_index);
					// For example "/sdcard/a.JPG" passes, while a ".gif" path gets the
					// invalid-photo toast and null.
					if (path != null && isImageFile(path)) {
						File file = new File(path);
						uri = Uri.fromFile(file);
						return uri;
					} else {
						showToastRes(R.string.tips_invalid_photo);
						return null;
					}
				} else {
					showToastRes(R.string.tips_upload_photo_failure);
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			uri = null;

		}
		return uri;
	}

	private void showToastRes(int stringResId) {
		Toast.makeText(context, stringResId, Toast.LENGTH_SHORT).show();

	}

	// 将新拍的照片添加到系统相册中
	private void addImageToGallery(File cameraImageFile) {
		ContentValues contentValues = new ContentValues();
		// The absolute path and a JPEG MIME type are written directly into a new gallery row.
		contentValues.put(MediaStore.Images.ImageColumns.DATA, cameraImageFile.getAbsolutePath());
		contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		context.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
	}

	private boolean isImageFile(String path) {
		// Takes the text from the last dot and lowercases it, so ".JPEG" becomes ".jpeg". With no
		// dot, lastIndexOf gives -1 and substring throws; the only caller runs it inside a try.
		String ext = path.substring(path.lastIndexOf("."), path.length()).toLowerCase();
		return ext.endsWith("png") || ext.endsWith("jpg") || ext.endsWith("jpeg");
	}

	private void showToast(String s) {
		Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 检测存储权限
	 */
	private void requestStorageAndPick() {
		RxPermissions.getInstance(context)
				.request(PermissionConfig.STORAGE)
				.subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean granted) {
						// On denial a toast is shown and the callback gets onCancel.
						if (granted) {
							Logger.debug("所有权限允许");
							openGallery();
						} else {
							Logger.error("部分权限拒绝");
							showToastRes(R.string.permission_store_refuse_for_pick);
							callback.onCancel();
						}
					}
				});
	}

	/**
	 * 检查相机权限
	 */
	private void requestCameraAndCapture() {
		RxPermissions.getInstance(context)
				.request(PermissionConfig.CAMERA)
				.subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean granted) {
						if (granted) {
							Logger.debug("所有权限允许");
							openCamera();
						} else {
							Logger.error("部分权限拒绝");
							showToastRes(R.string.permission_camara_refuse_for_pick);
							callback.onCancel();
						}
					}
				});

	}


	/**
	 * 打开相机
	 */
	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The current millisecond time names the file, so each capture gets a new name such as
		// 12345.jpg.
		cameraImagePath = Environment.getExternalStorageDirectory().getPath() + AppConfig.CAMERA_PATH +
				System.currentTimeMillis() + ".jpg";
		File f = new File(cameraImagePath);
		// A new path gets its parent directories created; an existing file is deleted so the
		// camera writes a fresh one.
		if (!f.exists()) {
			f.getParentFile().mkdirs();
		} else if (f.exists()) {
			f.delete();
		}
		cameraImageUri = Uri.fromFile(f);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
		((Activity) context).startActivityForResult(intent, REQUEST_CODE_CAMERA);

	}

	/**
	 * 相机拍摄的照片添加到相册库
	 */
	private void addCapturedImageToGallery() {
		File cameraImageFile = new File(cameraImagePath);
		addImageToGallery(cameraImageFile);
	}

	/**
	 * 打开相册
	 */
	private void openGallery() {
		// 先清空
		FileUtil.clearDirectory(compressedImagePath);
		Intent intent = new Intent(
				Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		((Activity) context).startActivityForResult(intent, REQUEST_CODE_PICK);
	}

	private PickerDialog pickerDialog = null;

	public void showPickerDialog() {
		// This always leaves pickerDialog null, so the branch below builds a new dialog on every
		// call.
		dismissPickerDialog();
		if (null == pickerDialog) {
			pickerDialog = new PickerDialog(context, new PickerDialogListener() {
				@Override
				public void onCameraClick() {//拍照
					requestCameraAndCapture();
				}

				@Override
				public void onGalleryClick() {//相册
					requestStorageAndPick();
				}

				@Override
				public void onCancelClick() {//点击取消按钮
					callback.onCancel();
				}
			}, 1);
			pickerDialog.setTitleText("照片共享");
		}
		// 点击返回键时取消选择
		pickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0) {
					callback.onCancel();
				}
				// Returning false lets the dialog still handle Back itself; only the first key down
				// fires onCancel, so a press (down and up) or a held key fires it once.
				return false;
			}
		});
		// The directory is created before the file name is appended, because mkdirs must get the
		// directory, not the file.
		compressedImagePath = Environment.getExternalStorageDirectory().getPath() + AppConfig.COMPRESS_PATH;
		// 初始化压缩目录
		new File(compressedImagePath).mkdirs();
		compressedImagePath = compressedImagePath
				+ File.separator + "compress.jpg";
		if (!pickerDialog.isShowing()) {
			pickerDialog.show();
		}
	}


	/**
	 * Any request code other than camera or pick still leads here: with RESULT_OK it gives a null
	 * URI, a failure toast and onCancel.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result, such as the user backing out of the camera, reports a cancel.
		if (Activity.RESULT_OK == resultCode) {
			Uri uri = null;
			// The camera intent was started with EXTRA_OUTPUT, so the photo is read from the URI
			// stored by openCamera on this instance, not from data. An instance made after the camera
			// opened (its screen was recreated) has no path, and reports the failure below.
			if (requestCode == REQUEST_CODE_CAMERA && cameraImagePath != null) {
				addCapturedImageToGallery();
				uri = cameraImageUri;
			} else if (requestCode == REQUEST_CODE_PICK) {
				uri = resolveImageUri(data);
			}
			if (uri != null) {
				// getPath on these file URIs yields the plain file-system path passed to the
				// callback.
				Logger.info("path: " + uri.getPath());
				callback.onImageSelected(uri.getPath());
			} else {
				showToastRes(R.string.tips_upload_photo_failure);
				callback.onCancel();
			}
		} else {
			callback.onCancel();
		}
	}

	public void dismissPickerDialog() {
		// Does nothing when no dialog exists, so repeated calls are harmless.
		if (pickerDialog != null) {
			pickerDialog.dismiss();
			pickerDialog = null;
		}
	}

	/** 判断sdcard是否被挂载 */
	public final boolean isSdCardMounted() {
		// Only MEDIA_MOUNTED counts as usable; a read-only mount also shows the insert-card toast
		// and returns false.
		boolean canuse = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (!canuse) {
			showToast("请插入手机存储卡再使用本功能");
		}
		return canuse;
	}

	private static final int REQUEST_CODE_OTHER = 100;
	// 照相功能的请求码
	private static final int REQUEST_CODE_CAMERA = 101;
	// 从相册选择图片的请求码
	private static final int REQUEST_CODE_PICK = 102;
}
