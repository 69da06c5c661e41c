/*
 * Waits for the background service to report it is running once this page is attached, checking on
 * the main thread at a fixed delay. When it runs, the ready listener is called; after the last
 * failed check the progress view is swapped for the message view. The message view's button calls
 * the closed listener. Detaching stops any pending check.
 */
package com.melvolin.faudio.assistive_touch.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.melvolin.faudio.assistive_touch.AssistiveTouchBackground;
import com.melvolin.faudio.assistive_touch.Ids;
import com.melvolin.faudio.assistive_touch.LayoutIds;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LoadingPage extends TouchContainer.BasePage {

    /**
     * Bound to the main looper so the checks and the view changes they make run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Lets a pending check tell whether the page is still attached, so it stops rescheduling after
     * detach.
     */
    private final AtomicBoolean attached = new AtomicBoolean(false);

    private final View root;
    private final View messageView;
    private final View cancelButton;
    private final View progressView;

    private TouchContainer.ReadyListener readyListener;
    private OverlayController.OnClosedListener closedListener;

    public LoadingPage(Context context) {
        Context appContext = context.getApplicationContext();

        root = View.inflate(context, LayoutIds.loadingPage, null);

        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                attached.set(true);
                // Starts at attempt 1 of 3, so at most three checks run, about 900 ms in all,
                // before the error is shown.
                pollReady(appContext, 1, 3);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                attached.set(false);
                // Dropping every queued callback cancels a check that has not run yet.
                handler.removeCallbacksAndMessages(null);
            }
        });


        messageView = root.findViewById(Ids.errorView);
        messageView.setVisibility(View.GONE);

        cancelButton = root.findViewById(Ids.errorButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closedListener != null) {
                    closedListener.onClosed();
                }
            }
        });

        progressView = root.findViewById(Ids.progressView);
        progressView.setVisibility(View.VISIBLE);
    }

    // Checks every 300 ms, up to maxTimes, whether the background service is running
    private void pollReady(Context context, int times, int maxTimes) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AssistiveTouchBackground.getInstance(context).isRunning()) {
                    if (readyListener != null) {
                        readyListener.onReady();
                    }
                } else {
                    // Traced with maxTimes 3: attempt 1 fails and 2 <= 3 reschedules, attempt 2
                    // reschedules as 3 <= 3, attempt 3 gives 4 > 3 and shows the message.
                    if ((times + 1) <= maxTimes) {
                        if (attached.get()) {
                            pollReady(context, times + 1, maxTimes);
                        }
                    } else {
                        progressView.setVisibility(View.GONE);
                        messageView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 300L);
    }

    @Override
    public View createView() {
        return root;
    }

    public void setClosedListener(OverlayController.OnClosedListener listener) {
        this.closedListener = listener;
    }

    public void setReadyListener(TouchContainer.ReadyListener listener) {
        this.readyListener = listener;
    }


}
