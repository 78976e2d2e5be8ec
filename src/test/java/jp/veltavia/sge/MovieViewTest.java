/*
 * Plays a MovieView under ShadowMediaPlayer, where every source is given a 1000 ms length.
 * Robolectric creates no surface, so the second action passed to asNative calls surfaceCreated and
 * surfaceChanged itself once the view is added and not yet active.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

public class MovieViewTest extends SgeTestBase {
	/** Shows the movie while the test plays the surface's part, which Robolectric doesn't. */
	private MovieView.MovieSurfaceView show(final MovieView movie, final String path) throws Exception {
		// MediaInfo(1000, 0) means a 1000 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		asNative(() -> movie.show(path, false, 0.8f), () -> {
			if (sge.getCurrentView().getChildCount() > 1) {
				MovieView.MovieSurfaceView view = surface();
				if (!view.isActive()) {
					view.surfaceCreated(shadowOf(view).getFakeSurfaceHolder());
					view.surfaceChanged(shadowOf(view).getFakeSurfaceHolder(), 0, 320, 240);
				}
			}
		});
		return surface();
	}

	private MovieView.MovieSurfaceView surface() {
		return (MovieView.MovieSurfaceView)((ViewGroup)sge.getCurrentView().getChildAt(1)).getChildAt(0);
	}

	@Test
	public void localFilePlaysToCompletion() throws Exception {
		File file = new File(sge.getFilePath(), "movie.mp4");
		// A one-byte file makes the path exist; its contents don't matter because the provider
		// supplies the media info.
		Files.write(file.toPath(), new byte[]{0});
		final MovieView movie = new MovieView(sge, H);
		MediaPlayer player = ReflectionHelpers.getField(show(movie, file.getPath()), "player");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

		asNative(() -> movie.setVolume(0.3f));
		assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0);
		// Advancing 2 s passes the 1000 ms length, so completion sends code 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList(1), codes(H));

		asNative(movie::hide);
		assertEquals(1, sge.getCurrentView().getChildCount());
		// hide removes the overlay and releases the player, leaving it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void missingFileReportsError() throws Exception {
		show(new MovieView(sge, H), sge.getFilePath() + "/missing.mp4");
		// A missing file sends code 0.
		assertEquals(Arrays.asList(0), codes(H));
	}
}
