/*
 * Tests the video ad path from a parsed network response to playback, keys and teardown.
 * response() builds the entity graph by reflection, with content "c1", a background image and icon
 * served by a MockWebServer, and a fixed video URL. bind() creates a layout with a VideoAdStyle
 * and binds it to VideoAdConverter output. The BinderListener turns each event into a string, so
 * the tests can check the order of events. Playback callbacks are driven through Robolectric's
 * ShadowVideoView and the main looper's clock.
 */
package com.dalsaria.euthenia.ui.style.video;

import static com.dalsaria.euthenia.Fields.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.dalsaria.euthenia.core.ad.base.AdType;
import com.dalsaria.euthenia.core.ad.exception.AdException;
import com.dalsaria.euthenia.core.api.config.AdConfig;
import com.dalsaria.euthenia.core.api.event.listener.AdEventListener;
import com.dalsaria.euthenia.core.data.remote.entity.AdCommon;
import com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdContentNetEntity;
import com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdInfoNetEntity;
import com.dalsaria.euthenia.core.source.entity.ad.DalsariaAdResponseNetEntity;
import com.dalsaria.euthenia.core.source.entity.ad.DalsariaMediaInfoNetEntity;
import com.dalsaria.euthenia.core.view.ad.AdStyle;
import com.dalsaria.euthenia.core.view.ad.binder.BinderListener;
import com.dalsaria.euthenia.core.view.ad.binder.ViewBinder;
import com.dalsaria.euthenia.core.view.callback.binding.BindingCallback;
import com.dalsaria.euthenia.manager.DalsariaAdManager;
import com.dalsaria.euthenia.ui.style.impl.AdStyleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    /**
     * A small PNG served for every .png path; the tests read its width and height back from the
     * decoded bitmaps.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR42mP4z8AAQQxwFgBB0gX7b/EWxwAAAABJRU5ErkJggg==");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Never started explicitly: server.url() starts it on first use, before any image is
     * requested.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The listener appends here in call order, so events.get(1) is the first event after "bound".
     */
    private final List<String> events = new ArrayList<>();
    private final VideoAdStyle style = new VideoAdStyle();
    private final BinderListener<View, Object> listener = new BinderListener<View, Object>() {
        public void onError(Throwable throwable) {
            events.add("error " + throwable.getClass().getSimpleName());
        }

        public void onBound(View view, Object model) {
            events.add("bound");
        }

        public void onClick() {
            events.add("click");
        }

        public void onClose() {
            events.add("close");
        }

        public void onFinished(String message) {
            events.add("finished");
        }

        public void onFailed(Throwable throwable) {
            events.add("failed " + throwable.getClass().getSimpleName());
        }
    };

    @Before
    public void setUp() {
        DalsariaAdManager.getInstance().init(context, "key", "0123456789abcdef", "test");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Paths ending in .png get the image and all other paths get 404, so "/none"
                // stands for an image that fails to load.
                return request.getPath().endsWith(".png")
                        ? new MockResponse().setBody(new Buffer().write(PNG)) : new MockResponse().setResponseCode(404);
            }
        });
        // Only the shared style gets the listener here; styles built inside a test get no events
        // until they set it themselves.
        style.setEventListener(listener);
    }

    @After
    public void tearDown() throws Throwable {
        server.shutdown();
    }

    /**
     * Builds a response with one content item, id "c1"; second is the ad duration field, and
     * common takes alternating field names and values for AdCommon.
     */
    private DalsariaAdResponseNetEntity response(int adType, int second, String image, Object... common) throws Exception {
        DalsariaAdContentNetEntity content = set(new DalsariaAdContentNetEntity(),
                "id", "c1", "imageUrl", server.url(image).toString(), "videoUrl", "http://video.example/v.mp4");
        DalsariaAdInfoNetEntity info = set(new DalsariaAdInfoNetEntity(), "contentList",
                Collections.singletonList(content), "second", second, "adType", adType, "splashTipVisible", true);
        return set(new DalsariaAdResponseNetEntity(), "adInfo", info, "iconAlwaysShowFlag", 1,
                "mediaInfo", set(new DalsariaMediaInfoNetEntity(), "iconUrl", server.url("/icon.png").toString()),
                "common", set(new AdCommon(), common));
    }

    private VideoAdLayout bind(VideoAdStyle binder, int adType, Object... common) throws Throwable {
        VideoAdLayout view = (VideoAdLayout) binder.createView(context);
        // The converter is built with null and converts a 5-second response whose background is
        // "/bg.png".
        binder.bind(view, new VideoAdConverter(null).convert(response(adType, 5, "/bg.png", common)));
        return view;
    }

    @Test
    public void convertLoadsBackgroundAndIconAndReleaseRecyclesTheBackground() throws Throwable {
        VideoAdConverter converter = new VideoAdConverter(null);
        // A pause ad loads both images; the 3-pixel width and 2-pixel height come from the served
        // PNG.
        VideoAdData data = (VideoAdData) converter.convert(response(AdType.VIDEO_PAUSE.getCode(), 5, "/bg.png"));
        Bitmap background = data.getBackgroundBitmap();
        assertEquals(3, background.getWidth());
        assertEquals(2, data.getIconBitmap().getHeight());

        // release recycles the background bitmap and clears it from the data.
        converter.release(data);
        assertTrue(background.isRecycled());
        assertNull(data.getBackgroundBitmap());
    }

    @Test
    public void convertRefusesAdsThatCannotPlay() throws Throwable {
        VideoAdConverter converter = new VideoAdConverter(null);
        // Each of these is refused with AdException: no content, zero seconds, or a pause ad whose
        // background cannot be loaded.
        DalsariaAdResponseNetEntity empty = response(AdType.SPLASH.getCode(), 5, "/bg.png");
        set(empty.getAdInfo(), "contentList", Collections.emptyList());
        assertThrows(AdException.class, () -> converter.convert(empty));
        assertThrows(AdException.class, () -> converter.convert(response(AdType.SPLASH.getCode(), 0, "/bg.png")));
        assertThrows(AdException.class, () -> converter.convert(response(AdType.VIDEO_PAUSE.getCode(), 5, "/none")));
        // 开屏不加载背景
        assertNull(((VideoAdData) converter.convert(response(AdType.SPLASH.getCode(), 5, "/none"))).getBackgroundBitmap());

        // A pre-roll ad converts while a network is active; after the active network is removed,
        // the same call is refused.
        assertNotNull(converter.convert(response(AdType.VIDEO_PRE.getCode(), 5, "/bg.png")));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertThrows(AdException.class, () -> converter.convert(response(AdType.VIDEO_PRE.getCode(), 5, "/bg.png")));
    }

    @Test
    public void bindReachesListenerAndCallbackAndUnbindStops() throws Throwable {
        final List<Object> bound = new ArrayList<>();
        // The binding callback records the binder, the bound view and an "unbind" marker, in that
        // order.
        style.setBindingCallback(new BindingCallback() {
            public void onBind(ViewBinder binder, com.dalsaria.euthenia.core.view.model.AdModel model, WeakReference viewRef) {
                bound.add(binder);
                bound.add(viewRef.get());
            }

            public void onUnbind() {
                bound.add("unbind");
            }
        });
        VideoAdLayout view = bind(style, AdType.SPLASH.getCode());
        // Binding with the shared style sends exactly one "bound" event, and onBind receives this
        // style and the created layout.
        assertEquals(Collections.singletonList("bound"), events);
        assertSame(style, bound.get(0));
        assertSame(view, bound.get(1));

        ShadowVideoView video = shadowOf(view.getVideoView());
        // unbind calls onUnbind, stops the video, clears its prepared listener and drops the icon
        // view.
        style.unbind(view);
        assertEquals("unbind", bound.get(2));
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertNull(video.getOnPreparedListener());
        assertNull(view.getAppIconView());
    }

    @Test
    public void failedBindReachesOnErrorWithBindException() throws Throwable {
        // Overriding startPlayback to report failure makes bind send onError with a BindException
        // instead of "bound".
        VideoAdStyle failing = new VideoAdStyle() {
            @Override
            protected boolean startPlayback(VideoAdLayout container, VideoAdData data) {
                return false;
            }
        };
        failing.setEventListener(listener);
        bind(failing, AdType.SPLASH.getCode());
        assertEquals(Collections.singletonList("error BindException"), events);
    }

    @Test
    public void okOnClickableSplashClicksAndOpensThePageLater() throws Throwable {
        // The AdStyleView result is not kept; the page opened later is looked up among the
        // activities this activity started.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AdStyleView(activity, new AdConfig(), new AdEventListener() {
        });
        VideoAdLayout view = bind(style, AdType.SPLASH.getCode(), "styleType", AdStyle.SPLASH.getCode(),
                "clickable", true, "jumpUrl", " page.example/a ");

        assertTrue(style.onKey(view, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals("click", events.get(1));
        // Nothing opens after 499 ms and the page opens at 500 ms, which places the open exactly
        // 500 ms after the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://page.example/a", opened.getDataString());
    }

    @Test
    public void closeKeysFollowTheirRules() throws Throwable {
        // duration 5000 and delay 100 give a close window of 4900 ms.
        VideoAdLayout view = bind(style, AdType.SPLASH.getCode(), "styleType", AdStyle.SPLASH.getCode(),
                "duration", 5000, "delay", 100);
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // DPAD_RIGHT is consumed, but while the style is not enabled it adds no event, so only
        // "bound" is recorded.
        assertTrue(style.onKey(view, KeyEvent.KEYCODE_DPAD_RIGHT, right));
        assertEquals(1, events.size());
        style.setEnabled(true);
        // Once enabled, the same key closes the ad.
        style.onKey(view, KeyEvent.KEYCODE_DPAD_RIGHT, right);
        assertEquals("close", events.get(1));
        // 超过 duration - delay 后不再关闭
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4901));
        // Past 4900 ms a further DPAD_RIGHT adds nothing, so the count stays at two.
        style.onKey(view, KeyEvent.KEYCODE_DPAD_RIGHT, right);
        assertEquals(2, events.size());
        // 开屏吞掉其他按键
        assertTrue(style.onKey(view, KeyEvent.KEYCODE_DPAD_LEFT, right));

        VideoAdStyle saver = new VideoAdStyle();
        // The screen-saver style has no listener while binding, so no "bound" is recorded for it.
        VideoAdLayout saverView = bind(saver, AdType.SPLASH.getCode(), "styleType", AdStyle.SCREEN_SAVER.getCode());
        // BACK is not consumed here and, with no listener yet, records nothing.
        assertFalse(saver.onKey(saverView, KeyEvent.KEYCODE_BACK, right));
        saver.setEventListener(listener);
        saver.onKey(saverView, KeyEvent.KEYCODE_BACK, right);
        // With the listener set, BACK closes; it lands at index 2 after the first style's "bound"
        // and "close".
        assertEquals("close", events.get(2));
    }

    @Test
    public void bindPlaysCachedSplashVideoAndPreparedStartsAndClearsBackground() throws Throwable {
        VideoAdLayout view = bind(style, AdType.SPLASH.getCode());
        ShadowVideoView video = shadowOf(view.getVideoView());
        // A splash ad plays the cached file named after the content id and starts at once.
        assertEquals(new File(context.getCacheDir(), "c1").getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        VideoAdStyle pauseStyle = new VideoAdStyle();
        pauseStyle.setEventListener(listener);
        VideoAdLayout pause = bind(pauseStyle, AdType.VIDEO_PAUSE.getCode());
        // A pause ad streams the remote URL and shows the background and icon images.
        assertEquals("http://video.example/v.mp4", shadowOf(pause.getVideoView()).getVideoPath());
        assertNotNull(((BitmapDrawable) pause.getBackgroundView().getDrawable()).getBitmap());
        assertNotNull(((BitmapDrawable) pause.getAppIconView().getDrawable()).getBitmap());

        final List<String> started = new ArrayList<>();
        // A MediaPlayer subclass counts start() calls when the prepared listener fires.
        shadowOf(pause.getVideoView()).getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public void start() {
                started.add("start");
            }
        });
        assertEquals(1, started.size());
        // Preparing starts playback exactly once and clears the background bitmap.
        assertNull(((BitmapDrawable) pause.getBackgroundView().getDrawable()).getBitmap());
        assertEquals(Arrays.asList("bound", "bound"), events);
    }

    @Test
    public void completionFinishesAndReleases() throws Throwable {
        VideoAdLayout view = bind(style, AdType.SPLASH.getCode());
        ShadowVideoView video = shadowOf(view.getVideoView());
        // Completion reports "finished", stops the video and drops the ad text view.
        video.getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals("finished", events.get(1));
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertNull(view.getAdTextTv());
    }

    @Test
    public void errorFailsAndDropsTheCachedVideoThroughThePresenter() throws Throwable {
        File cached = new File(context.getCacheDir(), "c1");
        // The cached file for "c1" is created first, so its deletion can be seen even though a
        // pause ad streams the remote URL.
        assertTrue(cached.createNewFile());
        VideoAdLayout view = bind(style, AdType.VIDEO_PAUSE.getCode());
        // The error listener returns false, reports the failure as AdException and deletes the
        // cached file.
        assertFalse(shadowOf(view.getVideoView()).getOnErrorListener().onError(new MediaPlayer(), 1, 0));
        assertEquals("failed AdException", events.get(1));
        assertFalse(cached.exists());
    }
}
