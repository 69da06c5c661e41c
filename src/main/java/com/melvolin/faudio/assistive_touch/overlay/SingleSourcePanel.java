/*
 * Builds the recording page. Record hands off to PlayClickListener; stop asks the current Recorder
 * to stop; when recording stops with a URI, SourcePickCallback passes it to
 * actionListener.onOpenUri. Cancel closes the inherited session and notifies the cancel listener,
 * while collapse, settings and home only forward to their listeners. recorder and actionListener
 * are package-visible because PlayClickListener and SourcePickCallback read and replace them.
 */
package com.melvolin.faudio.assistive_touch.overlay;

import android.content.Context;
import android.view.View;

import com.melvolin.faudio.assistive_touch.Ids;
import com.melvolin.faudio.assistive_touch.LayoutIds;
import com.melvolin.faudio.assistive_touch.overlay.OverlayController.OnClosedListener;
import com.melvolin.faudio.assistive_touch.overlay.OverlayController.OnCollapsedListener;
import com.melvolin.faudio.assistive_touch.overlay.TouchContainer.ActionListener;
import com.melvolin.faudio.assistive_touch.overlay.TouchContainer.BasePage;
import com.melvolin.faudio.assistive_touch.Recorder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 音频录制面板
 * @see BasePage
 */
public final class SingleSourcePanel extends BasePage {
    private final View root;
    private OnCollapsedListener collapseListener;
    private OnClosedListener cancelListener;
    /**
     * Read by SourcePickCallback to deliver the recorded URI, as well as by the settings and home
     * clicks.
     */
    ActionListener actionListener;
    // 录音器实例
    Recorder recorder;
    // 录音器 id 计数器，用于创建录音器
    static final AtomicInteger recorderIdCounter = new AtomicInteger(0);

    public SingleSourcePanel(Context context) {
        // Passed to PlayClickListener, which gives it to SourcePickCallback for the error toast.
        Context appContext = context.getApplicationContext();

        // 加载布局视图
        root = View.inflate(context, LayoutIds.h, null);
        // 添加生命周期监听器
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
            }
            // Detaching releases the recorder, so recording does not outlive the view, and the
            // buttons go back to idle so a reattached view can record again.
            @Override 
            public void onViewDetachedFromWindow(View v) {
                // 释放录音器资源
                if (recorder != null) { 
                    recorder.dispose();
                    recorder = null; 
                } 
                // Views are looked up through v, the root being detached, and reset to record
                // shown and stop hidden.
                v.findViewById(Ids.i).setVisibility(View.VISIBLE);
                v.findViewById(Ids.n).setVisibility(View.GONE);
            }
        });
        
        // 设置取消按钮事件
        View cancel = root.findViewById(Ids.b);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 关闭会话资源
                if (session != null) {
                    // Only closes the session when one is set; the cancel listener is notified
                    // either way.
                    session.close();
                }
                // 触发关闭监听
                if (cancelListener != null) {
                    cancelListener.onClosed();
                }
            }
        });
        
        // 设置收起按钮事件
        View collapse = root.findViewById(Ids.c);
        collapse.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 触发收起监听
                if (collapseListener != null) {
                    collapseListener.onCollapsed();
                }
            }
        });
         
        // 获取录音按钮视图
        View record = root.findViewById(Ids.i);
        // Start idle: record shown, stop hidden.
        record.setVisibility(View.VISIBLE);
        View stop = root.findViewById(Ids.n);
        stop.setVisibility(View.GONE);
        // The record logic lives in PlayClickListener, which keeps this panel to reach session,
        // config and recorder.
        record.setOnClickListener(new PlayClickListener(this, record, stop, appContext));

        // 设置停止按钮事件
        stop.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 停止录音
                if (recorder != null) {
                    // Only asks the recorder to stop. Neither this click nor the callback's onStop
                    // shows record again; the buttons return to idle only after an error or a
                    // detach.
                    recorder.stopRecording();
                }
            }
        });
        
        // 设置设置按钮事件
        View settings = root.findViewById(Ids.g);
        // Settings and home share actionListener with the URI callback. Nothing happens while it is
        // unset.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 触发打开设置监听
                if (actionListener != null) {
                    actionListener.onOpenSettings();
                }
            }
        });
        
        // 设置主页按钮事件
        View home = root.findViewById(Ids.d);
        home.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 触发打开主页监听
                if (actionListener != null) {
                    actionListener.onHome();
                }
            }
        });
    }

    @Override
    public View createView() {
        return root;
    }

    /**
     * 设置取消监听器
     * @param l 关闭监听器
     */
    public void setCancelListener(OnClosedListener l) {
        cancelListener = l;
    }

    /**
     * 设置收起监听器
     * @param l 收起监听器
     */
    public void setCollapseListener(OnCollapsedListener l) {
        collapseListener = l;
    }

    /**
     * 设置动作监听器
     * @param l 动作监听器
     */
    public void setActionListener(ActionListener l) {
        actionListener = l;
    }
}
