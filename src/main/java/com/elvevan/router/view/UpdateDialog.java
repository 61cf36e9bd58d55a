/*
 * Shows an available update described by an UpdateAppBean and passes every user choice to a
 * VersionListerner. The caller then drives the download display through updateProgress and
 * onError. setListener must be called before the dialog is shown, because onCreate and each button
 * call mListener directly. When the bean reports isConstraint, the dialog cannot be cancelled and
 * only the update button is visible.
 */
package com.elvevan.router.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvevan.router.R;
import com.vector.update_app.UpdateAppBean;

/**
 * 升级提示框：新版本号、更新日志，按钮 立即更新 / 忽略此版本 / 以后再说。
 * 强制更新时只有立即更新，且不能取消。
 */
public class UpdateDialog extends Dialog {
    private final UpdateAppBean mUpdateApp;
    private VersionListerner mListener;
    private Button mBtnUpdate;
    private ProgressBar mProgressBar;

    public UpdateDialog(Activity activity, UpdateAppBean updateApp) {
        super(activity);
        mUpdateApp = updateApp;
    }

    public void setListener(VersionListerner listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);
        boolean constraint = mUpdateApp.isConstraint();
        // A constrained update cannot be closed with back or a touch outside the dialog.
        setCancelable(!constraint);

        ((TextView) findViewById(R.id.tv_version)).setText(getContext().getString(R.string.update_new_version, mUpdateApp.getNewVersion()));
        ((TextView) findViewById(R.id.tv_update_log)).setText(mUpdateApp.getUpdateLog());
        mProgressBar = findViewById(R.id.progress);
        mBtnUpdate = findViewById(R.id.btn_update);
        View btnIgnore = findViewById(R.id.btn_ignore);
        View btnCancel = findViewById(R.id.btn_cancel);
        btnIgnore.setVisibility(constraint ? View.GONE : View.VISIBLE);
        btnCancel.setVisibility(constraint ? View.GONE : View.VISIBLE);

        mBtnUpdate.setOnClickListener(v -> {
            // Disabling the button stops a second tap from starting a second download while one is
            // running; onError enables it again for a retry.
            mBtnUpdate.setEnabled(false);
            mBtnUpdate.setText(R.string.update_downloading);
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);
            mListener.startDownload();
        });
        btnIgnore.setOnClickListener(v -> {
            // dismiss comes before the callback, so the listener sees the dialog already closed.
            dismiss();
            mListener.onClickIgnore();
        });
        btnCancel.setOnClickListener(v -> {
            dismiss();
            mListener.onClickCancel();
        });
        // The listener is told last, once the views and click handlers exist, so updateProgress
        // and onError already have their views.
        mListener.onCreate();
    }

    public void updateProgress(int percent) {
        // Works only after onCreate has run, because that is where mProgressBar is assigned.
        mProgressBar.setProgress(percent);
    }

    /**
     * 下载失败：提示失败，可再次点击更新
     */
    public void onError() {
        mProgressBar.setVisibility(View.GONE);
        mBtnUpdate.setText(R.string.update_failed);
        mBtnUpdate.setEnabled(true);
    }

    /**
     * onCreate fires once the dialog is built and startDownload fires on an update click;
     * onClickCancel and onClickIgnore fire after the dialog has closed.
     */
    public interface VersionListerner {
        void onCreate();

        void startDownload();

        void onClickCancel();

        void onClickIgnore();
    }
}
