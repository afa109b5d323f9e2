/*
 * Runs local music playback as a bound service: callers get the instance through MusicBinder, hand
 * it a playlist, and then drive play, pause, resume, next and previous. Each track load releases
 * the old MediaPlayer and Visualizer and builds fresh ones, and pausing releases them too, so
 * resuming reloads the current index at the saved millisecond offset. Audio focus changes,
 * noisy-audio broadcasts and media-session button events feed into the same pause and resume
 * paths, while MusicCallback receives state, track and FFT updates. The current index and offset
 * are read from shared preferences in onCreate and written back in onDestroy.
 */
package com.valnera.music;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.valnera.permission.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {
    public static final String CURRENT_MUSIC = "CURRENT_MUSIC";
    public static final String CURRENT_POSITION = "CURRENT_POSITION";
    private MusicBinder mBinder = new MusicBinder();

    /**
     * Starts as a no-op so playback code can call it before any callback is set; setMusicCallback
     * replaces it.
     */
    private MusicCallback mMusicCallback = new MusicCallback() {
        @Override
        public void onPlayStateChanged(boolean isPlaying) {
        }

        @Override
        public void onFftDataCapture(byte[] bytes, int samplingRate) {

        }

        @Override
        public void onCurrentMusicChanged(int position, MusicInfo musicInfo, int duration, int currentPosition) {

        }
    };

    private MediaPlayer mMediaPlayer;
    private Visualizer mVisualizer;
    private AudioManager mAudioManager;
    /**
     * mCurrentMusic indexes mPlayList; mCurrentPosition is a millisecond offset, captured on pause
     * and by getCurrentPosition, and used when the track reloads.
     */
    private int mCurrentMusic = 0;
    private int mCurrentPosition = 0;
    private int mPlayMode = MusicUtil.MODE_LOOP;
    /**
     * True only while a transient focus loss has paused playback, so AUDIOFOCUS_GAIN resumes
     * just that and not a pause the user made.
     */
    private boolean mPausedByFocusLoss = false;
    private SharedPreferences mSharedPreferences;
    private BroadcastReceiver mNoisyReceiver;
    private MediaSessionCompat mMediaSessionCompat;
    /**
     * A no-op until setMediaButtonListener is called; media-session key events are dispatched
     * here.
     */
    private MediaButtonListener mMediaButtonListener = new MediaButtonListener() {
        @Override
        public void onMediaPlay() {

        }

        @Override
        public void onMediaPause() {

        }

        @Override
        public void onMediaNext() {

        }

        @Override
        public void onMediaPrevious() {

        }
    };

    /**
     * Null until onCreate runs initResPlayList; setPlayList and addPlayList replace it.
     */
    private List<MusicInfo> mPlayList;


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mPausedByFocusLoss) {
                    mPausedByFocusLoss = false;
                    resumePlayer();
                }
                // Volume is reset to full on any gain, undoing the 0.3 duck applied for a can-duck
                // loss.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss pauses and abandons focus; playback restarts only through
                // playMusicInfo, which requests focus anew.
                pausePlayer();
                mAudioManager.abandonAudioFocus(this);
                break;
            // Transient loss keeps the focus request, so a later AUDIOFOCUS_GAIN resumes playback
            // if this loss paused it.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // The flag is read before pausing, because pausePlayer releases the player and
                // getPlaying would then report false.
                mPausedByFocusLoss = getPlaying();
                pausePlayer();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reaching the end advances according to the play mode, which in single mode replays the
        // same track.
        playNext();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The Visualizer is built only when RECORD_AUDIO is granted; without it mVisualizer stays
        // null and no FFT data reaches the callback.
        if (PermissionHelper.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {

            mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
            // 设置采样尺寸为支持的最大值
            mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);

            //设置音频数据更新的速率
            mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    mMusicCallback.onFftDataCapture(bytes, samplingRate);
                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);

            // Capture is switched on only if playback is already running; otherwise it stays
            // disabled.
            if (mMediaPlayer.isPlaying()) {
                mVisualizer.setEnabled(true);
            }
        }
    }

    public void setMusicCallback(MusicCallback musicCallback) {
        this.mMusicCallback = musicCallback;
    }

    /**
     * Creates the player with a partial wake lock, so the CPU keeps running during playback with
     * the screen off, and routes completion and prepare events back to this service.
     */
    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        // 设置WakeMode
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // 设置音频流类型
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // 设置播放完成监听事件
        mMediaPlayer.setOnCompletionListener(this);

        mMediaPlayer.setOnPreparedListener(this);

    }

    public boolean setCurrentMusicPosition(int position, int second) {
        // Returns false for an index past the end, leaving the current player untouched.
        if (mPlayList.size() <= position) {
            return false;
        }

        // The visualizer is released before the player whose audio session it reads. A loaded
        // player is released whether it plays or not, so each load leaves only one.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            if (mVisualizer != null) {
                mVisualizer.setEnabled(false);
                mVisualizer.release();
                mVisualizer = null;
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        try {
            initMediaPlayer();

            // Asset tracks are opened by mFileName from the app's assets at their offset and
            // length; every other path type plays mUrl.
            MusicInfo musicInfo = mPlayList.get(position);
            if (musicInfo.mPathType == MusicInfo.PATH_ASSETS) {
                AssetManager assetManager = getAssets();
                AssetFileDescriptor afd = assetManager.openFd(musicInfo.mFileName);
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                mMediaPlayer.setDataSource(musicInfo.mUrl);
            }

            // prepare runs synchronously, so duration and seeking are available on the next lines.
            mMediaPlayer.prepare();

            // mCurrentMusic changes only after a successful prepare, so a failed load keeps the
            // old index even though the old player is already released.
            mCurrentMusic = position;
            // second is compared with getDuration and passed to seekTo, so it is in milliseconds;
            // an offset past the end, such as 300000 against a 238000 track, restarts at 0.
            if (second > mMediaPlayer.getDuration()) {
                mMediaPlayer.seekTo(0);
            } else {
                mMediaPlayer.seekTo(second);
            }
            mMusicCallback.onCurrentMusicChanged(mCurrentMusic, musicInfo, mMediaPlayer.getDuration(), mMediaPlayer.getCurrentPosition());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void playMusicInfo(int position, int second) {
        // Playback starts only when the load succeeds and focus is granted; if focus is refused,
        // the track stays loaded but paused and no callback fires.
        if (setCurrentMusicPosition(position, second)) {
            if (mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) !=
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return;
            }

            mMediaPlayer.start();
            mMusicCallback.onPlayStateChanged(true);
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            new NotificationHelper(this).showPlayNotification(mPlayList.get(position).mTitle);
        }
    }

    /**
     * Acts only while playing, so a second pause does nothing. The offset is saved before the
     * visualizer and player are released, and mMediaPlayer becomes null, which is what
     * resumePlayer and onDestroy check.
     */
    public synchronized void pausePlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentPosition = mMediaPlayer.getCurrentPosition();
                mMusicCallback.onPlayStateChanged(false);
                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                new NotificationHelper(this).showPausedNotification(mPlayList.get(mCurrentMusic).mTitle);
                if (mVisualizer != null) {
                    mVisualizer.setEnabled(false);
                    mVisualizer.release();
                    mVisualizer = null;
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Since a pause releases the player, resuming reloads the current track through playMusicInfo
     * and seeks to the offset pausePlayer saved; a player that is already playing is left alone.
     */
    public synchronized void resumePlayer() {
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
            playMusicInfo(mCurrentMusic, mCurrentPosition);
        }
    }

    public List<MusicInfo> getPlayList() {
        return mPlayList;
    }

    public void setPlayList(List<MusicInfo> playList) {
        this.mPlayList = playList;
        // An index the new list does not reach falls back to 0; the track is then loaded at the
        // saved offset without starting.
        if (playList.size() <= mCurrentMusic) {
            mCurrentMusic = 0;
        }
        setCurrentMusicPosition(mCurrentMusic, mCurrentPosition);
    }

    public synchronized boolean getPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public MusicInfo getCurrentMusicInfo() {
        // Returns null when the stored index lies beyond the list, for example after an index
        // restored from preferences.
        if (mPlayList.size() > mCurrentMusic) {
            return mPlayList.get(mCurrentMusic);
        } else {
            return null;
        }
    }

    public int getCurrentPosition() {
        // Also records the offset into mCurrentPosition so onDestroy saves the latest value; after
        // a pause the player is null, so this returns 0 while mCurrentPosition keeps the paused
        // offset.
        if (mMediaPlayer != null) {
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
            return mMediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    private int getRandomPosition() {
        // Math.random lies in [0, 1), so the result ranges from 0 to size-1; for example, 0.9 with
        // four tracks gives 3. The current track can be picked again.
        return (int) (Math.random() * mPlayList.size());
    }

    public void playNext() {
        switch (mPlayMode) {
            // Loop mode wraps at the end: with four tracks at index 3, 3 + 1 equals the size, so
            // playback restarts at 0.
            case MusicUtil.MODE_LOOP:
                if (mCurrentMusic + 1 == mPlayList.size())
                    playMusicInfo(0, 0);
                else
                    playMusicInfo(mCurrentMusic + 1, 0);
                break;
            // Single mode replays the current track from its start.
            case MusicUtil.MODE_SINGLE:
                playMusicInfo(mCurrentMusic, 0);
                break;
            case MusicUtil.MODE_RANDOM:
                playMusicInfo(getRandomPosition(), 0);
        }
    }

    public void playLast() {
        switch (mPlayMode) {
            case MusicUtil.MODE_LOOP:
                // Going back from index 0 in loop mode wraps to the last track.
                if (mCurrentMusic - 1 < 0)
                    playMusicInfo(mPlayList.size() - 1, 0);
                else
                    playMusicInfo(mCurrentMusic - 1, 0);
                break;
            case MusicUtil.MODE_SINGLE:
                playMusicInfo(mCurrentMusic, 0);
                break;
            case MusicUtil.MODE_RANDOM:
                playMusicInfo(getRandomPosition(), 0);
                break;
        }
    }


    public void changePlayMode() {
        // Steps mPlayMode up by one until it reaches MusicUtil.MODE_RANDOM, then returns to
        // MODE_LOOP, cycling through the modes in value order.
        if (mPlayMode < MusicUtil.MODE_RANDOM) {
            mPlayMode += 1;
        } else {
            mPlayMode = MusicUtil.MODE_LOOP;
        }
    }

    public int getPlayMode() {
        return mPlayMode;
    }

    private void saveCurrentMusicPosition() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(CURRENT_MUSIC, mCurrentMusic);
        editor.putInt(CURRENT_POSITION, mCurrentPosition);
        // commit writes synchronously, so the values are stored before onDestroy continues;
        // onCreate reads them back under the same keys.
        editor.commit();
    }

    private void initNoisyReceiver() {
        //创建BroadcastReceiver
        mNoisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //拔出耳机后暂停播放
                pausePlayer();
            }
        };
        //过滤器
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        //注册广播
        registerReceiver(mNoisyReceiver, filter);
    }

    private void setMediaPlaybackState(int state) {
        // Below Lollipop onCreate creates no media session, so there is nothing to update.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        PlaybackStateCompat.Builder pscb = new PlaybackStateCompat.Builder();
        // The advertised actions follow the state: pause while playing, play otherwise; position
        // is reported as unknown, with speed 0.
        if(state == PlaybackStateCompat.STATE_PLAYING){
            pscb.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE);
        } else {
            pscb.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY);
        }
        pscb.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mMediaSessionCompat.setPlaybackState(pscb.build());
    }

    private void initResPlayList() {
        // Replaces mPlayList with a new list of four bundled asset tracks; mSerial records each
        // one's index, and mDuration is in milliseconds.
        mPlayList = new ArrayList<>();

        MusicInfo musicInfo = new MusicInfo("Alan Walker、K-391、Tungevaag、Mangoo - Play.mp3");
        musicInfo.mPathType = MusicInfo.PATH_ASSETS;
        musicInfo.mSerial = mPlayList.size();
        musicInfo.mArtist = "Alan Walker、K-391、Tungevaag、Mangoo";
        musicInfo.mTitle = "Play";
        musicInfo.mDuration = 168000;
        mPlayList.add(musicInfo);

        musicInfo = new MusicInfo("Ava Max - Salt (Remix).mp3");
        musicInfo.mPathType = MusicInfo.PATH_ASSETS;
        musicInfo.mSerial = mPlayList.size();
        musicInfo.mArtist = "Ava Max";
        musicInfo.mTitle = "Salt (Remix)";
        musicInfo.mDuration = 238000;
        mPlayList.add(musicInfo);

        musicInfo = new MusicInfo("Delacey - Dream It Possible.mp3");
        musicInfo.mPathType = MusicInfo.PATH_ASSETS;
        musicInfo.mSerial = mPlayList.size();
        musicInfo.mArtist = "Delacey";
        musicInfo.mTitle = "Dream It Possible";
        musicInfo.mDuration = 204000;
        mPlayList.add(musicInfo);

        musicInfo = new MusicInfo("Taylor Swift - Sparks Fly.mp3");
        musicInfo.mPathType = MusicInfo.PATH_ASSETS;
        musicInfo.mSerial = mPlayList.size();
        musicInfo.mArtist = "Taylor Swift";
        musicInfo.mTitle = "Sparks Fly";
        musicInfo.mDuration = 262000;
        mPlayList.add(musicInfo);
    }

    /**
     * Rebuilds the list from the four assets and then appends device tracks, so each call starts
     * over rather than growing the previous list.
     */
    public void addPlayList() {
        initResPlayList();

        // Scans external audio the same way as MusicInfo.getMusicInfoList, skipping files of
        // 819,200 bytes or less, but also numbers each kept track by its list index.
        Cursor cursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Audio.Media.TITLE_KEY);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                if (size > 1024 * 800) {
                    String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    MusicInfo musicInfo = new MusicInfo(fileName);
                    musicInfo.mTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    musicInfo.mAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    musicInfo.mArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    musicInfo.mUrl = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    //获取以毫秒为单位的时长
                    musicInfo.mDuration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    musicInfo.mSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                    musicInfo.mSerial = mPlayList.size();
                    mPlayList.add(musicInfo);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();


        // Loads the current track at the saved offset without starting it.
        setCurrentMusicPosition(mCurrentMusic, mCurrentPosition);

    }

    public void setMediaButtonListener(MediaButtonListener mediaButtonListener) {
        this.mMediaButtonListener = mediaButtonListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The noisy-audio receiver is registered first and is also the first thing unregistered in
        // onDestroy.
        initNoisyReceiver();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        ComponentName componentName = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        // Before Lollipop, media keys reach MediaButtonReceiver through AudioManager; from
        // Lollipop on, a media session handles them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mAudioManager.registerMediaButtonEventReceiver(componentName);
        } else {
            mMediaSessionCompat = new MediaSessionCompat(this, "mbr", componentName, null);

            mMediaSessionCompat.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    // Only ACTION_UP key events reach mMediaButtonListener, and only for the four
                    // transport codes; other events fall to the default handling, while other key
                    // codes on key-up are consumed with no effect.
                    if (!Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }
                    KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_UP) {
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        int keyCode = keyEvent.getKeyCode();
                        if (KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode) {
                            mMediaButtonListener.onMediaPause();
                        } else if (KeyEvent.KEYCODE_MEDIA_PLAY == keyCode) {
                            mMediaButtonListener.onMediaPlay();
                        } else if (KeyEvent.KEYCODE_MEDIA_NEXT == keyCode) {
                            mMediaButtonListener.onMediaNext();
                        } else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyCode) {
                            mMediaButtonListener.onMediaPrevious();
                        }
                    }
                    return true;
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                }

                @Override
                public void onPause() {
                    super.onPause();
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                }

                @Override
                public void onPlayFromUri(Uri uri, Bundle extras) {
                    super.onPlayFromUri(uri, extras);
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    super.onPlayFromMediaId(mediaId, extras);
                }
            });
            // These flags ask the session to receive media button and transport control events;
            // the session is then activated once.
            mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            if (!mMediaSessionCompat.isActive()) {
                mMediaSessionCompat.setActive(true);
            }
        }

        // The four asset tracks form the playlist until setPlayList or addPlayList replaces it; no
        // player is created here.
        initResPlayList();

        mSharedPreferences = getSharedPreferences("LocalMusic", MODE_PRIVATE);

        // The restored index and offset are used unchanged; setCurrentMusicPosition returns false
        // without loading if the index lies beyond the list.
        mCurrentMusic = mSharedPreferences.getInt(CURRENT_MUSIC, 0);
        mCurrentPosition = mSharedPreferences.getInt(CURRENT_POSITION, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, media-button intents that start the service are forwarded to the
            // session, whose callback above dispatches them.
            MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // All cleanup sits in one try block, so an exception at any step skips the remaining
        // steps, including saving the position.
        try {
            unregisterReceiver(mNoisyReceiver);
            mAudioManager.abandonAudioFocus(this);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ComponentName componentName = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
                mAudioManager.unregisterMediaButtonEventReceiver(componentName);
            } else {
                mMediaSessionCompat.release();
            }

            if (mVisualizer != null) {
                mVisualizer.setEnabled(false);
                mVisualizer.release();
                mVisualizer = null;
            }
            // 暂停后播放器已被释放
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            // Saves mCurrentPosition as last recorded by a pause or getCurrentPosition, not
            // re-read from the player.
            saveCurrentMusicPosition();

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public class MusicBinder extends Binder {
        /**
         * Returns the running instance, so a bound caller in the same process calls its public
         * methods directly.
         */
        public MusicService getService() {
            return MusicService.this;
        }
    }
}
