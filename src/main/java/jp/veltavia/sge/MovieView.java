/*
 * Lays a video player over the current view for native code and reports errors and completion as
 * integer tables. show builds a MovieSurfaceView on the UI thread and blocks its caller, polling
 * until the surface has reported a size; it then starts playback on the UI thread. The surface
 * view tracks its lifecycle in isCreated. If its surface is destroyed and recreated while a player
 * still exists, it resumes from the saved position. hide disposes the view and clears the field on
 * the UI thread.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import java.io.FileInputStream;

class MovieView {
    private static final int OnError = 0;
    private static final int OnComplete = 1;
    /**
     * Volatile because show polls it from the calling thread while the UI thread assigns it.
     */
    private volatile MovieSurfaceView movieSurfaceView;
    private SGE sge;
    private int nativeClassL;
    private int nativeClassH;

    public MovieView(SGE sge, long id) {
        this.sge = sge;
        nativeClassL = (int)(id & 0xffffffff);
        nativeClassH = (int)((id >> 32) & 0xffffffff);
    }

    class MovieSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
        private Context context;
        private MediaPlayer player;
        private float volume;

        private String path;
        private int position; //再生位置
        private boolean isPlaying; //再生中フラグ
        /**
         * 0 before the first surfaceChanged, or after destruction with no player; 1 once a size is
         * known; -1 after destruction while a player exists.
         */
        private volatile int isCreated; //SurfaceHolderの状態
        int surfaceWidth, surfaceHeight;
        LinearLayout layout;
        private SGE sge;

        //初期化
        public MovieSurfaceView(SGE sge, final boolean fill, float volume) {
            super(sge.getContext());
            context = sge.getContext();
            this.sge = sge;

            this.volume = volume;

            //Viewの前面に配置
            this.setZOrderMediaOverlay(true);
            getHolder().addCallback(this);

            //Layout
            layout = new LinearLayout(context);
            // Centers the surface inside the layout once its size is set from the video
            // dimensions.
            layout.setGravity(Gravity.CENTER);
            layout.addView(this);
            sge.getCurrentView().addView(layout);

            //Player
            player = new MediaPlayer();
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    Debug.logI("MovieSurfaceView#onVideoSizeChanged width:" + width + " / height:" + height);

                    // fill picks the larger scale, so the video covers the surface and may
                    // overflow it; otherwise the smaller, so it fits inside. A 1080x1920 surface
                    // with a 1920x1080 video gives scales 0.5625 and about 1.78, so 1080x607 to
                    // fit or about 3413x1920 to fill.
                    float scale1 = surfaceWidth / (float) width;
                    float scale2 = surfaceHeight / (float) height;
                    float scale;
                    if (fill) {
                        scale = scale1 < scale2 ? scale2 : scale1;
                    }else{
                        scale = scale1 < scale2 ? scale1 : scale2;
                    }
                    setLayoutParams(new LinearLayout.LayoutParams((int) (width * scale), (int) (height * scale)));
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Debug.logI("MovieSurfaceView#onError what:" + what + " / extra:" + extra);
                    JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnError});
                    // Returning false lets MediaPlayer also call the completion listener, so
                    // OnError can be followed by OnComplete.
                    return false;
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Debug.logI("MovieSurfaceView#onCompletion");
                    JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnComplete});
                }
            });
        }

        private void play(String path, int position) {
            try {
                // reset is needed before each setDataSource, including a replay after the surface
                // is recreated.
                player.reset();
                // A path without "://" is local. Under sge.getFilePath() it is opened as a file;
                // anything else is opened as an asset name. setDataSource keeps its own reference
                // to the descriptor, so it is closed right away.
                if (path.indexOf("://") < 0) {
                    Debug.logI("MovieSurfaceView#play ローカル: " + path);

                    if (path.startsWith(sge.getFilePath())) {
                        FileInputStream in = new FileInputStream(path);
                        player.setDataSource(in.getFD());
                        in.close();
                    } else {
                        final AssetFileDescriptor afd = context.getAssets().openFd(path);
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                    }
                } else {
                    Debug.logI("MovieSurfaceView#play ネット: " + path);

                    player.setDataSource(path);
                }

                // prepare blocks until the source is ready. The seek then restores position, which
                // is 0 when called from play(String).
                player.prepare();
                player.seekTo(position);
                player.setVolume(volume, volume);
                player.start();
            } catch (Exception e) {
                // Any failure while loading or starting sends OnError to native code.
                Debug.printStackTrace(e);

                int[] result = {
                        nativeClassL,
                        nativeClassH,
                        OnError,
                };
                JNI.onListenerResult(result);
            }
        }

        public void dispose(SGE sge) {
            Debug.logI("MovieSurfaceView#dispose");

            // Nulling player makes a later surfaceDestroyed set state 0 instead of -1, so no
            // resume is attempted.
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            sge.getCurrentView().removeView(layout);
        }

        public boolean isActive() {
            return (isCreated != 0);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return Touch.onTouchEvent(event, sge);
        }

        public void play(String path) {
            // Keeps the path for a resume after the surface is recreated.
            this.path = path;
            play(path, 0);
        }

        public void setVolume(float volume) {
            Debug.logI("MovieSurfaceView#setVolume: " + volume);
            // The stored volume is applied again when playback restarts after the surface is
            // recreated.
            this.volume = volume;
            player.setVolume(volume, volume);
        }

        public void stop() {
            Debug.logI("MovieSurfaceView#stop");
            player.stop();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The size is recorded only on the first change. Later resizes still set state 1 but
            // keep that first size, which is used for scaling.
            if (isCreated == 0) {
                Debug.logI("MovieSurfaceView#surfaceChanged: width=" + width + " / height=" + height);
                this.surfaceWidth = width;
                this.surfaceHeight = height;
            }
            isCreated = 1;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Debug.logI("MovieSurfaceView#surfaceCreated");
            // The display is attached again on each new surface, since the old one is gone.
            player.setDisplay(holder);

            // Replays only if a player survived the destruction and was playing at that moment; a
            // paused video stays idle.
            if (isCreated == -1 && isPlaying) {
                play(path, position);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Debug.logI("MovieSurfaceView#surfaceDestroyed");
            if (player != null) {
                // Saves the position and playing state and pauses, so surfaceCreated can restart
                // from this point.
                position = player.getCurrentPosition();
                isPlaying = player.isPlaying();
                if (isPlaying) {
                    player.pause();
                }
                isCreated = -1;
            } else {
                isCreated = 0;
            }
        }
    }

    //------------------------------------------------------------------------------------

    public void hide() {
        // Disposal and clearing the field run together on the UI thread.
        sge.runOnUiThread(new Runnable() {
            public void run() {
                movieSurfaceView.dispose(sge);
                movieSurfaceView = null;
            }
        });
    }

    public void setVolume(float volume) {
        movieSurfaceView.setVolume(volume);
    }

    public void show(final String path, final boolean fill, final float volume) {
        // The view is built on the UI thread. The loop below checks every 100 ms until the field
        // is set and isActive reports a known size.
        new Thread(new Runnable() {
            public void run() {
                sge.runOnUiThread(new Runnable() {
                    public void run() {
                        movieSurfaceView = new MovieSurfaceView(sge, fill, volume);
                    }
                });
            }
        }).start();

        try {
            // An interrupt ends the wait early, and playback is still posted.
            while (movieSurfaceView == null || !movieSurfaceView.isActive()) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Debug.printStackTrace(e);
        }

        sge.runOnUiThread(new Runnable() {
            public void run() {
                movieSurfaceView.play(path);
            }
        });
    }
}
