/*
 * Starts a recording when the record view of a SingleSourcePanel is clicked. It swaps record for
 * stop, disposes the panel's previous recorder, and creates a new one from the panel's session
 * with the next recorderIdCounter id. The recorder starts with the configured time limit and
 * reports to a new SourcePickCallback, which reads the views, context and panel held here.
 */
package com.melvolin.faudio.assistive_touch.overlay;

import android.content.Context;
import android.view.View;

// 录音按钮点击监听
class PlayClickListener implements View.OnClickListener {
    final SingleSourcePanel panel;
    final View recordView, stopView;
    final Context context;

    PlayClickListener(SingleSourcePanel panel, View recordView, View stopView, Context context) {
        this.panel = panel;
        this.recordView = recordView;
        this.stopView = stopView;
        this.context = context;
    }

    @Override public void onClick(View v) {
        // 检查必要资源是否存在
        if (panel.session == null || panel.config == null) {
            return;
        }
        // 更新UI状态为录制中
        recordView.setVisibility(View.GONE);
        stopView.setVisibility(View.VISIBLE);
        // 释放旧资源
        if (panel.recorder != null) { 
            panel.recorder.dispose(); 
            panel.recorder = null; 
        }
        // 创建新录音器并设置回调
        panel.recorder = panel.session.createRecorder(SingleSourcePanel.recorderIdCounter.getAndIncrement());
        panel.recorder.setListener(new SourcePickCallback(this));
        panel.recorder.startRecording(panel.config.getTimeLimit());
    }
}
