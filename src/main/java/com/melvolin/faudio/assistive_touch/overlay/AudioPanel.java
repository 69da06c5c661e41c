/*
 * Plays the audio at sourceUri with two chosen effect items, one from the config's role effects
 * and one from its background effects, and lets the user step through each list. The play click
 * and both "next" clicks share one path: dispose the current Player, create a new one from the
 * inherited session with the next shared id, attach the one listener that swaps the play and stop
 * views, and start it. setConfig picks the first item of each list and writes both labels, and
 * clicks do nothing while session, timerCreator or config is unset. Detaching the root view
 * disposes the player.
 */
package com.melvolin.faudio.assistive_touch.overlay;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melvolin.faudio.assistive_touch.AppStrings;
import com.melvolin.faudio.assistive_touch.Ids;
import com.melvolin.faudio.assistive_touch.LayoutIds;
import com.melvolin.faudio.assistive_touch.overlay.OverlayController.OnCollapsedListener;
import com.melvolin.faudio.assistive_touch.overlay.OverlayController.OverlayConfig;
import com.melvolin.faudio.assistive_touch.overlay.TouchContainer.ActionListener;
import com.melvolin.faudio.assistive_touch.overlay.TouchContainer.BasePage;
import com.melvolin.faudio.assistive_touch.Player;
import com.melvolin.faudio.assistive_touch.media.NamedItem;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 音频播放面板，可循环切换两组选项并重新播放
 * @see BasePage
 */
public final class AudioPanel extends BasePage {
    /**
     * Shared with ListPanel, which takes its player ids from here too; getAndIncrement is atomic,
     * so each call returns the next value (0, 1, 2, ...) even across both panels.
     */
    public static final AtomicInteger playerIdCounter = new AtomicInteger(0);
    private final View root;
    private OnCollapsedListener collapseListener;
    private ActionListener actionListener;
    // UI 控件引用
    private final TextView leftLabel;
    private final TextView rightLabel;

    // 连接的音频文件
    private Uri sourceUri;

    /**
     * At most one live player per panel; every start replaces it, and it is nulled after dispose
     * so stop and detach only touch a current one.
     */
    private Player player;
    
    // 当前选中项
    private NamedItem leftItem, rightItem;

    public AudioPanel(Context context) {
        // The error toast in the player listener uses this application context instead of the
        // context the view was inflated with.
        Context appContext = context.getApplicationContext();
        // 加载视图
        root = View.inflate(context, LayoutIds.g, null);
        // 设置生命周期回调
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
            }
            @Override 
            public void onViewDetachedFromWindow(View v) {
                // 释放播放器资源
                if (player != null) { 
                    // Detaching stops and frees playback. Nulling the field keeps a later play
                    // click from disposing the same player a second time.
                    player.dispose(); 
                    player = null; 
                } 
            }
        });
        // 设置关闭按钮事件
        View close = root.findViewById(Ids.a);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onOpenGrid();
                }
            }
        });
        // 设置收起按钮事件
        View collapse = root.findViewById(Ids.c);
        collapse.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (collapseListener != null) {
                    collapseListener.onCollapsed();
                }
            }
        });
        // 获取播放和停止按钮视图
        View play = root.findViewById(Ids.h);
        // Start idle, with play shown and stop hidden; the listener below keeps exactly one of the
        // two visible.
        play.setVisibility(View.VISIBLE);
        View stop = root.findViewById(Ids.m);
        stop.setVisibility(View.GONE);
        // 设置播放器监听器
        Player.PlayerListener playerListener = new Player.PlayerListener() {
            @Override
            public void onStart() {
                if (play != null) play.setVisibility(View.GONE);
                if (stop != null) stop.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStop() {
                if (play != null) play.setVisibility(View.VISIBLE);
                if (stop != null) stop.setVisibility(View.GONE);
            }

            @Override
            public void onComplete() {
                if (play != null) play.setVisibility(View.VISIBLE);
                if (stop != null) stop.setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                // Shows the fixed AppStrings.a text; the message argument is not displayed.
                Toast.makeText(appContext, AppStrings.a, Toast.LENGTH_SHORT).show();
                if (play != null) play.setVisibility(View.VISIBLE);
                if (stop != null) stop.setVisibility(View.GONE);
            }
        };
        // 设置播放按钮事件
        play.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 检查资源是否初始化
                if (session == null || timerCreator == null || config == null) {
                    return;
                }
                // 释放旧播放器
                if (player != null) {
                    player.dispose();
                    player = null;
                }
                // 创建新播放器
                player = session.createPlayer(playerIdCounter.getAndIncrement());
                player.setListener(playerListener);
                // Reads sourceUri, leftItem and rightItem at click time, so changes made by the
                // setters or the next buttons apply on the next start.
                player.startWithEffects(timerCreator, sourceUri, leftItem, rightItem, config.getPlayDelay());
            }
        });
        // 设置停止按钮事件
        stop.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (player != null) { 
                    // Only stops; the player object is kept until the next start or detach
                    // disposes it.
                    player.stop(); 
                }
            }
        });
        // 设置下一个按钮事件（循环切换左侧效果）
        View playerLeftNext = root.findViewById(Ids.r);
        playerLeftNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 检查必要资源
                if (session == null || timerCreator == null || config == null) {
                    return;
                }
                // 获取配置数据
                List<NamedItem> items = config.getRoleEffects();
                // With one item there is nothing to switch to, and an empty list also lands here,
                // so the panel returns without restarting playback.
                if (items.size() > 1) {
                    // 切换到下一个效果
                    int index = (items.indexOf(leftItem) + 1) % items.size();
                    leftItem = items.get(index);
                    // leftLabel is assigned only after this listener is created, but it is read on
                    // click, after the constructor has finished.
                    leftLabel.setText(leftItem.getName());
                } else {
                    // 没有足够项目，直接返回
                    return;
                }
                // 释放并重新创建播放器
                if (player != null) {
                    player.dispose();
                    player = null;
                }
                player = session.createPlayer(playerIdCounter.getAndIncrement());
                player.setListener(playerListener);
                player.startWithEffects(timerCreator, sourceUri, leftItem, rightItem, config.getPlayDelay());
            }
        });
        // 保存左侧标签引用
        leftLabel = root.findViewById(Ids.t);

        // 设置下一个按钮事件（循环切换右侧效果）
        View playerRightNext = root.findViewById(Ids.q);
        playerRightNext.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 检查必要资源
                if (session == null || timerCreator == null || config == null) {
                    return;
                }
                // 获取配置数据
                List<NamedItem> items = config.getBackgroundEffects();
                if (items.size() > 1) {
                    // 切换到下一个效果
                    int index = (items.indexOf(rightItem) + 1) % items.size();
                    rightItem = items.get(index);
                    rightLabel.setText(rightItem.getName());
                } else {
                    // 没有足够项目，直接返回
                    return;
                }
                // 释放并重新创建播放器
                if (player != null) {
                    player.dispose();
                    player = null;
                }
                player = session.createPlayer(playerIdCounter.getAndIncrement());
                player.setListener(playerListener);
                player.startWithEffects(timerCreator, sourceUri, leftItem, rightItem, config.getPlayDelay());
            }
        });
        // 保存右侧标签引用
        rightLabel = root.findViewById(Ids.p);
    }

    @Override
    public View createView() {
        return root;
    }

    /**
     * 重写配置设置方法，初始化选中效果和标签
     */
    @Override 
    public void setConfig(OverlayConfig c) {
        super.setConfig(c);
        // 初始化左侧和右侧选中项
        leftItem = c.getRoleEffects().get(0);
        rightItem = c.getBackgroundEffects().get(0);
        // 更新UI标签
        leftLabel.setText(leftItem.getName());
        rightLabel.setText(rightItem.getName());
    }

    /**
     * 设置音频源URI
     * @param uri 音频文件URI
     */
    public void setSourceUri(Uri uri) { 
        // Only stored; it takes effect on the next play or next click.
        sourceUri = uri; 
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
