/*
 * Plays a lecture's video file in a VideoView with a MediaController, resumes from the position
 * saved in the session stats, and records progress while playing. createView must run before
 * bindMaterial and release, since it creates the view, handler and ticker they use. Once frames
 * start rendering, the ticker saves progress every 10 seconds on the main looper and reposts
 * itself until release removes it. Seeks and completion also save progress.
 */
package app.tutor;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.gallatec.distinctionpro.jamb.R;

import g4.LectureItem;

import java.io.File;

public class VideoLectureViewer extends MaterialViewer{
    VideoView videoView;
    MediaController mediaController;
    LectureItem material;
    Handler handler;
    Runnable progressTicker;

    public VideoLectureViewer(LectureHost host) {
        super(host);
    }

    private void saveProgressIfPlaying(){
        saveProgress(false);
    }

    /**
     * Percent is integer math: 30,000 ms of 120,000 ms gives 25 and a videoTime of 30.0 s. 59,500
     * of 60,000 gives 99, which is raised to 100, and videoTime resets to 0 so the next open
     * starts at the beginning. watchTime grows by 10 on every save, whether it comes from the
     * ticker, a seek or completion.
     */
    private void saveProgress(boolean force){
        // Only the completion callback forces a save, since playback has stopped by then.
        if (!videoView.isPlaying() && !force) return;
        int position = videoView.getCurrentPosition();
        int percent = position * 100 / videoView.getDuration();
        if (percent >= 99) percent = 100;
        ProgressRecord record = host.getSession().getStats();
        record.videoTime = percent == 100 ? 0 : position / 1000.f;
        host.reportProgress(percent);
        record.watchTime += 10;
        host.getSession().setProgress(record);
    }

    @Override
    public View createView() {
        final Context context = host.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.lecture_video_material_viewer, null);
        videoView = view.findViewById(R.id.videoView);
        mediaController = new MediaController(context);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaController.setAnchorView(videoView);
                mediaController.setMediaPlayer(videoView);
                mediaController.show(3000);
                ProgressRecord record = host.getSession().getStats();
                // videoTime is stored in seconds, so it is converted back to milliseconds for
                // seekTo.
                videoView.seekTo((int)(1000 * record.videoTime));

                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        saveProgressIfPlaying();
                    }
                });

                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                        // The 10-second ticker is first posted only after video frames begin to
                        // render.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            // Your video playback starts here
                            handler.postDelayed(progressTicker, 10 * 1000);
                            return true;
                        }
                        return false;
                    }
                });
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                saveProgress(true);
            }
        });
        handler = new Handler(host.getActivity().getMainLooper());

        progressTicker = new Runnable() {
            @Override
            public void run() {
                saveProgressIfPlaying();
                handler.postDelayed(progressTicker, 10 * 1000);
            }
        };
        return view;
    }

    @Override
    public void release() {
        if (videoView != null) videoView.stopPlayback();
        // Removing the pending callback stops the ticker from reposting itself.
        handler.removeCallbacks(progressTicker);
    }

    @Override
    public void bindMaterial(LectureItem material) {
        this.material = material;
        File source = material.getFile();
        String path = source.getAbsolutePath();
        videoView.setVideoPath(path);
    }
}
