/*
 * Plays local music through a bound MusicService and turns its spectrum data into lighting frames.
 * onCreateView builds the player UI once and binds the service. On connection the fragment
 * registers itself as the service callback, routes media-button events to its own play, pause,
 * next and previous methods, registers a receiver for permission grants and fills the song list.
 * Play, next, previous and list taps reach the service only once it is connected and both
 * permissions are held; pause needs only the connection. The service reports play state, track
 * changes and FFT captures back; FFT bytes become one amplitude sent with a random byte pattern
 * through the MainListener, while a one-second poll updates progress during playback.
 */
package com.valnera.app.suncsmart.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valnera.app.suncsmart.OrderSet;
import com.valnera.app.suncsmart.R;
import com.valnera.app.suncsmart.activity.MainListener;
import com.valnera.bt.Convert;
import com.valnera.music.MediaButtonListener;
import com.valnera.music.MusicCallback;
import com.valnera.music.MusicInfo;
import com.valnera.music.MusicInfoAdapter;
import com.valnera.music.MusicService;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionAdapter;
import com.valnera.permission.PermissionCallback;
import com.valnera.permission.PermissionHelper;
import com.valnera.widget.MarqueeTextView;
import com.valnera.widget.UIImageView;

import java.util.List;
import java.util.Random;

/**
 * 本地音乐Fragment
 */
public class MusicFragment extends Fragment implements MusicCallback {

    private View mRootView;
    private MarqueeTextView tv_music_title;
    private TextView tv_music_artist;
    private ImageView iv_music_flash;
    private UIImageView uiv_last_song;
    private UIImageView uiv_play_pause;
    private UIImageView uiv_next_song;
    private TextView tv_current_position;
    private TextView tv_duration;
    private SeekBar sb_progress;
    private ListView lv_music;
    private MusicService mMusicService;
    private MusicInfoAdapter mMusicInfoAdapter;
    private BroadcastReceiver mMusicCallbackReceiver;
    private int mCurrentPosition = 0;
    private int mDuration = 0;
    private Handler mHandler;

    /**
     * The play/pause drawable level doubles as the play state: level 0 shows paused, so a click
     * plays; onPlayStateChanged sets level 1 while playing, so a click pauses.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.uiv_last_song:
                    playPrevious();
                    break;
                case R.id.uiv_play_pause:
                    if (uiv_play_pause.getDrawable().getLevel() == 0) {
                        playMusic();
                    } else {
                        pausePlayer();
                    }
                    break;
                case R.id.uiv_next_song:
                    playNext();
                    break;
            }
        }
    };

    private ServiceConnection mMusicServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMusicService = ((MusicService.MusicBinder) service).getService();
            mMusicService.setMusicCallback(MusicFragment.this);
            mMusicService.setMediaButtonListener(new MediaButtonListener() {
                @Override
                public void onMediaPlay() {
                    playMusic();
                }

                @Override
                public void onMediaPause() {
                    pausePlayer();
                }

                @Override
                public void onMediaNext() {
                    playNext();
                }

                @Override
                public void onMediaPrevious() {
                    playPrevious();
                }
            });
            // The receiver is registered before the permission check, so a grant made in the
            // PermissionActivity that checkMusicPermission may open here can still reload the
            // playlist.
            initMusicCallbackReceiver();
            if (checkMusicPermission()) {
                mMusicService.addPlayList();
            }
            // The adapter gets the service's list even when permission was missing and addPlayList
            // was skipped.
            mMusicInfoAdapter.setList(mMusicService.getPlayList());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // the call is wrapped and the error only printed.
            try {
                getActivity().unregisterReceiver(mMusicCallbackReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With the service cleared, every control and list tap that checks it does nothing
            // until the service connects again.
            mMusicService = null;
        }
    };

    private void initMusicCallbackReceiver() {
        mMusicCallbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a grant of READ_EXTERNAL_STORAGE reloads the playlist; other permissions
                // announced by the same action are ignored.
                if (PermissionCallback.ACTION_PERMISSION_OPEN.equals(intent.getAction())) {
                    String permission = intent.getStringExtra(PermissionCallback.EXTRA_PERMISSION);
                    if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                        mMusicService.addPlayList();
                        mMusicInfoAdapter.setList(mMusicService.getPlayList());
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(PermissionCallback.ACTION_PERMISSION_OPEN);
        getActivity().registerReceiver(mMusicCallbackReceiver, filter);
    }

    /**
     * Returns true only when both READ_EXTERNAL_STORAGE and RECORD_AUDIO are granted. Otherwise it
     * queues the missing ones in the PermissionAdapter singleton, opens PermissionActivity and
     * returns false, so the caller's action is dropped rather than retried.
     */
    private boolean checkMusicPermission() {
        List<String> permissions = PermissionHelper.checkPermissions(getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO});
        if (permissions.size() == 0) {
            return true;
        } else {
            Intent permissionActivity = new Intent(getContext(), PermissionActivity.class);
            PermissionAdapter.getInstance().addPermissions(permissions);
            startActivity(permissionActivity);
            return false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_music, container, false);
            tv_music_title = mRootView.findViewById(R.id.tv_music_title);
            tv_music_artist = mRootView.findViewById(R.id.tv_music_artist);
            iv_music_flash = mRootView.findViewById(R.id.iv_music_flash);
            Glide.with(getContext()).load(R.drawable.music_flash).into(iv_music_flash);
            uiv_last_song = mRootView.findViewById(R.id.uiv_last_song);
            uiv_last_song.setOnClickListener(mOnClickListener);
            uiv_play_pause = mRootView.findViewById(R.id.uiv_play_pause);
            uiv_play_pause.setOnClickListener(mOnClickListener);
            uiv_next_song = mRootView.findViewById(R.id.uiv_next_song);
            uiv_next_song.setOnClickListener(mOnClickListener);
            tv_current_position = mRootView.findViewById(R.id.tv_current_position);
            tv_duration = mRootView.findViewById(R.id.tv_duration);
            sb_progress = mRootView.findViewById(R.id.sb_progress);
            // The progress bar is display only: service callbacks and the poll update it, and the
            // user cannot drag it.
            sb_progress.setEnabled(false);
            lv_music = mRootView.findViewById(R.id.lv_music);
            mMusicInfoAdapter = new MusicInfoAdapter();
            lv_music.setAdapter(mMusicInfoAdapter);
            lv_music.setOnItemClickListener((parent, view, position, id) -> {
                // The tapped row position is passed straight to the service as the track index.
                if (mMusicService != null && checkMusicPermission()) {
                    mMusicService.playMusicInfo(position, 0);
                }
            });
            Intent playService = new Intent(getContext(), MusicService.class);
            // The package is set so the intent names this app's own service explicitly.
            playService.setPackage("com.valnera.app.suncsmart");
            getActivity().bindService(playService, mMusicServiceConnection, Context.BIND_AUTO_CREATE);
            mHandler = new Handler();
        }
        // 保存此布局，下次进入时可以不进行初始化
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * Unbinds, also before the service has connected, stops the progress poll and unregisters the
     * receiver that the connection registered; failures are logged.
     */
    public void destroy() {
        try {
            getActivity().unbindService(mMusicServiceConnection);
            mHandler.removeCallbacks(mPlayRunnable);
            getActivity().unregisterReceiver(mMusicCallbackReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playMusic() {
        if (mMusicService != null && checkMusicPermission()) {
            mMusicService.resumePlayer();
        }
    }

    /**
     * Pausing needs no permission check, unlike the other controls.
     */
    public void pausePlayer() {
        if (mMusicService != null) {
            mMusicService.pausePlayer();
        }
    }

    public void playPrevious() {
        if (mMusicService != null && checkMusicPermission()) {
            mMusicService.playLast();
        }
    }

    public void playNext() {
        if (mMusicService != null && checkMusicPermission()) {
            mMusicService.playNext();
        }
    }

    private int mMaxAmplitude = 0;

    /**
     * Sends one lighting frame: the level goes into byte 5 clamped to at most 100 (130 sends 100,
     * 55 sends 55), then a random pattern fills bytes 2 to 4, all in OrderSet's own array.
     * mMainListener starts null, so setMainListener must run before any amplitude arrives.
     */
    public void onAmplitude(int amplitude) {
        mMaxAmplitude = amplitude;
        byte[] ledBuffer = OrderSet.write_rgb_brightness;
        if (mMaxAmplitude > 100) {
            ledBuffer[5] = 100;
        } else {
            ledBuffer[5] = (byte) mMaxAmplitude;
        }
        Random random = new Random();
        int rgb = random.nextInt(7);
        // Each of the seven cases sets a different non-empty subset of bytes 2, 3 and 4 to -1
        // (0xFF) and the rest to 0.
        switch (rgb) {
            case 0:
                ledBuffer[2] = -1;
                ledBuffer[3] = 0;
                ledBuffer[4] = 0;
                break;
            case 1:
                ledBuffer[2] = 0;
                ledBuffer[3] = -1;
                ledBuffer[4] = 0;
                break;
            case 2:
                ledBuffer[2] = 0;
                ledBuffer[3] = 0;
                ledBuffer[4] = -1;
                break;
            case 3:
                ledBuffer[2] = -1;
                ledBuffer[3] = -1;
                ledBuffer[4] = 0;
                break;
            case 4:
                ledBuffer[2] = -1;
                ledBuffer[3] = 0;
                ledBuffer[4] = -1;
                break;
            case 5:
                ledBuffer[2] = 0;
                ledBuffer[3] = -1;
                ledBuffer[4] = -1;
                break;
            case 6:
                ledBuffer[2] = -1;
                ledBuffer[3] = -1;
                ledBuffer[4] = -1;
                break;
        }
        mMainListener.writeData(ledBuffer);
    }

    private MainListener mMainListener = null;

    public void setMainListener(MainListener mainListener) {
        mMainListener = mainListener;
    }

    @Override
    public void onPlayStateChanged(boolean playState) {
        // mPlayState gates the progress poll: every change to playing posts it, and it stops
        // rescheduling itself once a pause clears the flag.
        mPlayState = playState;
        if (playState) {
            uiv_play_pause.getDrawable().setLevel(1);
            mHandler.post(mPlayRunnable);
        } else {
            uiv_play_pause.getDrawable().setLevel(0);
        }
    }

    @Override
    public void onCurrentMusicChanged(int index, MusicInfo currentInfo, int duration, int currentPosition) {
        if (currentInfo != null) {
            mMusicInfoAdapter.setCurrent(index);
            tv_music_title.setText(currentInfo.mTitle);
            tv_music_artist.setText(currentInfo.mArtist);
        }
        mDuration = duration;
        tv_duration.setText(MusicInfo.second2MMSS(mDuration / 1000));
        sb_progress.setMax(mDuration / 1000);
        mCurrentPosition = currentPosition;
        tv_current_position.setText(MusicInfo.second2MMSS(mCurrentPosition / 1000));
        sb_progress.setProgress(mCurrentPosition / 1000);
    }

    private boolean mPlayState = false;
    /**
     * Polls the service position once per second while mPlayState is true; destroy also removes
     * any pending run.
     */
    private Runnable mPlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlayState) {
                int currentPosition = mMusicService.getCurrentPosition();
                tv_current_position.setText(MusicInfo.second2MMSS(currentPosition / 1000));
                sb_progress.setProgress(currentPosition / 1000);
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onFftDataCapture(byte[] fftData, int samplingRate) {
        // 计算前几个频段的幅度
        int[] fft = new int[11];
        // Takes the magnitude of byte 1, then the hypotenuse of the eight pairs (2,3) through
        // (16,17), filling nine of the eleven slots; the last two stay 0.
        int n = 0;
        fft[n++] = Math.abs(fftData[1]);
        for (int j = 2; j < 18; ) {
            fft[n++] = (int) Math.hypot(fftData[j], fftData[j + 1]);
            j += 2;
        }
        float amplitudeSum = 0;
        for (int aFft : fft) {
            amplitudeSum += aFft;// 频谱幅度叠加
        }
        // The summed magnitudes are scaled by 100/450 and offset by 35, so silence gives 35 and a
        // sum of 90 gives 20 + 35 = 55; onAmplitude then clamps the result to 100.
        int amplitude = (int) (Math.abs(amplitudeSum) * 100.0f / 450.0f) + 35;
        onAmplitude(amplitude);
    }

}
