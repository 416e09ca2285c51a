package unique.packagename.features.player.audio;

import android.app.Activity;
import android.view.SurfaceView;

/**
 * AudioPlayerVippieAuth that also shows the picture, on the given SurfaceView. The surface must
 * exist (surfaceCreated) before build().
 */
public class VideoPlayerVippieAuth extends AudioPlayerVippieAuth {

    private SurfaceView surfaceView;

    public VideoPlayerVippieAuth(Activity activity) {
        super(activity);
    }

    public VideoPlayerVippieAuth withSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        return this;
    }

    @Override
    protected void setupDataSource() {
        super.setupDataSource();
        if (surfaceView != null) {
            mediaPlayer.setDisplay(surfaceView.getHolder());
        }
    }
}
