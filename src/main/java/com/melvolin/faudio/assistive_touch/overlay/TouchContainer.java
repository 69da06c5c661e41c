/*
 * A floating panel that shows one page at a time, swapping pages by removing all children and
 * attaching a new BasePage. When attached it makes a Console session from the background service,
 * or starts the service and shows a loading page until that service reports it is running. Each
 * page gets the session, timer creator and config, plus shared forwarders and the action listener
 * that drives navigation. Config changes reach live pages through a DataSetObservable whose
 * per-page observers unregister when their page detaches. Touches go to an outside listener before
 * or after the children, depending on whether a list-style page is showing.
 */
package com.melvolin.faudio.assistive_touch.overlay;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melvolin.faudio.assistive_touch.AssistiveTouchBackground;
import com.melvolin.faudio.assistive_touch.Console;
import com.melvolin.faudio.assistive_touch.ResourceIdPair;
import com.melvolin.faudio.assistive_touch.SingleResourceId;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class TouchContainer extends FrameLayout {
    /**
     * Static, so consoles made by every container get distinct ids.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    /**
     * Holds one observer per live page, each copying the current config into its page on
     * notifyChanged.
     */
    private final DataSetObservable observable = new DataSetObservable();
    private Console session;
    private OverlayController.OverlayConfig config;
    private OverlayController.TimerCreator timerCreator;
    private View.OnTouchListener dispatchTouchListener;
    private OverlayController.OnClosedListener closedListener;
    private OverlayController.OnCollapsedListener collapsedListener;
    /**
     * True while a ListPage or the settings ListPanel is attached; this decides where the outside
     * touch listener sees events.
     */
    private boolean listPageAttached = false;

    /**
     * Pages get these fixed forwarders instead of the listeners themselves, so a listener set or
     * replaced later is still reached.
     */
    private final OverlayController.OnClosedListener closedForwarder = new OverlayController.OnClosedListener() {
        @Override
        public void onClosed() {
            if (closedListener != null) {
                closedListener.onClosed();
            }
        }
    };

    private final OverlayController.OnCollapsedListener collapsedForwarder = new OverlayController.OnCollapsedListener() {
        @Override
        public void onCollapsed() {
            if (collapsedListener != null) {
                collapsedListener.onCollapsed();
            }
        }
    };

    public interface ReadyListener {
        void onReady();
    }

    public interface ActionListener {
        void onHome();

        void onOpenFolder(String name, String id);

        void onOpenUri(Uri uri);

        void onOpenGrid();

        void onOpenSettings();
    }

    public TouchContainer(Context context) {
        super(context);
        applyBackground();
    }

    private void applyBackground() {
        setBackgroundResource(SingleResourceId.panelBackground);
    }

    /**
     * With no title or folder id, ListPage runs in favorites mode.
     */
    private void showMainPage() {
        ListPage view = new ListPage(getContext());
        view.setSession(session);
        view.setTimerCreator(timerCreator);
        view.setConfig(config);
        view.setCollapseListener(collapsedForwarder);
        view.setActionListener(actionListener);
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                view.setConfig(config);
            }
        };
        observable.registerObserver(observer);
        // Makes sure the observer is unregistered just once. DataSetObservable throws
        // IllegalStateException when asked to unregister an observer it does not hold.
        AtomicBoolean registered = new AtomicBoolean(true);
        view.addAttachListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                listPageAttached = true;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                listPageAttached = false;
                if (registered.compareAndSet(true, false)) {
                    observable.unregisterObserver(observer);
                }
            }
        });
        view.attachTo(this);
    }

    private void showTitledPage(String name, String id) {
        ListPage view = new ListPage(getContext(), name, id);
        view.setSession(session);
        view.setTimerCreator(timerCreator);
        view.setConfig(config);
        view.setCollapseListener(collapsedForwarder);
        view.setActionListener(actionListener);
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                view.setConfig(config);
            }
        };
        observable.registerObserver(observer);
        AtomicBoolean registered = new AtomicBoolean(true);
        view.addAttachListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                listPageAttached = true;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                listPageAttached = false;
                if (registered.compareAndSet(true, false)) {
                    observable.unregisterObserver(observer);
                }
            }
        });
        view.attachTo(this);
    }

    private void showLoadingPage() {
        LoadingPage view = new LoadingPage(getContext());
        view.setClosedListener(closedForwarder);
        view.setReadyListener(new ReadyListener() {
            @Override
            public void onReady() {
                // The loading page is dropped, and the session is made only now that the service
                // is running.
                removeAllViews();
                session = AssistiveTouchBackground.getInstance(getContext().getApplicationContext()).createConsole(idCounter.getAndIncrement());
                showGridPage();
            }
        });
        view.attachTo(this);
    }

    /**
     * This page leaves listPageAttached alone, so touches reach the outside listener before the
     * children.
     */
    private void showUriPage(Uri uri) {
        AudioPanel view = new AudioPanel(getContext());
        view.setSession(session);
        view.setTimerCreator(timerCreator);
        view.setConfig(config);
        view.setSourceUri(uri);
        view.setCollapseListener(collapsedForwarder);
        view.setActionListener(actionListener);
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                view.setConfig(config);
            }
        };
        observable.registerObserver(observer);
        AtomicBoolean registered = new AtomicBoolean(true);
        view.addAttachListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (registered.compareAndSet(true, false)) {
                    observable.unregisterObserver(observer);
                }
            }
        });
        view.attachTo(this);
    }

    /**
     * Each action replaces the current page; removeAllViews detaches the old page first, so its
     * detach cleanup runs before the new page registers.
     */
    private final ActionListener actionListener = new ActionListener() {
        @Override
        public void onHome() {
            removeAllViews();
            showMainPage();
        }

        @Override
        public void onOpenFolder(String name, String id) {
            removeAllViews();
            showTitledPage(name, id);
        }

        @Override
        public void onOpenUri(Uri uri) {
            removeAllViews();
            showUriPage(uri);
        }

        @Override
        public void onOpenGrid() {
            removeAllViews();
            showGridPage();
        }

        @Override
        public void onOpenSettings() {
            removeAllViews();
            showSettingsPage();
        }
    };

    /**
     * The only page given the closed forwarder, through its cancel listener.
     */
    private void showGridPage() {
        SingleSourcePanel view = new SingleSourcePanel(getContext());
        view.setSession(session);
        view.setTimerCreator(timerCreator);
        view.setConfig(config);
        view.setCancelListener(closedForwarder);
        view.setCollapseListener(collapsedForwarder);
        view.setActionListener(actionListener);
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                view.setConfig(config);
            }
        };
        observable.registerObserver(observer);
        AtomicBoolean registered = new AtomicBoolean(true);
        view.addAttachListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (registered.compareAndSet(true, false)) {
                    observable.unregisterObserver(observer);
                }
            }
        });
        view.attachTo(this);
    }

    private void showSettingsPage() {
        ListPanel view = new ListPanel(getContext());
        view.setSession(session);
        view.setTimerCreator(timerCreator);
        view.setConfig(config);
        view.setCollapseListener(collapsedForwarder);
        view.setActionListener(actionListener);
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                view.setConfig(config);
            }
        };
        observable.registerObserver(observer);
        AtomicBoolean registered = new AtomicBoolean(true);
        view.addAttachListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                listPageAttached = true;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                listPageAttached = false;
                if (registered.compareAndSet(true, false)) {
                    observable.unregisterObserver(observer);
                }
            }
        });
        view.attachTo(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With no list page showing, the outside listener sees each event first and can consume it
        // before any child does.
        if (!listPageAttached && dispatchTouchListener != null && dispatchTouchListener.onTouch(this, event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AssistiveTouchBackground background = AssistiveTouchBackground.getInstance(getContext().getApplicationContext());
        // If the service is not running it is started, and the loading page waits for it before
        // making a session.
        if (!background.isRunning()) {
            background.autoStart();
            showLoadingPage();
            return;
        }
        session = background.createConsole(idCounter.getAndIncrement());
        showGridPage();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pages and every observer are dropped before the session is disposed, so a later attach
        // starts from an empty container and a new session.
        removeAllViews();
        observable.unregisterAll();
        if (session != null) {
            session.dispose();
            session = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a list page showing, the outside listener only gets events no child consumed, so
        // list scrolling and clicks come first.
        if (listPageAttached && dispatchTouchListener != null && dispatchTouchListener.onTouch(this, event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Existing pages get the new config through their observers; pages made later read the field
     * when they are built.
     */
    public void setConfig(OverlayController.OverlayConfig config) {
        this.config = config;
        observable.notifyChanged();
    }

    public void setOnClosedListener(OverlayController.OnClosedListener listener) {
        this.closedListener = listener;
    }

    public void setOnCollapsedListener(OverlayController.OnCollapsedListener listener) {
        this.collapsedListener = listener;
    }

    public void setOnDispatchTouchListener(View.OnTouchListener listener) {
        this.dispatchTouchListener = listener;
    }

    /**
     * Not pushed to pages already shown, only to pages made after this call.
     */
    public void setTimerCreator(OverlayController.TimerCreator creator) {
        this.timerCreator = creator;
    }

    /**
     * Holds what the container hands each page. createView must return the same view on every
     * call, because attaching and adding listeners each call it again.
     */
    public static abstract class BasePage {
        protected Console session;
        protected OverlayController.TimerCreator timerCreator;
        protected OverlayController.OverlayConfig config;

        public abstract View createView();

        public final void addAttachListener(View.OnAttachStateChangeListener listener) {
            createView().addOnAttachStateChangeListener(listener);
        }

        public final void attachTo(TouchContainer container) {
            // Every page is added at the same fixed size, taken from dimension resources.
            int width = container.getResources().getDimensionPixelSize(ResourceIdPair.pageWidth);
            int height = container.getResources().getDimensionPixelSize(ResourceIdPair.pageHeight);
            container.addView(createView(), new FrameLayout.LayoutParams(width, height));
        }

        public void setConfig(OverlayController.OverlayConfig config) {
            this.config = config;
        }

        public void setSession(Console console) {
            this.session = console;
        }

        public void setTimerCreator(OverlayController.TimerCreator creator) {
            this.timerCreator = creator;
        }
    }
}
