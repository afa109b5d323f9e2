/*
 * Exercises the music and rhythm tabs of MainActivity and the MusicService behind them under
 * Robolectric. The @Before method registers four bundled asset tracks and one media-store track
 * with ShadowMediaPlayer and installs a fake media-store provider, so the track list is built from
 * known durations. PeakRecorder replaces the microphone's amplitude with a static value that the
 * rhythm test sets. Helpers click views or list rows and then idle the looper, and rhythm()
 * filters the light's writes down to rhythm commands, whose sixth byte carries the level. Later
 * tests drive MusicService and MusicUtil directly to check list order, play modes, audio focus,
 * player release and audio routing.
 */
package com.valnera.app.suncsmart.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.activity.MainActivity;
import com.valnera.music.MusicInfo;
import com.valnera.music.MusicService;
import com.valnera.music.MusicUtil;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionCallback;
import com.valnera.testutil.AppRig;
import com.valnera.testutil.FakeLight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicTabsTest.PeakRecorder.class)
public class MusicTabsTest {
    /**
     * Bundled asset file names, opened in this order by phoneMedia; each index matches the seconds
     * array there and the row order in the list.
     */
    private static final String[] ASSETS = {"Alan Walker、K-391、Tungevaag、Mangoo - Play.mp3",
            "Ava Max - Salt (Remix).mp3", "Delacey - Dream It Possible.mp3", "Taylor Swift - Sparks Fly.mp3"};
    /**
     * Path of the large media-store track; the same string is registered with ShadowMediaPlayer so
     * the service can prepare it.
     */
    private static final String BIG = "/sdcard/Music/big.mp3";

    @Implements(MediaRecorder.class)
    public static class PeakRecorder extends ShadowMediaRecorder {
        /**
         * Static, so it outlives a single test; phoneMedia resets it to 0 before each one.
         */
        static int peak;

        @Implementation
        protected int getMaxAmplitude() {
            return peak;
        }
    }

    /** The phone's media store: one track over 800 KiB, one under. */
    public static class MediaStoreFake extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_size", "title", "album", "artist", "_data", "duration"});
            rows.addRow(new Object[]{900 * 1024, "Big Song", "Album", "Big Band", BIG, 300000});
            rows.addRow(new Object[]{500 * 1024, "Small Clip", "Album", "Nobody", "/sdcard/Music/small.mp3", 9000});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void phoneMedia() throws Exception {
        // ShadowMediaPlayer keys asset media by file descriptor; this transform turns each
        // descriptor into "asset@" plus its start offset, so the keys registered below match what
        // the app passes in.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Durations in seconds for ASSETS, in order; 168 s shows as 02:48 in the first test.
        int[] seconds = {168, 238, 204, 262};
        for (int i = 0; i < ASSETS.length; i++) {
            AssetFileDescriptor afd = AppRig.app().getAssets().openFd(ASSETS[i]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(seconds[i] * 1000, 0));
            afd.close();
        }
        // 300000 ms is the 05:00 shown for Big Song.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BIG), new ShadowMediaPlayer.MediaInfo(300000, 0));
        // Registered under the "media" authority, so the app's media-store queries reach
        // MediaStoreFake.
        Robolectric.setupContentProvider(MediaStoreFake.class, "media");
        PeakRecorder.peak = 0;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int playLevel(Activity a) {
        return ((ImageView) a.findViewById(R.id.uiv_play_pause)).getDrawable().getLevel();
    }

    /**
     * Every UI action is followed by idling the looper, so posted work such as service callbacks
     * has run before the assertions.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AppRig.idle();
    }

    private static void tapRow(Activity a, int row) {
        ((ListView) a.findViewById(R.id.lv_music)).performItemClick(null, row, row);
        AppRig.idle();
    }

    private static boolean rowChecked(ListView lv, int row) {
        // Builds a fresh row view from the adapter, so this reads the adapter's checked state and
        // not a row on screen.
        return ((CheckedTextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.ctv_music_title)).isChecked();
    }

    private static List<byte[]> rhythm(FakeLight light) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] w : light.writes) {
            // Rhythm commands are the writes that begin with 0x07 0x01; other writes are skipped.
            if (w[0] == 0x07 && w[1] == 0x01) {
                out.add(w);
            }
        }
        return out;
    }

    private static int lastLevel(FakeLight light) {
        List<byte[]> r = rhythm(light);
        // Byte 5 of the newest rhythm command is its level; this throws if no rhythm command has
        // been sent yet.
        return r.get(r.size() - 1)[5];
    }

    @Test
    public void listShowsBundledThenLargeMediaTracksAndTappingARowPlaysIt() {
        MainActivity a = AppRig.startMain().get();
        click(a, R.id.ctv_music);
        ListView lv = a.findViewById(R.id.lv_music);
        String[] titles = {"Play", "Salt (Remix)", "Dream It Possible", "Sparks Fly", "Big Song"};
        assertEquals(titles.length, lv.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((MusicInfo) lv.getAdapter().getItem(i)).mTitle);
        }
        assertTrue(rowChecked(lv, 0));
        assertFalse(rowChecked(lv, 1));
        assertEquals("Play", text(a, R.id.tv_music_title));
        assertEquals("02:48", text(a, R.id.tv_duration));

        // Row 4 is the media-store track, after the four bundled ones; 3500 ms of playback shows
        // as 00:03.
        tapRow(a, 4);
        AppRig.idleFor(3500);
        assertEquals("Big Song", text(a, R.id.tv_music_title));
        assertEquals("Big Band", text(a, R.id.tv_music_artist));
        assertEquals("05:00", text(a, R.id.tv_duration));
        assertEquals("00:03", text(a, R.id.tv_current_position));
        assertEquals(1, playLevel(a));
        assertTrue(rowChecked(lv, 4));
    }

    @Test
    public void playPauseNextAndPreviousFollowTheServiceAndWrap() {
        MainActivity a = AppRig.startMain().get();
        // Row 3 is Sparks Fly. After 2500 ms, the pause holds the position at 00:02 through the
        // next 2000 ms, and 1000 ms after resuming it reads 00:03.
        tapRow(a, 3);
        AppRig.idleFor(2500);
        click(a, R.id.uiv_play_pause);
        assertEquals(0, playLevel(a));
        AppRig.idleFor(2000);
        assertEquals("00:02", text(a, R.id.tv_current_position));
        click(a, R.id.uiv_play_pause);
        AppRig.idleFor(1000);
        assertEquals(1, playLevel(a));
        assertEquals("00:03", text(a, R.id.tv_current_position));

        // From the last bundled track, next goes to Big Song and then wraps to Play; previous
        // walks back the same way.
        click(a, R.id.uiv_next_song);
        assertEquals("Big Song", text(a, R.id.tv_music_title));
        click(a, R.id.uiv_next_song);
        assertEquals("Play", text(a, R.id.tv_music_title));
        click(a, R.id.uiv_last_song);
        assertEquals("Big Song", text(a, R.id.tv_music_title));
        click(a, R.id.uiv_last_song);
        assertEquals("Sparks Fly", text(a, R.id.tv_music_title));
    }

    @Test
    public void headsetKeysReachTheMusicTab() {
        MainActivity a = AppRig.startMain().get();
        click(a, R.id.ctv_music);
        // The system's part: the session that MusicService opened gets each key as a phone hands it on.
        MediaSessionCompat session = ReflectionHelpers.getField(AppRig.music, "mMediaSessionCompat");
        // The compat session wraps a framework MediaSession whose callback holder keeps the real
        // MediaSession.Callback in a field also named mCallback.
        Object handler = ReflectionHelpers.getField(session.getMediaSession(), "mCallback");
        MediaSession.Callback callback = ReflectionHelpers.getField(handler, "mCallback");
        // NEXT moves from Play to Salt (Remix) and PLAY starts it; each key is sent as an
        // ACTION_UP event, and the looper is idled before the next one.
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY}) {
            callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
            AppRig.idle();
        }
        assertEquals("Salt (Remix)", text(a, R.id.tv_music_title));
        assertEquals(1, playLevel(a));
    }

    @Test
    public void visualizerFftBecomesRhythmCommandsToTheLight() {
        MainActivity a = AppRig.startMain().get();
        FakeLight light = new FakeLight("AA:BB:CC:00:00:61").connectThroughService();
        tapRow(a, 1);
        // Tapping a row must have enabled the service's Visualizer, or no capture would reach the
        // fragment.
        Visualizer visualizer = ReflectionHelpers.getField(AppRig.music, "mVisualizer");
        assertTrue(visualizer.getEnabled());
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // Index 1 gets 10, and the loop sets eight pairs from index 2 to 17 to (3, 4),
                // each of magnitude 5.
                fft[1] = 10;
                for (int j = 2; j < 18; j += 2) {
                    fft[j] = 3;
                    fft[j + 1] = 4;
                }
                return Visualizer.SUCCESS;
            }
        });
        shadowOf(visualizer).triggerDataCapture();
        AppRig.idle();
        // Only the first rhythm command from this single capture is checked, and it must be six
        // bytes long.
        byte[] w = rhythm(light).get(0);
        assertEquals(6, w.length);
        // 10 + 8 * 5 = 50 -> 50 * 100 / 450 + 35
        assertEquals(46, w[5]);
        // Bytes 2 to 4 are each 0x00 or 0xFF (read as 0 or -1), and the negative sum means at
        // least one of them is 0xFF.
        assertTrue(w[2] + w[3] + w[4] < 0);
        for (int i = 2; i <= 4; i++) {
            assertTrue(w[i] == 0 || w[i] == -1);
        }
    }

    @Test
    public void fftLevelIsTheScaledBandSumPlus35CappedAt100() {
        MainActivity a = AppRig.startMain().get();
        FakeLight light = new FakeLight("AA:BB:CC:00:00:62").connectThroughService();
        MusicFragment music = null;
        // The MusicFragment is found among the activity's fragments, so onFftDataCapture can be
        // called without a Visualizer.
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof MusicFragment) {
                music = (MusicFragment) f;
            }
        }
        byte[] fft = new byte[1024];
        music.onFftDataCapture(fft, 44100);
        // All-zero data gives only the floor of 35.
        assertEquals(35, lastLevel(light));
        // -90 counts as 90: 90 * 100 / 450 = 20, plus 35 gives 55.
        fft[1] = -90;
        music.onFftDataCapture(fft, 44100);
        assertEquals(90 * 100 / 450 + 35, lastLevel(light));
        // Sixteen bytes of 50 make eight bands of magnitude about 70, which together with 90 push
        // the scaled level past 100, so it is capped.
        for (int i = 2; i < 18; i++) {
            fft[i] = 50;
        }
        music.onFftDataCapture(fft, 44100);
        assertEquals(100, lastLevel(light));
        fft = new byte[1024];
        fft[1] = 100;
        // Two parts of -128 give a magnitude of about 181, and the fresh array leaves every other
        // band at zero.
        fft[2] = fft[3] = -128;
        music.onFftDataCapture(fft, 44100);
        // 100 + 181 = 281 -> 281 * 100 / 450 + 35
        assertEquals(97, lastLevel(light));
    }

    @Test
    public void withoutPermissionsPermissionActivityOpensAndTheStorageGrantLoadsTheList() {
        // With storage and audio denied, PermissionActivity is started and the list holds only the
        // four bundled tracks.
        MainActivity a = noPermissionStart();
        ListView lv = a.findViewById(R.id.lv_music);
        assertTrue(started().contains(PermissionActivity.class.getName()));
        assertEquals(4, lv.getAdapter().getCount());
        // Play does nothing while permissions are missing and asks again; started() drains the
        // queue each time, so this second check sees a new start.
        click(a, R.id.uiv_play_pause);
        assertEquals(0, playLevel(a));
        assertTrue(started().contains(PermissionActivity.class.getName()));

        // The broadcast, limited to this package, tells the app which permission was opened; the
        // list then gains the media-store track.
        shadowOf(AppRig.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        AppRig.app().sendBroadcast(new Intent(PermissionCallback.ACTION_PERMISSION_OPEN)
                .setPackage(AppRig.app().getPackageName())
                .putExtra(PermissionCallback.EXTRA_PERMISSION, Manifest.permission.READ_EXTERNAL_STORAGE));
        AppRig.idle();
        assertEquals(5, lv.getAdapter().getCount());
    }

    private static MainActivity noPermissionStart() {
        AppRig.preparePhone();
        shadowOf(AppRig.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The activity is built after the permissions are denied, so its setup runs without them.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRig.idle();
        return a;
    }

    private static Set<String> started() {
        Set<String> names = new HashSet<>();
        Intent i;
        // getNextStartedActivity removes each intent it returns, so calling started() empties the
        // record of started activities.
        while ((i = shadowOf(AppRig.app()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null) {
                names.add(i.getComponent().getClassName());
            }
        }
        return names;
    }

    @Test
    public void trackAndPositionAreSavedWhenTheServiceEndsAndRestoredWhenItStarts() {
        ActivityController<MainActivity> first = AppRig.startMain();
        // Row 2 is Dream It Possible; pausing after 5500 ms leaves the position at 5 s before the
        // activity and service are torn down.
        tapRow(first.get(), 2);
        AppRig.idleFor(5500);
        click(first.get(), R.id.uiv_play_pause);
        first.pause().stop().destroy();
        // The service is ended by hand, and its onDestroy is where the track and position have to
        // be saved.
        AppRig.music.onDestroy();

        MainActivity a = AppRig.startMain().get();
        assertEquals("Dream It Possible", text(a, R.id.tv_music_title));
        click(a, R.id.uiv_play_pause);
        AppRig.idleFor(1000);
        assertEquals("Dream It Possible", text(a, R.id.tv_music_title));
        // The restored 5 s plus 1000 ms of playback reads 00:06.
        assertEquals("00:06", text(a, R.id.tv_current_position));
    }

    @Test
    public void rhythmTabPausesMusicSendsTheMicLevelEvery100msAndLeavingStops() {
        MainActivity a = AppRig.startMain().get();
        FakeLight light = new FakeLight("AA:BB:CC:00:00:63").connectThroughService();
        // Music is started so the test can check that opening the rhythm tab pauses it.
        tapRow(a, 0);
        assertEquals(1, playLevel(a));

        click(a, R.id.ctv_rhythm);
        assertEquals(0, playLevel(a));
        AnimationDrawable flash = (AnimationDrawable) ((ImageView) a.findViewById(R.id.iv_mic_flash)).getDrawable();
        assertTrue(flash.isRunning());
        SeekBar sensitivity = a.findViewById(R.id.sb_sensitivity);
        sensitivity.setProgress(5);
        // The listener is called directly with fromUser true, so the app sees a user change to 5.
        shadowOf(sensitivity).getOnSeekBarChangeListener().onProgressChanged(sensitivity, 5, true);
        PeakRecorder.peak = 1000;
        int before = rhythm(light).size();
        AppRig.idleFor(1000);
        int sent = rhythm(light).size() - before;
        // At one command every 100 ms, a second gives about ten; 9 to 11 allows for where the
        // sends fall relative to the window.
        assertTrue("sent " + sent, sent >= 9 && sent <= 11);
        // 20 * log10(1000) = 60, plus the sensitivity 5
        assertEquals(65, lastLevel(light));
        // A peak of 1 is 0 dB, and the level sent is 0, not 0 plus the sensitivity.
        PeakRecorder.peak = 1;
        AppRig.idleFor(100);
        assertEquals(0, lastLevel(light));

        // Switching to the music tab must stop both the flash animation and the 100 ms sends.
        click(a, R.id.ctv_music);
        assertFalse(flash.isRunning());
        int stopped = rhythm(light).size();
        AppRig.idleFor(1000);
        assertEquals(stopped, rhythm(light).size());
    }

    @Test
    public void serviceNextAndPreviousWrapInOrderRepeatOneOrPickAtRandom() {
        // A service created on its own, with no activity bound; with its list, next from index 3
        // wraps to Play.
        MusicService s = Robolectric.buildService(MusicService.class).create().get();
        s.playMusicInfo(3, 0);
        s.playNext();
        assertEquals("Play", s.getCurrentMusicInfo().mTitle);
        s.playLast();
        assertEquals("Sparks Fly", s.getCurrentMusicInfo().mTitle);
        s.playLast();
        assertEquals("Dream It Possible", s.getCurrentMusicInfo().mTitle);
        // In the default mode, onCompletion with a null player acts like next.
        s.onCompletion(null);
        assertEquals("Sparks Fly", s.getCurrentMusicInfo().mTitle);
        // An index past the end of the list leaves the current track unchanged.
        s.playMusicInfo(7, 0);
        assertEquals("Sparks Fly", s.getCurrentMusicInfo().mTitle);

        // After the first mode change, next, previous and completion all keep Sparks Fly.
        s.changePlayMode();
        s.playNext();
        s.playLast();
        s.onCompletion(null);
        assertEquals("Sparks Fly", s.getCurrentMusicInfo().mTitle);

        // The second change picks at random, so 40 nexts must reach more than one title; a third
        // change returns to mode 0.
        s.changePlayMode();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            s.playNext();
            seen.add(s.getCurrentMusicInfo().mTitle);
        }
        assertTrue(seen.size() > 1);
        s.changePlayMode();
        assertEquals(0, s.getPlayMode());
    }

    @Test
    public void serviceReleasesEachLoadedPlayerResumesOnlyWhatFocusLossPausedAndPostsItsNotification() {
        MusicService s = Robolectric.buildService(MusicService.class).create().get();
        s.playMusicInfo(2, 0);
        // After the list is replaced by its first two entries, the current track reads Play.
        s.setPlayList(new ArrayList<>(s.getPlayList().subList(0, 2)));
        assertEquals("Play", s.getCurrentMusicInfo().mTitle);
        // The player loaded for the current track is kept so the test can check that it reaches
        // END once another track is played.
        MediaPlayer loaded = ReflectionHelpers.getField(s, "mMediaPlayer");
        s.playMusicInfo(1, 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(loaded).getState());
        NotificationManager nm = AppRig.app().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).size());
        // Notifications are cleared so the next count shows only what the focus loss posts.
        nm.cancelAll();

        // A transient loss pauses playback and posts the notification again; regaining focus
        // resumes.
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(s.getPlaying());
        assertEquals(1, shadowOf(nm).size());
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(s.getPlaying());
        // A pause made before the loss must survive the regain, because only playback paused by
        // the loss itself is resumed.
        s.pausePlayer();
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(s.getPlaying());
    }

    @Test
    public void a2dpRoutingKeepsOffTheScoCallLinkAndTheEarpieceTurnsItOff() {
        AudioManager am = AppRig.app().getSystemService(AudioManager.class);
        MusicUtil util = new MusicUtil(AppRig.app());
        // Routing to A2DP leaves the audio mode normal and does not start SCO.
        util.changeToA2dp();
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isBluetoothScoOn());
        // A headset's call link is up when the earpiece is chosen.
        am.setBluetoothScoOn(true);
        // changeToReceiver must turn the SCO link off.
        util.changeToReceiver();
        assertFalse(am.isBluetoothScoOn());
    }

    @Test
    public void destroyStopsTheProgressPollAndUnbindsAlsoBeforeTheConnection() {
        ActivityController<MainActivity> c = AppRig.startMain();
        tapRow(c.get(), 1);
        AppRig.idleFor(1500);
        TextView position = c.get().findViewById(R.id.tv_current_position);
        // After destroy, the position text must stay the same over the next 2000 ms, which shows
        // the progress poll has stopped.
        c.pause().stop().destroy();
        String at = position.getText().toString();
        AppRig.idleFor(2000);
        assertEquals(at, position.getText().toString());

        MainActivity a = AppRig.startMain().get();
        // A second fragment is added and destroyed at once with no looper idle in between, and
        // destroy() must still unbind, adding one connection to Robolectric's unbound list.
        MusicFragment early = new MusicFragment();
        a.getSupportFragmentManager().beginTransaction().add(early, null).commitNow();
        List<ServiceConnection> unbound = shadowOf(AppRig.app()).getUnboundServiceConnections();
        int before = unbound.size();
        early.destroy();
        assertEquals(before + 1, unbound.size());
    }
}
