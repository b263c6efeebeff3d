/*
 * Builds a dialog without a title bar, in code, holding a heading, a horizontal progress bar from
 * 0 to 100, a count line and a Cancel button. setFileList sets the total shown after the slash,
 * and setProgress updates the bar and the text together. The caller supplies the Cancel action.
 */
package com.obteria.macyandlarry.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obteria.macyandlarry.entity.FileInfo;

import java.util.List;

/** Progress of a list of downloads: the current file's percentage, files done out of all, and Cancel. */
public class DownloadProgressDialog extends Dialog {
    private final TextView countView;
    private final ProgressBar bar;
    private final Button cancelButton;
    private int fileCount;

    public DownloadProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels with the screen density; for example, 32 px at density 2.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setText("正在下载");
        root.addView(title);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        root.addView(bar);
        countView = new TextView(context);
        root.addView(countView);
        cancelButton = new Button(context);
        cancelButton.setText("取消");
        root.addView(cancelButton);
        setContentView(root);
    }

    public void setFileList(List<FileInfo> files) {
        // A null list counts as zero files.
        fileCount = files == null ? 0 : files.size();
    }

    public void reset() {
        setProgress(0, 0);
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setProgress(int percent, int finishedCount) {
        bar.setProgress(percent);
        // Example: setProgress(40, 2) with three files shows "40%   2/3".
        countView.setText(percent + "%   " + finishedCount + "/" + fileCount);
    }
}
