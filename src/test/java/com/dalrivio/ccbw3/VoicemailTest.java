/*
 * Tests for the voicemail page, driven through its views against the standIn server. Most tests
 * begin with showVoicemail, which signs in, waits until the messages are loaded and their summary
 * is subscribed, and then opens the page; it also sets the box and page fields that the row
 * helpers read. Each test clicks rows, buttons and menu items, then checks two things: the rows as
 * rows() renders them, and the server's side through box.messages and standIn.requests. Before
 * each test, thePlayerPlaysWavFiles sets up Robolectric's media player so that message media with
 * a WAV header gets a duration. eventsLost cuts the event channel for tests where server changes
 * must reach the app only on request.
 */
package com.dalrivio.ccbw3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.core.widget.ImageViewCompat;

import com.dalrivio.ccbw3.BroadWorks.BroadWorks;
import com.dalrivio.ccbw3.BroadWorks.XSIEvents;
import com.dalrivio.ccbw3.BroadWorks.Services.VoiceMessagingGreetings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Voicemail;

/** The voicemail page: the list, refresh, live update, play, speaker, mark read or unread, delete, share. */
public class VoicemailTest extends AppTest {
    /**
     * The standIn's voicemail module for this test. showVoicemail sets it, and tests use it to
     * deposit, delete and list messages.
     */
    Voicemail box;
    /**
     * The page under test, set by showVoicemail. The row helpers read its recycler view, and tests
     * inspect its player, empty view and refresh layout.
     */
    FragmentVoicemail page;

    /** Signs in as alice, lets login load the messages and subscribe to their summary, and shows the page. */
    void showVoicemail() {
        signedIn();
        box = standIn.module(Voicemail.class);
        // Both conditions matter. Waiting for the subscription ensures later deposits arrive as
        // events, which aNewMessageAtTheServerAppearsByItself depends on.
        waitFor("the messages", () -> BroadWorks.getInstance(main).mVoiceMessagingMessages != null && standIn.subscribed(USER, "Voice Mail Message Summary"));
        page = showPage(R.string.main_tab_voicemail, FragmentVoicemail.class);
    }

    /** Each collapsed row as "name | number | time | marks", the number and marks only as far as they are shown. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (View row : rows(page.mRecyclerView)) {
            String marks = "";
            if (visible(row, R.id.voicemail_fragment_row_icon_when_collapsed)) marks += " unread";
            if (visible(row, R.id.voicemail_fragment_row_urgent_when_collapsed)) marks += " urgent";
            if (visible(row, R.id.voicemail_fragment_row_confidential_when_collapsed)) marks += " confidential";
            // Builds rows like "Bob Baker | +4570001002 | 30 min ago | unread". A hidden number
            // block leaves the middle empty, giving two spaces, as in "Private number |  | 5 min
            // ago | unread urgent". Each mark brings its own leading space, so a row with no marks
            // ends in " |".
            rows.add(text(row, R.id.voicemail_fragment_row_name_when_collapsed) + " | "
                    + (visible(row, R.id.voicemail_fragment_row_number_block_when_collapsed) ? text(row, R.id.voicemail_fragment_row_number_when_collapsed) : "")
                    + " | " + text(row, R.id.voicemail_fragment_row_timestamp_when_collapsed) + " |" + marks);
        }
        return rows;
    }

    static boolean visible(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    View row(int position) {
        // Fetches the view again on every call rather than keeping one. waitFor lambdas call it
        // repeatedly, so they see whatever view the list shows at that moment, even after an
        // update rebinds the rows.
        return rows(page.mRecyclerView).get(position);
    }

    /** Taps a row open and waits for its media to arrive. */
    View expand(int position) {
        // Opens the row through its collapsed click area. The play button turning enabled is used
        // as the sign that the media has arrived.
        row(position).findViewById(R.id.voicemail_fragment_row_clickable_view_when_collapsed).performClick();
        waitFor("the media", () -> row(position).findViewById(R.id.voicemail_fragment_row_play).isEnabled());
        return row(position);
    }

    /** Closes the app's event channel, so that changes at the stand-in reach the app only when it asks. */
    void eventsLost() {
        // After this, deposits and deletes at the standIn do not reach the page until it fetches
        // again. Tests use this so that only the refresh or the tap under test can show the
        // change.
        XSIEvents.getInstance(main).disconnect();
        waitFor("the channel to close", () -> !XSIEvents.getInstance(main).isConnected());
    }

    @Test
    public void theGreetingsKeepEachPersonalFilesDescriptionAndMediaType() {
        // The constructor parses the XML. Busy and no-answer each carry their own personal file,
        // so a mix-up between them shows as a wrong description or media type.
        VoiceMessagingGreetings greetings = new VoiceMessagingGreetings("<VoiceMessagingGreetings>"
                + "<busyAnnouncementSelection>Personal</busyAnnouncementSelection>"
                + "<busyPersonalAudioFile><description>Busy</description><mediaType>WAV</mediaType></busyPersonalAudioFile>"
                + "<busyPersonalVideoFile><description>Busy video</description><mediaType>MOV</mediaType></busyPersonalVideoFile>"
                + "<noAnswerAnnouncementSelection>Personal</noAnswerAnnouncementSelection>"
                + "<noAnswerPersonalAudioFile><description>Away</description><mediaType>WMA</mediaType></noAnswerPersonalAudioFile>"
                + "<noAnswerNumberOfRings>4</noAnswerNumberOfRings></VoiceMessagingGreetings>");
        assertEquals("Busy WAV", greetings.busyPersonalAudioFile.description + " " + greetings.busyPersonalAudioFile.mediaType);
        assertEquals("Busy video MOV", greetings.busyPersonalVideoFile.description + " " + greetings.busyPersonalVideoFile.mediaType);
        assertEquals("Away WMA", greetings.noAnswerPersonalAudioFile.description + " " + greetings.noAnswerPersonalAudioFile.mediaType);
        assertEquals("Personal", greetings.noAnswerAnnouncementSelection);
        assertEquals(4, greetings.noAnswerNumberOfRings);
    }

    @Test
    public void theListShowsSenderTimeDurationAndTheMarksAndTheCallButtonCallsTheSender() {
        showVoicemail();
        // Rows are expected newest first. The first sender has no number shown, and the last
        // sender is a bare number with no separate number line.
        assertEquals(Arrays.asList("Private number |  | 5 min ago | unread urgent", "Bob Baker | +4570001002 | 30 min ago | unread",
                "+4520009999 |  | 2 hours ago | confidential"), rows());
        assertEquals("00:03", text(expand(1), R.id.voicemail_fragment_row_duration));
        // Row 1 is Bob Baker; its call button should send a dial request for his number.
        row(1).findViewById(R.id.voicemail_fragment_row_call).performClick();
        // The "+" of the number appears percent-encoded as %2B in the logged request.
        waitFor("the call", () -> standIn.requests().contains(ContactsTest.DIAL + "%2B4570001002"));
    }

    @Test
    public void withVoicemailInactiveThePageSaysItIsOff() {
        // Set before sign-in so that login already sees voice messaging as inactive. The test then
        // waits for the mail server instead of the messages, which are never loaded.
        standIn.setSetting(USER, "Voice Messaging User", "active", "false");
        signedIn();
        waitFor("the mail server", () -> BroadWorks.getInstance(main).mVoiceMessagingMailServer != null);
        page = showPage(R.string.main_tab_voicemail, FragmentVoicemail.class);
        assertEquals("Voicemail is off", page.mEmptyView.getText().toString());
        assertEquals(View.VISIBLE, page.mEmptyView.getVisibility());
        // Proves the page says "off" without ever asking for the message list.
        assertFalse(standIn.requests().contains("GET /v2.0/user/alice@example.com/voicemessagingmessages"));
    }

    @Test
    public void refreshFromTheMenuAndByPullDownShowsTheStandInsCurrentMessages() {
        showVoicemail();
        // With the channel closed, the deposit below can only show through the refresh. A live
        // event could otherwise make the test pass without the refresh doing anything.
        eventsLost();
        untilQuiet();
        box.deposit(USER, "Erin Eck", "tel:+4520006006", 2000);
        clickMenuItem(R.id.topbar_action_refresh);
        waitFor("the refresh", () -> !page.mSwipeRefreshLayout.isRefreshing());
        assertEquals("Erin Eck | +4520006006 | Just now | unread", rows().get(0));
        untilQuiet();
        box.deposit(USER, "Finn Fox", "tel:+4520007007", 2000);
        pullToRefresh(page.mSwipeRefreshLayout);
        waitFor("the refresh", () -> !page.mSwipeRefreshLayout.isRefreshing());
        // Five rows: the three first messages, plus Erin and Finn.
        assertEquals(5, rows().size());
        assertTrue(rows().get(0).startsWith("Finn Fox | "));
    }

    @Test
    public void aNewMessageAtTheServerAppearsByItself() {
        showVoicemail();
        box.deposit(USER, "Erin Eck", "tel:+4520006006", 2000);
        // The channel is still open here, so the new row must come from an event with no refresh.
        waitFor("the new message", () -> rows().size() == 4);
        assertEquals("Erin Eck | +4520006006 | Just now | unread", rows().get(0));
    }

    /**
     * Robolectric's media player stands in for the device's: it plays a RIFF WAVE file for as long
     * as its header says, and refuses anything else.
     */
    @Before
    public void thePlayerPlaysWavFiles() {
        // Any media the app plays from a file descriptor is turned into a key, "wav <ms>" or "not
        // a wav". The provider then reads the key back out of the DataSource.
        DataSource.setFileDescriptorTransform((fd, offset) -> wavLength(fd));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String s = ReflectionHelpers.getField(source, "dataSource");
            // For example, "wav 3000" becomes a 3000 ms clip with no preparation delay. Any other
            // key gets null, which is the "refuses anything else" of the doc comment.
            return s.startsWith("wav ") ? new ShadowMediaPlayer.MediaInfo(Integer.parseInt(s.substring(4)), 0) : null;
        });
    }

    /** "wav <ms>" for a RIFF WAVE file, from its header. */
    static String wavLength(FileDescriptor fd) {
        // 44 bytes is the canonical RIFF WAVE header. If the file is shorter, the remaining bytes
        // stay zero.
        byte[] header = new byte[44];
        try {
            new FileInputStream(fd).read(header);
        } catch (IOException e) {
            // Turns a read failure into a failed test instead of a checked exception at the
            // caller.
            throw new AssertionError(e);
        }
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 0 to 3 must read "RIFF" and bytes 8 to 11 must read "WAVE". Anything else is
        // reported as not a wav.
        if (!new String(header, 0, 4).equals("RIFF") || !new String(header, 8, 4).equals("WAVE")) return "not a wav";
        // In the canonical header, offset 40 holds the data size in bytes and offset 28 the byte
        // rate. A 24000-byte data chunk at 8000 bytes per second gives 24000 * 1000 / 8000 = "wav
        // 3000".
        return "wav " + (b.getInt(40) * 1000L / b.getInt(28));
    }

    static int icon(View row, int id) {
        // Gives the resource id the button's drawable was built from, so tests can compare it with
        // R.drawable ids such as the play and pause icons.
        return shadowOf(((ImageButton) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playingPausingAndSeekingToTheEndMarksTheMessageRead() {
        showVoicemail();
        View row = expand(1);
        // Expanding row 1 is what fetches vm1001 with its media.
        assertTrue(standIn.requests().contains("GET /v2.0/user/alice@example.com/VoiceMessagingMessages/vm1001"));
        SeekBar seekBar = row.findViewById(R.id.voicemail_fragment_row_seekbar);
        // The seek bar range matches the 3000 ms clip the player reports.
        assertEquals(3000, seekBar.getMax());
        row.findViewById(R.id.voicemail_fragment_row_play).performClick();
        assertEquals(R.drawable.ic_pause_black_24dp, icon(row, R.id.voicemail_fragment_row_play));
        // Advances the main looper's clock by a second so that playback moves on and the page's
        // progress updates run.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() > 0);
        row.findViewById(R.id.voicemail_fragment_row_play).performClick();
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(row, R.id.voicemail_fragment_row_play));
        // Acts as a user drag to 2500 ms, since fromUser is true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2500, seekBar.getProgress());
        // Neither pausing nor seeking has marked vm1001 read; only vm1002 is read at the server.
        assertEquals(Arrays.asList("vm1001", "vm1002 read", "vm1003"), box.messages(USER));
        row.findViewById(R.id.voicemail_fragment_row_play).performClick();
        // Playing on from 2500 ms for 600 ms passes the 3000 ms end. The finished playback then
        // marks the message read.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor("the message read", () -> box.messages(USER).contains("vm1001 read")
                && !visible(row(1), R.id.voicemail_fragment_row_icon_when_expanded));
        assertTrue(standIn.requests().contains("PUT /v2.0/user/alice@example.com/VoiceMessagingMessages/vm1001/MarkAsRead"));
    }

    @Test
    public void theSpeakerButtonSwitchesSpeakerAndEarpieceAndIsKept() {
        showVoicemail();
        View row = expand(1);
        ImageButton speaker = row.findViewById(R.id.voicemail_fragment_row_speaker);
        // The earpiece is the default: a gray tint and the voice-call stream.
        assertEquals(main.getColor(android.R.color.darker_gray), ImageViewCompat.getImageTintList(speaker).getDefaultColor());
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(page.mPlayer).getTheAudioStreamType());
        speaker.performClick();
        assertEquals(main.getColor(R.color.colorAccent), ImageViewCompat.getImageTintList(speaker).getDefaultColor());
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(page.mPlayer).getTheAudioStreamType());
        // Speaker mode is also stored in the app's shared preferences, which is how it carries
        // over to the next row.
        assertTrue(main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE).getBoolean(Preferences.kSpeakerMode, false));
        // Collapses row 1 and opens row 0, to check that the speaker choice holds for another
        // message.
        row.findViewById(R.id.voicemail_fragment_row_clickable_view_when_expanded).performClick();
        row = expand(0);
        assertEquals(main.getColor(R.color.colorAccent),
                ImageViewCompat.getImageTintList((ImageButton) row.findViewById(R.id.voicemail_fragment_row_speaker)).getDefaultColor());
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(page.mPlayer).getTheAudioStreamType());
        row.findViewById(R.id.voicemail_fragment_row_speaker).performClick();
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(page.mPlayer).getTheAudioStreamType());
        // Switching back to the earpiece clears the stored preference as well.
        assertFalse(Preferences.getInstance().getSpeakerMode());
    }

    @Test
    public void markReadUnreadCopyAndDeleteChangeTheStandInAndTheListFollows() {
        showVoicemail();
        expand(1).findViewById(R.id.voicemail_fragment_row_more_button).performClick();
        choosePopupItem("Mark as read");
        // Read must show both at the server and on the page, where the expanded unread icon is
        // hidden.
        waitFor("read", () -> box.messages(USER).contains("vm1001 read") && !visible(row(1), R.id.voicemail_fragment_row_icon_when_expanded));
        row(1).findViewById(R.id.voicemail_fragment_row_more_button).performClick();
        choosePopupItem("Mark as unread");
        waitFor("unread", () -> box.messages(USER).contains("vm1001") && visible(row(1), R.id.voicemail_fragment_row_icon_when_expanded));
        row(1).findViewById(R.id.voicemail_fragment_row_more_button).performClick();
        choosePopupItem("Copy number");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+4570001002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        row(1).findViewById(R.id.voicemail_fragment_row_more_button).performClick();
        choosePopupItem("Delete");
        // Deleting vm1001 leaves two rows and two messages at the server.
        waitFor("the message gone", () -> rows().size() == 2);
        assertEquals(Arrays.asList("vm1002 read", "vm1003"), box.messages(USER));
        // Deletes the top row twice, counting down to an empty box, and checks the list against
        // the server after each delete.
        for (int left = 1; left >= 0; left--) {
            expand(0).findViewById(R.id.voicemail_fragment_row_delete).performClick();
            // The lambda below needs a value that does not change, and left changes on every pass.
            int size = left;
            waitFor("the message gone", () -> box.messages(USER).size() == size && rows().size() == size);
        }
        // Once the last message is gone, the empty view takes the list's place.
        assertEquals(View.VISIBLE, page.mEmptyView.getVisibility());
        assertEquals("No voicemails", page.mEmptyView.getText().toString());
    }

    @Test
    public void shareOffersTheMessageFileThroughTheProvider() throws IOException {
        showVoicemail();
        // On a device java.io.tmpdir, where the app writes the shared copy, is the app's cache
        // directory; under Robolectric it is not, so the app's cache directory is put there.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        ReflectionHelpers.setField(main.getBaseContext(), "mCacheDir", tmp);
        // Set on both the activity's and the application's base context, so whichever one the app
        // asks for its cache directory returns tmp.
        ReflectionHelpers.setField(main.getApplication().getBaseContext(), "mCacheDir", tmp);
        // The media is held back, as on a slow network: a tap on share before it is in finds nothing to share yet.
        CCBWRequestQueue.getInstance(main).getRequestQueue().stop();
        row(1).findViewById(R.id.voicemail_fragment_row_clickable_view_when_collapsed).performClick();
        row(1).findViewById(R.id.voicemail_fragment_row_share).performClick();
        // With the media still held back, share starts no activity.
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        // Restarting the queue lets the held media arrive; the play button turning enabled shows
        // it is in.
        CCBWRequestQueue.getInstance(main).getRequestQueue().start();
        waitFor("the media", () -> row(1).findViewById(R.id.voicemail_fragment_row_play).isEnabled());
        row(1).findViewById(R.id.voicemail_fragment_row_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // Without the read-grant flag, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("dk.example.broadworksassistant.voicemessagefileprovider", uri.getAuthority());
        // (left open: closing it needs java.io opened to Robolectric's file descriptor interceptor)
        InputStream in = main.getContentResolver().openInputStream(uri);
        // The bytes served through the provider must equal the media the standIn holds for vm1001.
        assertArrayEquals(box.media(USER, "vm1001"), in.readAllBytes());
    }

    @Test
    public void aMessageGoneAtTheServerShowsTheServersErrorOnPlay() {
        showVoicemail();
        eventsLost();
        untilQuiet();
        // The message is gone at the server, but with events lost the page still lists it.
        box.delete(USER, "vm1001");
        row(1).findViewById(R.id.voicemail_fragment_row_clickable_view_when_collapsed).performClick();
        // Opening the row asks for the message and shows the server's error in a snackbar.
        waitFor("the error", () -> "Voice message not found: vm1001".equals(snackbar(main)));
        row(1).findViewById(R.id.voicemail_fragment_row_play).performClick();
        assertEquals("Voice message not found: vm1001", snackbar(main));
        // Play only repeats the error; no player is created.
        assertEquals(null, page.mPlayer);
        row(1).findViewById(R.id.voicemail_fragment_row_share).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void aMessageThePlayerCannotPrepareShowsWhyOnPlay() {
        // Registered before sign-in, so any prepare of the 3000 ms clip fails with "unsupported".
        // The page should show that reason.
        ShadowMediaPlayer.addException(DataSource.toDataSource("wav 3000"), new IOException("unsupported"));
        showVoicemail();
        expand(1).findViewById(R.id.voicemail_fragment_row_play).performClick();
        waitFor("the reason", () -> "Voicemail playback error: unsupported".equals(snackbar(main)));
        assertEquals(null, page.mPlayer);
    }

    @Test
    public void leavingThePageReleasesThePlayer() {
        showVoicemail();
        expand(1).findViewById(R.id.voicemail_fragment_row_play).performClick();
        MediaPlayer player = page.mPlayer;
        assertTrue(player.isPlaying());
        showPage(R.string.main_tab_contacts, ContactsFragment.class);
        // The player reaching END means the page released it when another page was shown.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
