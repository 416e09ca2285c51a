/*
 * Plays the audio attachments of one conversation and steps through them. The starting file comes
 * from the data extra and plays at once. Meanwhile a loader, chosen by the extra's type, queries
 * the conversation's audio events ordered by timestamp, and the resulting cursor is placed on the
 * row whose id matches the extra. Next and previous move that cursor with wraparound and pass the
 * row's path to GalleryAudioPlayer. The seek bar and buttons start or pause playback, and timer
 * callbacks from the player update the time labels and seek bar on the UI thread.
 */
package unique.packagename.features.player;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;

public class GalleryAudioPlayerActivity extends VippieActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent keys: the conversation number, used in the query, and an AudioAttachmentEventData for
     * the starting file.
     */
    public final static String EXTRA_NUMBER = "number";
    public final static String EXTRA_DATA = "data";

    private TextView mCurrentTime;
    private TextView mLeftTime;
    private SeekBar progressBar;
    private Button playButton;
    private Button pauseButton;
    private TextView positionView;
    private String mNumber;


    private static final int MS_IN_S = 1000;
    private static final int S_IN_M = 60;
    private GalleryAudioPlayer mPlayer;
    /**
     * Both selections match rows for one number whose subtype is 4. The number is bound from the
     * number extra.
     */
    private static final String SELECTIONS_GRUOP_CHAT = "number=? AND subtype in (4)";
    private static final String SELECTIONS_FREE_CHAT = "number=? AND subtype in (4)";
    /**
     * Set from the loader's cursor. It stays null until the first load finishes, and the next and
     * previous buttons do nothing until then.
     */
    private Cursor mCursorOnCurrentlyPlayedData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        mNumber = i.getStringExtra(EXTRA_NUMBER);

        // The same extra is read again when the first load finishes, to position the cursor.
        AudioAttachmentEventData intentData = (AudioAttachmentEventData) getIntent().getParcelableExtra(EXTRA_DATA);

        String startingAudioPath = null; //by default
        if (intentData != null)
        {
            startingAudioPath = intentData .getOrigPath();
        }

        setContentView(R.layout.audio_player);
        positionView = (TextView) findViewById(R.id.viewer_status_text);
        progressBar = (SeekBar) findViewById(R.id.progress);
        playButton = (Button)findViewById(R.id.button_play);
        pauseButton = (Button) findViewById(R.id.button_pause);
        mCurrentTime = (TextView) findViewById(R.id.current_time);
        mLeftTime = (TextView) findViewById(R.id.left_time);
        mPlayer = new GalleryAudioPlayer();

        setViewsListeners();

        // Starts playing the starting file, if any, before the loader has delivered the list.
        setAudioProgressListener(startingAudioPath);

        if (intentData != null)
        {
            // The event type doubles as the loader id, and onCreateLoader chooses the table from
            // it.
            getSupportLoaderManager().initLoader(intentData.getType(), null, this);
        }
    }

    private void setViewsListeners()
    {
        ImageView next = (ImageView) findViewById(R.id.next);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if(next!=null && prev!=null)
        {
            next.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if(mCursorOnCurrentlyPlayedData == null)
                    {
                        return;
                    }
                    // Wraps around. With 3 rows and the cursor at position 2, moveToNext fails and
                    // moveToFirst moves to position 0.
                    if(mCursorOnCurrentlyPlayedData.moveToNext())
                    {
                        mPlayer.startNextAudio(new AudioAttachmentEventData(mCursorOnCurrentlyPlayedData).getOrigPath());
                    }
                    else if(mCursorOnCurrentlyPlayedData.moveToFirst()) {
                        mPlayer.startNextAudio(new AudioAttachmentEventData(mCursorOnCurrentlyPlayedData).getOrigPath());
                    }
                    updateViewAndPlayerForNextAudio(mCursorOnCurrentlyPlayedData);
                }
            });

            prev.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(mCursorOnCurrentlyPlayedData == null)
                    {
                        return;
                    }
                    // Wraps the other way. From position 0, moveToPrevious fails and moveToLast
                    // picks the final row.
                    if(mCursorOnCurrentlyPlayedData.moveToPrevious())
                    {
                        mPlayer.startNextAudio(new AudioAttachmentEventData(mCursorOnCurrentlyPlayedData).getOrigPath());
                    }
                    else if(mCursorOnCurrentlyPlayedData.moveToLast()) {
                        mPlayer.startNextAudio(new AudioAttachmentEventData(mCursorOnCurrentlyPlayedData).getOrigPath());
                    }
                    updateViewAndPlayerForNextAudio(mCursorOnCurrentlyPlayedData);
                }
            });
        }
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setPlayStopButtonVisibility(true);
                // GalleryAudioPlayer.start treats the released thumb position as a percentage of
                // the track. Tracking is re-armed here because the timer chain stops whenever
                // playback is not running.
                mPlayer.start(seekBar.getProgress());
                mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        playButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mPlayer.start(progressBar.getProgress());
                mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
                setPlayStopButtonVisibility(true);

            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                mPlayer.pause();
                setPlayStopButtonVisibility(false);

            }
        });
    }

    private void updateViewAndPlayerForNextAudio(Cursor cursor)
    {
        progressBar.setProgress(0);
        updateStatusText(cursor);
        // Re-arms progress tracking, since the new source starts playing on its own when
        // preparation finishes.
        mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
        setPlayStopButtonVisibility(true);
    }

    private void setPlayStopButtonVisibility(boolean playing)
    {
        if(playing)
        {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        } else
        {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void setAudioProgressListener(String audioPath) {
        // The progress callback arrives on the timer thread, so it posts the view update to the UI
        // thread.
        mPlayer.setAudioProgressListener(new GalleryAudioPlayer.IAudioProgressListener()
        {
            @Override
            public void onProgressChanged(final MediaPlayer player) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTimerView(player);
                    }
                });
            }

            @Override
            public void onCompleteListener(MediaPlayer mp)
            {
                    // Called on every tracking round, so the same completion listener is set again
                    // each time. On completion the track rewinds to the start and the play button
                    // returns.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(final MediaPlayer mp) {

                                    mp.seekTo(0);
                                    progressBar.setProgress(0);
                                    setPlayStopButtonVisibility(false);
                        }
                });
            }
        });
        
        mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
        if (audioPath != null)
        {
            mPlayer.setDataSource(audioPath);
        }
    }
    
    private void updateTimerView(final MediaPlayer mp)
    {
        if (mp != null) {

            final boolean playing = mp.isPlaying();
            final int currPosition = mp.getCurrentPosition();
            final int duration = mp.getDuration();

            if (mCurrentTime != null)
            {
                mCurrentTime.setText(formatDuration(currPosition));
            }

            if (mLeftTime != null)
            {
                mLeftTime.setText("-" + formatDuration(duration - currPosition));
            }

            // For example, at 65000 ms of 200000 ms the labels show 1:05 and -2:15, and progress
            // is 32.5, stored as 32. A zero duration gives 0, which avoids dividing by zero.
            final float progress = duration != 0 ? ((float) currPosition / (float) duration) * 100F : 0F;
            // The bar only moves forward here, so a timer tick never pulls it back below its
            // current value.
            if (progressBar.getProgress() <= progress)
            {
                progressBar.setProgress((int) progress);
            }

            // Each tick schedules the next one only while playing, so updates stop after a pause
            // or at completion.
            if (playing)
            {
                mPlayer.startAudioProgressTrackingAndSetOnCompleteListener();
            }
        }
    }

    /**
     * Converts milliseconds to minutes and zero-padded seconds. Minutes are not padded; for
     * example, 605000 ms gives "10:05".
     */
    private String formatDuration(int currPosition) {
        String toRet = "";
        int seconds = currPosition / MS_IN_S;
        int minutes = seconds / S_IN_M;
        seconds %= S_IN_M;
        toRet += Integer.toString(minutes) + ":";
        if (seconds < 10)
        {
            toRet += "0" + Integer.toString(seconds);
        } else
        {
            toRet += Integer.toString(seconds);
        }

        return toRet;
    }

    @Override
    public String getName() {
        return getString(R.string.audio_player);
    }

    private void updateStatusText(Cursor cursor) {
        // Shows the 1-based cursor position and the row count through the pager_status format.
        positionView.setText(String.format(getString(R.string.pager_status), cursor.getPosition() + 1, cursor.getCount()));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int eventType, Bundle arg1) {
        CursorLoader loader = null;
        // Any other type leaves the loader null.
        switch (eventType)
        {
            case EventsContract.Message.CONTENT_ITEM_TYPE:
                loader = new CursorLoader(getContext(), EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION, SELECTIONS_FREE_CHAT, new String[]{mNumber}, "timestamp");
                break;
            case EventsContract.GroupChat.CONTENT_ITEM_TYPE:
                loader = new CursorLoader(getContext(), EventsContract.GroupChat.CONTENT_URI, EventsContract.DataColumns.PROJECTION, SELECTIONS_GRUOP_CHAT, new String[]{mNumber}, "timestamp");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor returnCursor)
    {
        setCountAndStartPosition(returnCursor);
    }

    /**We don't know which audio the user wants to listen to, so we check for intent data about this*/
    private void setCountAndStartPosition(final Cursor cursor)
    {
        if(mCursorOnCurrentlyPlayedData==null)
        {
            moveCursorToDataPositionIfAny(cursor);
        }else
        {
            // On later loads, such as after the data changes, the new cursor keeps the position
            // the old one had.
            cursor.moveToPosition( mCursorOnCurrentlyPlayedData.getPosition());
        }
        updateStatusText(cursor);
        // Replacing the field means next and previous now move the newest cursor.
        mCursorOnCurrentlyPlayedData = cursor;

    }

    private void moveCursorToDataPositionIfAny(final Cursor cursor)
    {
        // Starts from the first row, so the search below scans the whole result.
        cursor.moveToFirst();
        AudioAttachmentEventData intentData = (AudioAttachmentEventData) getIntent().getParcelableExtra(EXTRA_DATA);
        if(intentData!=null)
        {
            final long idOfPositionedAudio = intentData.getId();
            // Column 0 is compared with the extra's id. If no row matches, the loop ends with the
            // cursor after the last row.
            while
                    (
                    !cursor.isAfterLast() &&
                            (cursor.getLong(0)!=idOfPositionedAudio)
                    )
            {
                cursor.moveToNext();
            }
        }
    }

    @Override
    public void finish() {
        // Stops the progress timer and releases the MediaPlayer before the activity closes.
        mPlayer.finish();
        super.finish();
    }

}
