/*
 * Plays one video from a uri given in the fragment arguments on a SurfaceView, with a play/pause
 * button and a seek bar. The player is built only inside the surface callback, once the surface
 * exists. Every control listener is attached to that player right after it is constructed, so the
 * listeners reach mPlayer only after the first surfaceCreated. The seek bar is handed to the
 * player to show progress, and it also seeks when the user drags it. Tapping the video finishes
 * the host activity, and the player is released in onDestroy.
 */
package unique.packagename.features.views;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.features.player.audio.VideoPlayerVippieAuth;

public class SimpleVideoPlayerFragment extends Fragment {
    /**
     * Argument keys written by the getInstance factories and read in onCreateView.
     */
    public static final String URI_KEY = "uri";
    public static final String LOOPING_ENABLED = "looping";
    private SurfaceView mSurfaceView;
    private AppCompatSeekBar mSeekBar;
    private VideoPlayerVippieAuth mPlayer;
    private Uri mUri;
    private boolean mLoopingEnabled;
    private ImageView mPlayPause;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set, as getInstance does, or this call fails. A missing looping flag
        // reads as false, so the one-argument factory plays the video once.
        Bundle args = getArguments();
        mUri = args.getParcelable(URI_KEY);
        mLoopingEnabled = args.getBoolean(LOOPING_ENABLED);
        View view = inflater.inflate(R.layout.surface_fragment, container, false);
        mSurfaceView = (SurfaceView) view.findViewById(R.id.surface);
        mPlayPause = (ImageView) view.findViewById(R.id.play);
        mSeekBar = (AppCompatSeekBar) view.findViewById(R.id.seek_bar);
        // Only registers the surface callback here; the player is created later, when the surface
        // is ready.
        initVideo();
        return view;
    }

    /**
     * Must run after mPlayer is assigned, since the completion listener is set on the player
     * itself.
     */
    private void setupListeners() {
        setupPlayPauseListener();
        setupSeekBarListener();
        setupSurfaceViewListener();
        setupOnCompleteListener();
    }

    private void setupOnCompleteListener() {
        mPlayer.setCustomOncompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When playback ends, the button shows the play icon again; the next tap then
                // calls play, because isPlaying is false.
                mPlayPause.setImageResource(R.drawable.play_arrow);
            }
        });
    }

    private void setupSurfaceViewListener() {
        mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void setupSeekBarListener() {
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers whether this drag paused playback, so releasing the thumb resumes only a
            // video that was playing when the drag began.
            public boolean isPaused = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // When the player sets the bar's progress, fromUser is false, so only user drags
                // cause a seek.
                if (fromUser) {
                    mPlayer.startFromPosiotn(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    isPaused = true;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isPaused) {
                    mPlayer.play();
                    isPaused = false;
                }
            }
        });
    }



    private void setupPlayPauseListener() {
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    mPlayPause.setImageResource(R.drawable.play_arrow);
                } else {
                    mPlayer.play();
                    // This icon marks the playing state, and the play icon marks the paused state.
                    mPlayPause.setImageResource(R.drawable.ic_calling_toggle_hold);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initVideo() {
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.d("ContactInfo First surface created!");
                // surfaceCreated can fire again after the surface is destroyed and recreated, so
                // the earlier player is released before a new one replaces it.
                if (mPlayer != null) {
                    mPlayer.cleanup();
                }
                mPlayer = new VideoPlayerVippieAuth(getActivity());
                setupListeners();
                mPlayer
                        .withSurfaceView(mSurfaceView)
                        .withUri(mUri)
                        .withLooping(mLoopingEnabled)
                        .withProgressbar(mSeekBar)
                        .build();
                mPlayer.play();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Nothing is released here; the player lives until the next surfaceCreated or
                // onDestroy.
                Log.d("ContactInfo First surface destroyed!");
            }
        });
    }

    @Override
    public void onDestroy() {
        // The player only exists once the surface has been created
        if (mPlayer != null) {
            mPlayer.cleanup();
        }
        super.onDestroy();
    }

    public static SimpleVideoPlayerFragment getInstance(Uri uri) {
        SimpleVideoPlayerFragment f = new SimpleVideoPlayerFragment();
        Bundle args = new Bundle();
        args.putParcelable(SimpleVideoPlayerFragment.URI_KEY, uri);
        f.setArguments(args);
        return f;
    }

    /**
     * Builds the one-argument instance and adds the flag to that same arguments bundle, so both
     * keys are present.
     */
    public static SimpleVideoPlayerFragment getInstance(Uri uri, boolean loopingEnabled) {
        SimpleVideoPlayerFragment f = getInstance(uri);
        f.getArguments().putBoolean(SimpleVideoPlayerFragment.LOOPING_ENABLED, loopingEnabled);
        return f;
    }
}
