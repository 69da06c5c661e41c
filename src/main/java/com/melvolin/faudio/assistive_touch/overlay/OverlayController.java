/*
 * Shows a draggable floating button in an overlay window. Tapping it removes the button and opens
 * a TouchContainer panel, and the panel's collapse callback swaps the panel back for the button.
 * show stores the OverlayConfig and must come first, because showPanel hands that stored config to
 * each new panel, while update only pushes it into a panel that is currently attached. One
 * main-thread Handler holds the button's three-second fade tasks, and cancelPending clears them.
 * DragTouchListener moves either window with the finger, and the panel builds CountdownOverlay
 * windows through a TimerCreator.
 */
package com.melvolin.faudio.assistive_touch.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import com.melvolin.faudio.assistive_touch.AppStrings;
import com.melvolin.faudio.assistive_touch.Ids;
import com.melvolin.faudio.assistive_touch.LayoutIds;
import com.melvolin.faudio.assistive_touch.media.NamedItem;
import com.melvolin.faudio.assistive_touch.util.ScreenUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 负责创建和管理悬浮窗、按钮、面板以及倒计时逻辑。
 */
public final class OverlayController {
    private final Context context;
    private final WindowManager windowManager;
    /**
     * Main-looper handler holding the button's delayed fade tasks; ACTION_DOWN and cancelPending
     * clear every message on it, not just one task.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Current button window; removeButton sets it to null after taking the view off screen, which
     * isShowing and the null checks rely on.
     */
    private View button;
    private TouchContainer panel;
    private OnClosedListener closedListener;
    /**
     * Last config passed to show or update; read each time a new panel is created.
     */
    private OverlayConfig config;

    public OverlayController(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * True while either window is attached; a view that was inflated but not added, or already
     * removed, counts as not showing.
     */
    public boolean isShowing() {
        return (button != null && button.isAttachedToWindow())
                || (panel != null && panel.isAttachedToWindow());
    }

    public void setOnClosedListener(OnClosedListener listener) {
        this.closedListener = listener;
    }

    /**
     * Each call inflates and adds a new button and overwrites the button field.
     */
    public void show(OverlayConfig config) {
        this.config = config;
        showButton();
    }

    /**
     * A panel opened later also picks up this config, because showPanel reads the field.
     */
    public void update(OverlayConfig config) {
        this.config = config;
        if (panel != null && panel.isAttachedToWindow()) {
            panel.setConfig(config);
        }
    }

    /**
     * Both remove methods accept a null or detached view, so hide can be called when nothing is
     * showing.
     */
    public void hide() {
        removeButton();
        removePanel();
    }

    /**
     * Drops every pending task on this controller's handler, which here are the button fade
     * runnables; CountdownOverlay uses its own handler and is not affected.
     */
    public void cancelPending() {
        handler.removeCallbacksAndMessages(null);
    }

    private void showButton() {
        button = View.inflate(context, LayoutIds.floating_button, null);
        // 按钮创建后需要延迟变淡，避免长时间遮挡屏幕。

        // 按钮支持拖拽，并在静止后自动降低透明度。

        View.OnTouchListener dragListener = new DragTouchListener(context, windowManager);

        // Wraps the drag listener: on press it restores full opacity, and on release it queues a
        // fade. Its return value comes from the drag listener, so a release that ends a drag is
        // consumed and the click below does not fire.
        button.setOnTouchListener((v, event) -> {
            if (v.isAttachedToWindow()) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // 取消之前排队的变淡任务，防止多次触发。
                        handler.removeCallbacksAndMessages(null);
                        // 按钮恢复正常，方便用户识别。

                        v.setAlpha(1f);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The runnable holds only a weak reference, so a queued fade does not keep
                        // a removed button in memory, and it skips views already detached.
                        WeakReference<View> viewRef = new WeakReference<>(v);
                        // 3 秒后隐藏按钮透明度，避免遮挡内容。
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                View viewToHide = viewRef.get();
                                if (viewToHide != null && viewToHide.isAttachedToWindow()) {
                                    viewToHide.setAlpha(0.25f);
                                }
                            }
                        }, 3000);
                        break;

                    default:
                }
            }
            // 继续使用拖拽监听器处理坐标变化。
            return dragListener.onTouch(v, event);
        });


        // Fires only when the drag listener returned false for the release, that is when the
        // finger never moved past the touch slop.
        button.setOnClickListener(v -> {
            // 隐藏按钮并展示面板，形成“展开-收起”的体验。
            removeButton();
            showPanel();
        });
        // Initial fade for a freshly shown button, using the same 3000 ms delay and 0.25 alpha as
        // the release path.
        WeakReference<View> buttonRef = new WeakReference<>(button);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View viewToHide = buttonRef.get();
                if (viewToHide != null && viewToHide.isAttachedToWindow()) {
                    viewToHide.setAlpha(0.25f);
                }
            }
        }, 3000);
        // 按钮置于右下角。
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        // TYPE_APPLICATION_OVERLAY is the overlay type required from Android O onward; earlier
        // versions use TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Android O 及以上还允许在锁屏上显示。
        params.flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // With BOTTOM|RIGHT gravity, x and y are offsets from the right and bottom edges. The
        // button starts 10 dp in from the right and 60 dp up from the bottom, which is 30 px and
        // 180 px at density 3.0; dragging later switches gravity to TOP|LEFT.
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        params.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
        windowManager.addView(button, params);
    }

    /**
     * Checks attachment first because WindowManager.removeView throws for a view it does not hold;
     * the field is cleared either way.
     */
    private void removeButton() {
        if (button != null) {
            if (button.isAttachedToWindow()) {
                windowManager.removeView(button);
            }
            button = null;
        }
    }

    private void showPanel() {
        panel = new TouchContainer(context);
        // Factory the panel can use to build a countdown window from a duration in milliseconds,
        // sharing this controller's WindowManager.
        panel.setTimerCreator(duration -> new CountdownOverlay(context, windowManager, duration));
        panel.setConfig(config);
        // 面板支持拖拽移动，便于调整位置。
        panel.setOnDispatchTouchListener(new DragTouchListener(context, windowManager));
        // 关闭动作交由外部回调处理。

        panel.setOnClosedListener(closedListener);
        // 收起动作：面板消失、按钮重新出现。
        panel.setOnCollapsedListener(() -> {
            // The panel is removed before the button is added again, so the two windows are not
            // shown together, and the new button starts its own 3 s fade.
            removePanel();
            showButton();
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Same flags as the button, so touches outside the panel still reach whatever is behind
        // it.
        params.flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                : WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Centred with no x/y offset; a drag switches gravity to TOP|LEFT, as it does for the
        // button.
        params.gravity = Gravity.CENTER;
        windowManager.addView(panel, params);
    }

    private void removePanel() {
        if (panel != null) {
            if (panel.isAttachedToWindow()) {
                windowManager.removeView(panel);
            }
            panel = null;
        }
    }

    /**
     * Holds the settings handed to each panel; the two lists are kept as the references passed in.
     */
    public static class OverlayConfig {
        private final int timeLimit;
        private final int playDelay;
        private final List<NamedItem> roleEffects;
        private final List<NamedItem> backgroundEffects;

        public OverlayConfig(int timeLimit, int playDelay, List<NamedItem> roleEffects, List<NamedItem> backgroundEffects) {
            this.timeLimit = timeLimit;
            this.playDelay = playDelay;
            this.roleEffects = roleEffects;
            this.backgroundEffects = backgroundEffects;
        }

        public int getTimeLimit() {
            return timeLimit;
        }

        public int getPlayDelay() {
            return playDelay;
        }

        public List<NamedItem> getRoleEffects() {
            return roleEffects;
        }

        public List<NamedItem> getBackgroundEffects() {
            return backgroundEffects;
        }
    }

    /**
     * Moves the window of the view it listens to once the finger has travelled at least the system
     * touch slop, keeping the touch point under the finger. Each window gets its own instance
     * because the fields hold the state of one gesture.
     */
    private static class DragTouchListener implements View.OnTouchListener {

        private final Context context;
        private final WindowManager windowManager;
        /**
         * Scaled touch slop in pixels: how far the finger must move from the press point before a
         * move counts as a drag.
         */
        private final float touchSlop;
        private float downX = 0f;
        private float downY = 0f;
        /**
         * Difference between the view's top-left on screen and the raw touch point, recorded on
         * press so the view keeps the same spot under the finger.
         */
        private float offsetX = 0f;
        private float offsetY = 0f;
        /**
         * Set by the first move past the slop and kept until release, so later small moves still
         * drag and the release is consumed.
         */
        private boolean dragging = false;

        public DragTouchListener(Context context, WindowManager windowManager) {
            this.context = context;
            this.windowManager = windowManager;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Events for a detached view fall through and return false.
            if (v.isAttachedToWindow()) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // 记录起始点，便于判断拖拽意图。
                        downX = event.getX();
                        downY = event.getY();
                        // 实时计算屏幕坐标与视图坐标的差值。
                        int[] location = new int[2];
                        v.getLocationOnScreen(location);
                        // Example: a view at screen x 500 touched at raw x 530 gives offsetX -30,
                        // so a move to raw x 600 places the view at 570.
                        offsetX = location[0] - event.getRawX();
                        offsetY = location[1] - event.getRawY();
                        dragging = false;
                        break;

                    case MotionEvent.ACTION_MOVE:

                        float dx = event.getX() - downX;
                        float dy = event.getY() - downY;
                        // 只有移动距离超过阈值才认为是拖拽行为。
                        if (Math.abs(dx) >= touchSlop || Math.abs(dy) >= touchSlop || dragging) {
                            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) v.getLayoutParams();
                            // 根据手指移动同步悬浮窗坐标，保证流畅拖拽。
                            layoutParams.x = (int) (event.getRawX() + offsetX);
                            // The y from getLocationOnScreen includes the status bar, so the
                            // height from ScreenUtils is subtracted before it is used as the
                            // window y.
                            layoutParams.y = (int) (event.getRawY() + offsetY) - ScreenUtils.statusBarHeight(context);
                            // TOP|LEFT makes x and y count from the top-left corner, matching the
                            // screen coordinates computed above; from the first drag on, the
                            // starting BOTTOM|RIGHT offsets no longer apply.
                            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                            windowManager.updateViewLayout(v, layoutParams);
                            dragging = true;
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) {
                            // 拖拽完成，后续点击事件不再触发按钮的 click 回调。
                            dragging = false;
                            return true;
                        }
                        break;

                    default:
                        break;
                }
            }
            // A false result lets the view's own touch handling run, which is how a tap without a
            // drag still reaches the click listener.
            return false;
        }
    }

    /**
     * Separate centred overlay showing whole seconds left. start adds it and ticks once a second
     * on its own handler, and hide removes it and stops the ticks. With 2500 ms it shows 2, then 1
     * (1500), then 0 (500), then 0 again because -500 is clamped, and it is removed 300 ms later.
     */
    public static class CountdownOverlay {
        private final Context context;
        private final WindowManager windowManager;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * hide clears it, so a tick that has already been dequeued neither updates the view nor
         * reschedules.
         */
        private final AtomicBoolean running = new AtomicBoolean(false);
        private View view;
        /**
         * Milliseconds counted so far, advanced by exactly 1000 per tick rather than read from a
         * clock.
         */
        private int elapsedMillis = 0;
        private final int durationMillis;

        public CountdownOverlay(Context context, WindowManager windowManager, int durationMillis) {
            this.context = context;
            this.windowManager = windowManager;
            this.durationMillis = durationMillis;
        }

        /**
         * The window is added by this first showSeconds call, so the number appears at once and
         * the first tick comes one second later.
         */
        public void start() {
            running.set(true);
            showSeconds(durationMillis);
            scheduleTick();
        }

        private void scheduleTick() {
            // 每秒更新一次倒计时数字。
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (running.get()) {
                        elapsedMillis += 1000;
                        // With a duration of 3000, the ticks show 2 and then 1; the third tick
                        // reaches 0, takes the else branch, shows 0 and schedules removal.
                        if (durationMillis - elapsedMillis > 0) {
                            showSeconds(durationMillis - elapsedMillis);
                            scheduleTick();
                        } else {
                            showSeconds(Math.max(durationMillis - elapsedMillis, 0));
                            // 等待最后一帧展示后再移除浮层。
                            handler.postDelayed(() -> hide(), 300);
                        }
                    }
                }
            }, 1000);
        }

        /**
         * Shows remaining / 1000 with integer division, so 1999 ms displays 1; the window is
         * created on the first call and reused afterwards.
         */
        private void showSeconds(int remaining) {
            if (view == null) {
                // 首次展示时创建倒计时视图。
                view = View.inflate(context, LayoutIds.countdown, null);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.format = PixelFormat.TRANSLUCENT;
                params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE;
                params.flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                params.gravity = Gravity.CENTER;
                windowManager.addView(view, params);
            }
            TextView textView = view.findViewById(Ids.countdown_text);
            textView.setText(context.getString(AppStrings.countdown_format, remaining / 1000));
        }

        /**
         * running is cleared first, and any queued tick or delayed hide is dropped; a second call
         * finds view null and only clears the handler again.
         */
        public void hide() {
            running.set(false);
            if (view != null) {
                windowManager.removeView(view);
                view = null;
            }
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Used by the panel to build a CountdownOverlay; the argument is the duration in milliseconds.
     */
    public interface TimerCreator {
        CountdownOverlay create(int milliseconds);
    }

    /**
     * Handed straight to each new panel; the controller never calls it itself.
     */
    public interface OnClosedListener {
        void onClosed();
    }

    /**
     * Implemented by the lambda in showPanel that swaps the panel back for the button.
     */
    public interface OnCollapsedListener {
        void onCollapsed();
    }
}
