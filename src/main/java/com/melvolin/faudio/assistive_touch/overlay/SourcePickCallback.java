/*
 * Receives recorder events for one recording started by PlayClickListener. onStart keeps the
 * recorded URI and shows the stop view. onStop forwards that URI to the panel's actionListener.
 * onError shows a toast and restores the record view.
 */
package com.melvolin.faudio.assistive_touch.overlay;

import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.melvolin.faudio.assistive_touch.AppStrings;
import com.melvolin.faudio.assistive_touch.Recorder;

/**
 * A new instance is made per recorder, so recordedUri never carries over from an earlier recording.
 */
class SourcePickCallback implements Recorder.RecorderListener {
    final PlayClickListener owner;
    private Uri recordedUri;
    SourcePickCallback(PlayClickListener owner) {
        this.owner = owner;
    }
    @Override
    public void onStart(Uri recordedUri) {
        // Stored because onStop receives no URI and needs this one to forward.
        this.recordedUri = recordedUri;
        // 更新UI为录制中状态
        if (this.owner.recordView != null) {
            this.owner.recordView.setVisibility(View.GONE);
        }
        if (this.owner.stopView != null) {
            this.owner.stopView.setVisibility(View.VISIBLE);
        }
    }

    @Override public void onStop() {
        // If onStart never ran or gave a null URI, there is nothing to open, so the panel is not
        // told.
        if (recordedUri == null) {
            return;
        }

        // 触发打开URI监听
        if (this.owner.panel.actionListener != null) {
            this.owner.panel.actionListener.onOpenUri(this.recordedUri);
        }
    }

    @Override public void onError(String message) {
        // Shows the fixed AppStrings.b text; the message argument is not displayed.
        Toast.makeText(this.owner.context, AppStrings.b, Toast.LENGTH_SHORT).show();
        // 恢复UI状态为未录制
        if (this.owner.recordView != null) {
            this.owner.recordView.setVisibility(View.VISIBLE);
        }
        if (this.owner.stopView != null) {
            this.owner.stopView.setVisibility(View.GONE);
        }
    }
}
