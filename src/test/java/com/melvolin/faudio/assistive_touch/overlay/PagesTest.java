/*
 * Drives the panel's pages (grid, audio, savers, favorites and folder) through clicks, list
 * scrolls and calls sent from the Dart side. It then checks view visibility, list row types,
 * toasts and the arguments of the calls recorded on each channel. The private helpers bundle
 * repeated steps: record, recordedUri, types and row. lastPlay returns the newest player start so
 * its effects and uri can be checked. Expected names, row counts and folder pages must match what
 * DartSide.current holds, and some tests edit its folders map directly to produce empty, missing
 * or failing folders.
 */
package com.melvolin.faudio.assistive_touch.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvolin.faudio.assistive_touch.AppStrings;
import com.melvolin.faudio.assistive_touch.HostTestBase;
import com.melvolin.faudio.assistive_touch.Ids;
import com.melvolin.faudio.assistive_touch.example.DartSide;
import com.melvolin.faudio.assistive_touch.overlay.list.ItemAdapter;
import com.melvolin.faudio.assistive_touch.overlay.list.ListItem;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PagesTest extends HostTestBase {

    /** Records on the grid page and stops, which opens the audio page; returns the file's uri. */
    private String record() {
        click(Ids.i);
        click(Ids.n);
        return recordedUri();
    }

    /** The uri of a file the Dart side recorded into the cache dir; callers that read it record once. */
    private String recordedUri() {
        // Only files whose names start with "recording" count, and the last array entry is taken.
        // The order from listFiles is not specified, so this pick is only certain with a single
        // recording. With no matching file the index becomes -1 and the call throws.
        File[] files = host.app.getCacheDir().listFiles((dir, name) -> name.startsWith("recording"));
        return Uri.fromFile(files[files.length - 1]).toString();
    }

    /** The view type of each row of the list shown. */
    private List<Integer> types(int id) {
        RecyclerView list = panel().findViewById(id);
        List<Integer> types = new ArrayList<>();
        // Counts through the adapter rather than the laid-out children, so rows scrolled off
        // screen are included.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
        }
        return types;
    }

    /** Scrolls the row into view; returns its text, or clicks it when click is true. */
    private String row(int id, int position, boolean click) {
        RecyclerView list = panel().findViewById(id);
        list.scrollToPosition(position);
        // The settle between scroll and lookup matters because findViewHolderForAdapterPosition
        // gives null for a row not yet laid out. The row is then cast to TextView, so spacer rows
        // cannot be read this way.
        host.settle();
        TextView row = (TextView) list.findViewHolderForAdapterPosition(position).itemView;
        if (click) {
            click(row);
        }
        return row.getText().toString();
    }

    private MethodCall lastPlay() {
        // Throws when no start was ever sent, since index -1 is out of range.
        List<MethodCall> starts = dartCalls("player", "start");
        return starts.get(starts.size() - 1);
    }

    @Test
    public void recordingThenStoppingOpensTheAudioPageWithTheRecordedUri() {
        openPanel();
        click(Ids.i);
        // Reads the first recorder start and needs its timeLimit to arrive as an Integer of 30000.
        assertEquals(30000, (int) dartCalls("recorder", "start").get(0).argument("timeLimit"));
        assertFalse(shown(Ids.i));
        assertTrue(shown(Ids.n));
        click(Ids.n);
        // Stopping must send exactly one stop and open a page showing Robot and Rain. Those are
        // the same names the play call later carries as its role and background effects.
        assertEquals(1, dartCalls("recorder", "stop").size());
        assertEquals("Robot", text(Ids.t));
        assertEquals("Rain", text(Ids.p));
        click(Ids.h);
        // The played uri must be the cache file found on disk, which ties playback to the file
        // just recorded.
        assertEquals(recordedUri(), lastPlay().argument("uri"));
    }

    @Test
    public void aRecorderErrorShowsAToastAndResetsTheButtons() {
        openPanel();
        click(Ids.i);
        // The Dart side reports an error with message "busy". The toast must show the app's own
        // string resource rather than that message, and the buttons must return to their idle
        // state.
        fromDart("recorder", "onError", Map.of("message", "busy"));
        assertEquals(host.app.getString(AppStrings.b), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(Ids.i));
        assertFalse(shown(Ids.n));
    }

    @Test
    public void aPageDetachedWhileRecordingReleasesTheRecorderAndRecordsAgainOnceReattached() {
        TouchContainer container = openPanel();
        click(Ids.i);
        View page = container.getChildAt(0);
        // Removing the page mid-recording must send one dispose. Re-adding it must bring back the
        // idle buttons, so the next click is the second start overall.
        container.removeView(page);
        assertEquals(1, dartCalls("recorder", "dispose").size());
        container.addView(page);
        assertTrue(shown(Ids.i));
        assertFalse(shown(Ids.n));
        click(Ids.i);
        assertEquals(2, dartCalls("recorder", "start").size());
    }

    @Test
    public void settingsOpensTheSaversPageAndHomeTheFavoritesPage() {
        openPanel();
        click(Ids.g);
        assertTrue(shown(Ids.e));
        // Each page fetches its list when it opens: one fetchAllSaver here, then one
        // fetchAllFavorite after the next two clicks.
        assertEquals(1, dartCalls("saver", "fetchAllSaver").size());
        click(Ids.a);
        click(Ids.d);
        assertTrue(shown(Ids.recyclerView));
        assertEquals(1, dartCalls("favorite", "fetchAllFavorite").size());
    }

    @Test
    public void theAudioPagePlaysWithTheSelectedEffectsAndTheCountdownUntilComplete() {
        openPanel();
        record();
        click(Ids.h);
        MethodCall play = lastPlay();
        // The play call carries each effect as a map holding only its name, along with playDelay
        // 3000.
        assertEquals(Map.of("name", "Robot"), play.argument("roleEffect"));
        assertEquals(Map.of("name", "Rain"), play.argument("backgroundEffect"));
        assertEquals(3000, (int) play.argument("playDelay"));
        assertFalse(shown(Ids.h));
        assertTrue(shown(Ids.m));
        TextView countdown = window(1).findViewById(Ids.countdown_text);
        // The 3000 ms delay shows as a countdown from "3" in a second window. It drops by one per
        // 1000 ms to "0", and at "0" the view clicked to play is shown again.
        assertEquals("3", countdown.getText().toString());
        for (String seconds : new String[]{"2", "1", "0"}) {
            advance(1000);
            assertEquals(seconds, countdown.getText().toString());
        }
        assertTrue(shown(Ids.h));
        // 300 ms after reaching zero the countdown window is gone, leaving a single window.
        advance(300);
        assertEquals(1, host.windows().size());
    }

    @Test
    public void stopEndsPlaybackAndHidesTheCountdown() {
        openPanel();
        record();
        click(Ids.h);
        click(Ids.m);
        assertEquals(1, dartCalls("player", "stop").size());
        // Stopping mid-countdown must remove the countdown window at once, with no clock advance.
        assertEquals(1, host.windows().size());
        assertTrue(shown(Ids.h));
    }

    @Test
    public void nextCyclesEachEffectAndReplaysWithIt() {
        openPanel();
        record();
        click(Ids.r);
        // Starting from Robot, the first click gives Echo and the second gives Robot again, so the
        // names wrap. Each click also sends a fresh player start.
        assertEquals("Echo", text(Ids.t));
        assertEquals(Map.of("name", "Echo"), lastPlay().argument("roleEffect"));
        click(Ids.r);
        assertEquals("Robot", text(Ids.t));
        click(Ids.q);
        assertEquals("Cafe", text(Ids.p));
        // Changing the background to Cafe keeps the role at Robot. The three clicks make exactly
        // three start calls.
        assertEquals(Map.of("name", "Cafe"), lastPlay().argument("backgroundEffect"));
        assertEquals(Map.of("name", "Robot"), lastPlay().argument("roleEffect"));
        assertEquals(3, dartCalls("player", "start").size());
    }

    @Test
    public void aPlaybackErrorShowsAToast() {
        openPanel();
        String uri = record();
        // Deleting the recorded file first makes playback fail, which must end in the error toast
        // with the play view back.
        assertTrue(new File(Uri.parse(uri).getPath()).delete());
        click(Ids.h);
        assertEquals(host.app.getString(AppStrings.a), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(Ids.h));
    }

    @Test
    public void theAudioPageClosesToTheGridAndCollapsesToTheButton() {
        openPanel();
        record();
        click(Ids.a);
        assertTrue(shown(Ids.i));
        record();
        click(Ids.c);
        // The second record() gets back to the audio page so this click can be checked from there.
        assertFalse(window(0) instanceof TouchContainer);
    }

    @Test
    public void theSaversPageListsTheRecordingsAndPlaysATappedOne() {
        openPanel();
        String uri = record();
        click(Ids.a);
        click(Ids.g);
        // One recording gives a single row of the network view type, and the empty view stays
        // hidden.
        assertEquals(List.of(ListItem.ITEM_VIEW_TYPE_NETWORK), types(Ids.e));
        assertFalse(shown(Ids.j));
        row(Ids.e, 0, true);
        assertEquals(uri, lastPlay().argument("uri"));
        // Tapping row 0 plays the recorded uri and opens a second window next to the panel.
        assertEquals(2, host.windows().size());
        click(Ids.a);
        assertTrue(shown(Ids.i));
    }

    @Test
    public void theSaversPageShowsTheEmptyViewWithoutRecordings() {
        openPanel();
        click(Ids.g);
        assertTrue(shown(Ids.j));
    }

    @Test
    public void theFavoritesPageListsEntriesPlaysLinksOpensFoldersAndGoesBack() {
        openPanel();
        click(Ids.d);
        // Four rows: two of type 2, then two of type 1. Row 0 plays its link, while row 2 opens
        // the folder titled "All tracks" and fetches folderId "big".
        assertEquals(List.of(2, 2, 1, 1), types(Ids.recyclerView));
        assertEquals("Morning", row(Ids.recyclerView, 0, true));
        assertEquals("https://media.example/morning.mp3", lastPlay().argument("uri"));
        row(Ids.recyclerView, 2, true);
        assertEquals("All tracks", text(Ids.titleText));
        assertEquals("big", dartCalls("favorite", "fetchFolder").get(0).argument("folderId"));
        click(Ids.backButton);
        // Going back from the folder fetches the favorites again, so the second back click is the
        // one that returns to the view holding Ids.i.
        assertEquals(2, dartCalls("favorite", "fetchAllFavorite").size());
        click(Ids.backButton);
        assertTrue(shown(Ids.i));
    }

    @Test
    public void theFavoritesPageShowsTheEmptyViewWhenThereAreNone() {
        openPanel();
        // Clearing the fixture's "all" list before opening leaves nothing to show, so the empty
        // view appears.
        DartSide.current.folders.get("all").clear();
        click(Ids.d);
        assertTrue(shown(Ids.emptyView));
    }

    /** Opens the favorites page and the folder row at the given position. */
    private void openFolder(int position) {
        openPanel();
        click(Ids.d);
        row(Ids.recyclerView, position, true);
    }

    @Test
    public void theFolderPageLoadsTheNextPageWhenTheFooterShowsUntilAllAreShown() {
        openFolder(2);
        RecyclerView list = panel().findViewById(Ids.recyclerView);
        // The first fetch gives 21 rows: 20 from the page of limit 20 plus one more at position
        // 20.
        assertEquals(21, types(Ids.recyclerView).size());
        for (int i = 0; i < 3; i++) {
            // Each big scroll followed by a settle brings the end into view, which asks for the
            // next page. Three rounds are enough to reach the last page.
            list.scrollBy(0, 100000);
            host.settle();
        }
        // Track 45 at position 44 with a spacer at 45 means the pages held 20 + 20 + 5 rows. No
        // header-type row is left once everything is in.
        assertTrue(list.findViewHolderForAdapterPosition(45) instanceof ItemAdapter.SpacerViewHolder);
        assertEquals("Track 45", ((TextView) list.findViewHolderForAdapterPosition(44).itemView).getText().toString());
        assertFalse(types(Ids.recyclerView).contains(ListItem.ITEM_VIEW_TYPE_HEADER));
        List<MethodCall> fetches = dartCalls("favorite", "fetchFolder");
        assertEquals(3, fetches.size());
        // Three fetches in all, the last with pi 3 and limit 20, so paging counts from 1.
        assertEquals(3, (int) fetches.get(2).argument("pi"));
        assertEquals(20, (int) fetches.get(2).argument("limit"));
    }

    @Test
    public void aFirstPageErrorShowsRetryForTheSamePageAndALaterOneAToast() {
        openPanel();
        // Appends a fifth favorites entry pointing at folder "gone". The fixture has no data for
        // that id yet, so row 4 opens a folder whose first page fails.
        DartSide.current.folders.get("all").add(Map.of("name", "Gone", "action", "gone"));
        click(Ids.d);
        row(Ids.recyclerView, 4, true);
        assertTrue(shown(Ids.errorView));
        // Giving "gone" the "big" data lets the retry succeed. The retry must ask for pi 1 again,
        // not the next page.
        DartSide.current.folders.put("gone", DartSide.current.folders.get("big"));
        click(Ids.errorButton);
        assertFalse(shown(Ids.errorView));
        List<MethodCall> fetches = dartCalls("favorite", "fetchFolder");
        assertEquals(1, (int) fetches.get(1).argument("pi"));
        assertEquals(21, types(Ids.recyclerView).size());
        DartSide.current.folders.remove("gone");
        // Showing row 20 asks for page 2, which now fails because "gone" was removed. A later-page
        // failure must only toast, leaving 21 rows and no error view.
        row(Ids.recyclerView, 20, false);
        assertEquals(host.app.getString(AppStrings.loadMoreFailed), ShadowToast.getTextOfLatestToast());
        assertEquals(21, types(Ids.recyclerView).size());
        assertFalse(shown(Ids.errorView));
    }

    @Test
    public void anEmptyFirstPageShowsTheEmptyView() {
        // Row 3 opens a folder whose first page is empty. The empty view must show, and no toast
        // is made at all.
        openFolder(3);
        assertTrue(shown(Ids.emptyView));
        assertNull(ShadowToast.getLatestToast());
    }
}
