/*
 * Drives the overlay's floating button, its panel and the loading page using synthetic touches,
 * clicks and clock advances from the HostTestBase helpers. Each test then checks which windows are
 * attached, their alpha and layout params, and which calls reached the Dart side. The touch helper
 * hands one MotionEvent straight to a view and settles the host before returning, so each
 * assertion sees the state after that event. window(0) is read again after most steps because a
 * tap or a collapse changes which view sits in the first window.
 */
package com.melvolin.faudio.assistive_touch.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.melvolin.faudio.assistive_touch.AssistiveTouchBackground;
import com.melvolin.faudio.assistive_touch.HostTestBase;
import com.melvolin.faudio.assistive_touch.Ids;
import com.melvolin.faudio.assistive_touch.ResourceIdPair;
import com.melvolin.faudio.assistive_touch.example.DartSide;

import org.junit.Test;

public class OverlayTest extends HostTestBase {

    /**
     * Down time and event time are both "now", and the trailing 0 is the meta state. The event is
     * recycled after dispatch because MotionEvent.obtain draws from a shared pool. host.settle()
     * runs last, so the caller's asserts come after it.
     */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        host.settle();
    }

    @Test
    public void theButtonFadesThreeSecondsAfterShowingAndAfterATouchEnds() {
        show(30000, 3000);
        View button = window(0);
        assertEquals(1f, button.getAlpha(), 0f);
        // The fade lands exactly at the 3000 ms mark after showing, taking alpha from 1 to 0.25.
        advance(3000);
        assertEquals(0.25f, button.getAlpha(), 0f);
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(1f, button.getAlpha(), 0f);
        // Holding the touch for 5000 ms, longer than the 3000 ms delay, must not fade the button,
        // so the count does not run while a touch is down.
        advance(5000);
        assertEquals(1f, button.getAlpha(), 0f);
        touch(button, MotionEvent.ACTION_CANCEL, 5, 5);
        // The count restarts when the touch ends. At 2999 ms the button is still opaque, and the
        // next millisecond fades it.
        advance(2999);
        assertEquals(1f, button.getAlpha(), 0f);
        advance(1);
        assertEquals(0.25f, button.getAlpha(), 0f);
    }

    @Test
    public void aTapOnTheButtonOpensThePanel() {
        start();
        show(30000, 3000);
        View button = window(0);
        // A down and an up at the same point, with no move between, must count as a tap.
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(window(0) instanceof TouchContainer);
        // The panel replaces the button rather than sitting beside it, so the old button view has
        // left its window.
        assertFalse(button.isAttachedToWindow());
    }

    @Test
    public void aDragPastTheTouchSlopMovesTheButtonAndFiresNoClick() {
        show(30000, 3000);
        View button = window(0);
        int[] location = new int[2];
        button.getLocationOnScreen(location);
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        // A 1 px move from (5,5) stays inside the touch slop, so the params keep their starting
        // BOTTOM|RIGHT gravity.
        touch(button, MotionEvent.ACTION_MOVE, 6, 6);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params.gravity);
        // Once the move passes the slop, gravity turns to TOP|LEFT so x becomes an absolute screen
        // position. Moving from 5 to 205 must put x at the button's screen x plus 200.
        touch(button, MotionEvent.ACTION_MOVE, 205, 305);
        assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
        assertEquals(location[0] + 200, params.x);
        touch(button, MotionEvent.ACTION_UP, 205, 305);
        // Staying attached after the up shows the drag fired no click, since a click would have
        // swapped the button for the panel.
        assertTrue(button.isAttachedToWindow());
    }

    @Test
    public void thePanelHasTheFixedSizeAndBackgroundMovesWhenDraggedAndCollapsesOrCloses() {
        TouchContainer panel = openPanel();
        View page = panel.getChildAt(0);
        // The page's size must come from the pageWidth and pageHeight dimension resources, not
        // from its content.
        assertEquals(host.app.getResources().getDimensionPixelSize(ResourceIdPair.pageWidth), page.getLayoutParams().width);
        assertEquals(host.app.getResources().getDimensionPixelSize(ResourceIdPair.pageHeight), page.getLayoutParams().height);
        assertNotNull(panel.getBackground());
        touch(panel, MotionEvent.ACTION_DOWN, 5, 5);
        // Dragging the panel 100 px also switches its gravity to TOP|LEFT, as a button drag does.
        touch(panel, MotionEvent.ACTION_MOVE, 105, 105);
        assertEquals(Gravity.TOP | Gravity.LEFT, ((WindowManager.LayoutParams) panel.getLayoutParams()).gravity);
        touch(panel, MotionEvent.ACTION_UP, 105, 105);

        click(Ids.c);
        // After this click window 0 must no longer be the panel. Clicking that window opens the
        // panel again for the next step.
        assertFalse(window(0) instanceof TouchContainer);
        click(window(0));
        click(Ids.b);
        // The final click must send close on the console channel exactly once and leave no windows
        // and no service.
        assertEquals(1, dartCalls("console", "close").size());
        assertTrue(host.windows().isEmpty());
        assertNull(host.service());
    }

    @Test
    public void theLoadingPagePollsThreeTimesThenShowsTheMessageWhoseCancelCloses() {
        show(30000, 3000);
        click(window(0));
        assertTrue(shown(Ids.progressView));
        // No dispatcher is saved in this test, so the error view must still be absent at 600 ms
        // but present by 900 ms, replacing the progress view.
        advance(600);
        assertFalse(shown(Ids.errorView));
        advance(300);
        assertTrue(shown(Ids.errorView));
        assertFalse(shown(Ids.progressView));
        assertNull(DartSide.current);
        click(Ids.errorButton);
        assertTrue(host.windows().isEmpty());
        assertNull(host.service());
    }

    @Test
    public void theLoadingPageAutoStartsFromTheSavedDispatcherAndOpensTheGridOnceRunning() {
        // Saving the DartSide dispatcher handle before showing is what lets the loading page move
        // on by itself. Within 300 ms it must show Ids.i, with exactly one createConsole on the
        // background channel.
        AssistiveTouchBackground.getInstance(host.app).saveCallbackDispatcher(DartSide.DISPATCHER_HANDLE);
        show(30000, 3000);
        click(window(0));
        assertTrue(shown(Ids.progressView));
        advance(300);
        assertTrue(shown(Ids.i));
        assertEquals(1, dartCalls("background", "createConsole").size());
    }
}
