/*
 * Shows media entries in a RecyclerView, in one of two modes chosen by whether a folder id was
 * passed. With no folder id it lists all favorites in one fetch; with one it loads that folder 20
 * entries at a time and fetches more as the user scrolls. Loading starts only when the root view
 * is attached to a window, using a Favorite loader made from the session. That loader, and any
 * player, is disposed on detach, so the session must be set before the page is attached. In folder
 * mode the page counter and the loading flag are shared by the load callback, the scroll listener
 * and the retry button.
 */
package com.melvolin.faudio.assistive_touch.overlay;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvolin.faudio.assistive_touch.AppStrings;
import com.melvolin.faudio.assistive_touch.Favorite;
import com.melvolin.faudio.assistive_touch.Ids;
import com.melvolin.faudio.assistive_touch.LayoutIds;
import com.melvolin.faudio.assistive_touch.Player;
import com.melvolin.faudio.assistive_touch.media.MediaInfo;
import com.melvolin.faudio.assistive_touch.overlay.list.ItemAdapter;
import com.melvolin.faudio.assistive_touch.overlay.list.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ListPage extends TouchContainer.BasePage {

    /**
     * Static, so every ListPage draws from one sequence and each attach passes a new id to
     * createFavorite.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    private Favorite loader;
    private Player player;
    /**
     * Keeps the scroll listener from starting a second folder fetch while one is pending; it is
     * set before each fetchFolder and cleared in both callbacks.
     */
    private boolean loading = false;
    /**
     * One-based page number to request next. It advances only after a successful load, so a value
     * of 1 means nothing has loaded yet; that picks the empty or error view over a toast.
     */
    private int page = 1;

    private final View root;
    private final View errorView;
    private final View progressView;

    private final View retryButton;
    private final View emptyView;

    private final RecyclerView recyclerView;
    private ItemAdapter adapter;
    private final List<ListItem> items = new ArrayList<>();

    private OverlayController.OnCollapsedListener collapseListener;
    private TouchContainer.ActionListener actionListener;

    public ListPage(Context context) {
        this(context, null, null);
    }

    public ListPage(Context context, String title, String folderId) {
        Context appContext = context.getApplicationContext();

        root = View.inflate(context, LayoutIds.listPage, null);

        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Without a session no loader is created, so the scroll and retry handlers find
                // loader null and do nothing.
                if (session == null) return;
                loader = session.createFavorite(idCounter.getAndIncrement());
                if (!TextUtils.isEmpty(folderId)) {
                    loader.setListener(new Favorite.FavoriteListener() {
                        @Override
                        public void onFolderLoaded(List<MediaInfo> mediaInfos) {
                            loading = false;
                            progressView.setVisibility(View.GONE);
                            errorView.setVisibility(View.GONE);
                            if (mediaInfos == null || mediaInfos.isEmpty()) {
                                // An empty first page only shows the empty view. An empty later
                                // page falls through to the append step, where the size check
                                // below ends paging with a spacer.
                                if (page == 1) {
                                    emptyView.setVisibility(View.VISIBLE);
                                    return;
                                }
                            }
                            page++;
                            // Dropping the old header before appending keeps a single header,
                            // always last; it is the marker the scroll listener looks for to load
                            // more.
                            ListItem.removeType(items, ListItem.ITEM_VIEW_TYPE_HEADER);
                            items.addAll(ListItem.fromEntries(mediaInfos));
                            // A full page of 20 may have more after it, so a header is appended. A
                            // short page, say 7 entries, gets a spacer instead, so the scroll
                            // listener never sees a header and paging stops.
                            if (mediaInfos != null && mediaInfos.size() >= 20) {
                                items.add(new ListItem.HeaderItem());
                            } else {
                                items.add(new ListItem.SpacerItem());
                            }
                            if (adapter != null) {
                                // Passes the whole accumulated list, not only this page, so
                                // earlier pages stay shown.
                                adapter.submitItems(items);
                            }
                        }

                        @Override
                        public void onFolderError() {
                            loading = false;
                            progressView.setVisibility(View.GONE);
                            // A failed first page shows the error view with its retry button; a
                            // failed later page only shows a toast and keeps the items already
                            // loaded.
                            if (page == 1) {
                                errorView.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(appContext, AppStrings.loadMoreFailed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // Shows progress and fetches page 1; either callback hides the progress view
                    // again.
                    progressView.setVisibility(View.VISIBLE);
                    loading = true;
                    loader.fetchFolder(folderId, page, 20);
                } else {
                    // Favorites mode fetches everything at once, so it uses neither page nor
                    // loading.
                    loader.setListener(new Favorite.FavoriteListener() {
                        @Override
                        public void onAllFavorites(List<MediaInfo> mediaInfos) {
                            if (mediaInfos == null || mediaInfos.isEmpty()) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                if (adapter != null) {
                                    // submitList replaces the adapter contents with this one
                                    // result.
                                    adapter.submitList(ListItem.fromEntries(mediaInfos));
                                }
                            }
                        }
                    });
                    loader.fetchAllFavorites();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Nulling the fields also makes the scroll and retry handlers skip fetching after
                // detach.
                if (loader != null) {
                    loader.dispose();
                    loader = null;
                }
                if (player != null) {
                    player.dispose();
                    player = null;
                }
            }
        });

        root.findViewById(Ids.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes home from a folder and to the grid from the favorites list.
                if (!TextUtils.isEmpty(folderId)) {
                    if (actionListener != null) {
                        actionListener.onHome();
                    }
                } else {
                    if (actionListener != null) {
                        actionListener.onOpenGrid();
                    }
                }
            }
        });

        if (!TextUtils.isEmpty(title)) {
            ((TextView) root.findViewById(Ids.titleText)).setText(title);
        }

        root.findViewById(Ids.collapseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (collapseListener != null) {
                    collapseListener.onCollapsed();
                }
            }
        });

        recyclerView = root.findViewById(Ids.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        adapter = new ItemAdapter() {{
            setListener(new ItemAdapter.ItemClickListener() {

                @Override
                public void onLinkClick(Uri uri) {
                    // Playing needs the session, timer creator and config that the container
                    // pushes through the BasePage setters; if any is missing the click is ignored.
                    if (session == null) return;
                    if (timerCreator == null) return;
                    if (config == null) return;
                    // Only one player is kept, so the previous one is disposed before a new one
                    // starts.
                    if (player != null) {
                        player.dispose();
                        player = null;
                    }
                    // Player ids come from AudioPanel's static counter, not this class's own.
                    player = session.createPlayer(AudioPanel.playerIdCounter.getAndIncrement());
                    player.setListener(new Player.PlayerListener() {
                        @Override
                        public void onError(String message) {
                            Toast.makeText(appContext, AppStrings.playFailed, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The delay is read from config at click time, so it reflects the latest
                    // config the container pushed.
                    player.start(timerCreator, uri, config.getPlayDelay());
                }

                @Override
                public void onActionClick(String name, String id) {
                    if (actionListener != null) {
                        actionListener.onOpenFolder(name, id);
                    }
                }
            });
        }};

        recyclerView.setAdapter(adapter);

        // Only folder mode pages, so only it needs the scroll listener.
        if (!TextUtils.isEmpty(folderId)) {
            // Loads the next page once the footer item becomes the last visible one
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                private int lastPosition = RecyclerView.NO_POSITION;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                        int position = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                        // Scroll events often repeat the same last visible position; this makes
                        // each position trigger at most one check.
                        if (lastPosition == position) return;
                        lastPosition = position;
                        // Fetches only when the last visible item is the last adapter item, its
                        // holder is a header, and no fetch is pending. Example: 20 entries plus a
                        // header give 21 items; when position 20 shows, 21 <= 21 and the header
                        // holder match, so page 2 is requested.
                        if (layoutManager.getItemCount() <= (position + 1) && recyclerView.findViewHolderForAdapterPosition(position) instanceof ItemAdapter.HeaderViewHolder && !loading) {
                            if (loader != null) {
                                loading = true;
                                loader.fetchFolder(folderId, page, 20);
                            }
                        }
                    }
                }
            });
        }

        // The listeners above read these views when they fire, not when they are created, so
        // setting them here is enough.
        errorView = root.findViewById(Ids.errorView);
        errorView.setVisibility(View.GONE);

        retryButton = root.findViewById(Ids.errorButton);
        // Retries the same page, since page only advances after a successful load.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                if (loader != null) {
                    loading = true;
                    loader.fetchFolder(folderId, page, 20);
                }
            }
        });

        emptyView = root.findViewById(Ids.emptyView);
        emptyView.setVisibility(View.GONE);

        progressView = root.findViewById(Ids.progressView);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public View createView() {
        // Returns the same root each time; addAttachListener and attachTo both depend on that.
        return root;
    }

    public void setCollapseListener(OverlayController.OnCollapsedListener listener) {
        this.collapseListener = listener;
    }

    public void setActionListener(TouchContainer.ActionListener listener) {
        actionListener = listener;
    }
}
