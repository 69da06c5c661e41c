/*
 * Lists saved audio entries and plays the one tapped. Each time the root view is attached, a new
 * Saver is created from the inherited session with its own id. Its listener either fills the
 * adapter with ListItems built from the results or shows the empty view when there are none.
 * Tapping an entry disposes any current Player and starts a new one, drawing its id from
 * AudioPanel's counter. Detaching disposes both the saver and the player, so every attach reloads
 * the list from scratch.
 */
package com.melvolin.faudio.assistive_touch.overlay;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvolin.faudio.assistive_touch.AppStrings;
import com.melvolin.faudio.assistive_touch.Ids;
import com.melvolin.faudio.assistive_touch.LayoutIds;
import com.melvolin.faudio.assistive_touch.overlay.OverlayController.OnCollapsedListener;
import com.melvolin.faudio.assistive_touch.overlay.TouchContainer.ActionListener;
import com.melvolin.faudio.assistive_touch.overlay.TouchContainer.BasePage;
import com.melvolin.faudio.assistive_touch.Player;
import com.melvolin.faudio.assistive_touch.Saver;
import com.melvolin.faudio.assistive_touch.media.MediaInfo;
import com.melvolin.faudio.assistive_touch.overlay.list.ItemAdapter;
import com.melvolin.faudio.assistive_touch.overlay.list.ListItem;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 已保存音频列表面板
 * 
 * @see BasePage
 */
public final class ListPanel extends BasePage {
    /**
     * Used only for saver ids; players here take their ids from AudioPanel.playerIdCounter.
     */
    private static final AtomicInteger saverIdCounter = new AtomicInteger(0);
    private final View root;
    private final RecyclerView list;
    private final View emptyView;
    private OnCollapsedListener collapseListener;
    private ActionListener actionListener;
    /**
     * Created once in the constructor and reused across attach cycles; each load replaces its
     * contents through submitList.
     */
    private ItemAdapter adapter;

    private Player player;

    /**
     * Exists only between attach and detach.
     */
    private Saver mediaLoader;

    public ListPanel(Context context) {
        Context appContext = context.getApplicationContext();

        // 加载布局视图
        root = View.inflate(context, LayoutIds.i, null);
        // 添加生命周期监听器
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                // 初始化媒体加载器
                if (session == null) {
                    return;
                }

                // A new saver on every attach, each with the next id from this panel's own
                // counter.
                mediaLoader = session.createSaver(saverIdCounter.getAndIncrement());
                // 设置媒体加载监听器
                mediaLoader.setListener(new Saver.SaverListener() {
                    @Override
                    public void onAllSavers(List<MediaInfo> allLinks) {

                        // A null result is handled the same as an empty one: the empty view is
                        // shown and the adapter is not called.
                        if (allLinks == null || allLinks.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            if (adapter != null) {
                                adapter.submitList(ListItem.fromEntries(allLinks));
                            }
                        }

                    }
                });
                // 加载所有保存的媒体
                mediaLoader.fetchAllSavers();
            }
            @Override public void onViewDetachedFromWindow(View v) {
                // 释放媒体加载器资源
                if (mediaLoader != null) {
                    // Disposed on every detach; the next attach creates a fresh saver and fetches
                    // again.
                    mediaLoader.dispose();
                    mediaLoader = null;
                }
                // 释放播放器资源
                if (player != null) {
                    player.dispose();
                    player = null;
                }
            }
        });

        // 设置关闭按钮事件
        View close = root.findViewById(Ids.a);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 触发打开网格监听
                if (actionListener != null) {
                    actionListener.onOpenGrid();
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

        list = root.findViewById(Ids.e);
        // 设置线性布局管理器
        list.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false));
        // 创建适配器并设置点击监听器
        adapter = new ItemAdapter() {{
                // Double-brace initialisation: an anonymous ItemAdapter subclass whose instance
                // initialiser registers the click listener, so the adapter is ready before
                // setAdapter.
                setListener(new ItemClickListener() {
                    @Override public void onLinkClick(Uri uri) {
                        // 检查必要资源
                        if (session == null || timerCreator == null || config == null) {
                            return;
                        }
                        // 释放旧播放器
                        if (player != null) {
                            player.dispose();
                            player = null;
                        }
                        // 创建新播放器（与音频播放面板共用计数器）
                        player = session.createPlayer(AudioPanel.playerIdCounter.getAndIncrement());
                        // This panel has no play or stop views to update, so the listener only
                        // reports errors, using the fixed AppStrings.a text.
                        player.setListener(new Player.PlayerListener() {
                            @Override public void onError(String message) {
                                // 显示播放出错信息
                                Toast.makeText(appContext, AppStrings.a, Toast.LENGTH_SHORT).show();
                            }
                        });
                        // 开始播放选中的条目
                        player.start(timerCreator, uri, config.getPlayDelay());
                    }
                });
            }};
        // 设置适配器
        list.setAdapter(adapter);

        // emptyView is assigned after the attach listener that reads it, but that listener runs
        // only once the view is attached, after the constructor.
        emptyView = root.findViewById(Ids.j);
        // Hidden at first; only an empty or null load makes it visible.
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public View createView() {
        return root;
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
