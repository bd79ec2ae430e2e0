/*
 * Runs MainActivity under Robolectric at a fixed phone size against a local HTTP server that
 * answers its chart requests, and checks its PollUpView through reflection, synthetic touch events
 * and pixels drawn into a bitmap. startServer runs before each test and points the JVM's HTTP
 * proxy at the server. Each test then calls start(), pumps the main looper and inspects state or
 * frames. The fields status, reply and hold decide the server's next answers. They are read on the
 * server's handler thread and set on the test thread.
 */
package com.bridetra.pollup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The fixed qualifiers keep the view's size the same on every run, so pixel positions, swipe
 * distances and scroll limits stay the same too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest {
    /**
     * ARGB colors expected at pixel (5,5) near the top-left corner, which shows the current page's
     * background once the intro is over.
     */
    private static final int DEM_COLOR = 0xff005292;
    private static final int GOP_COLOR = 0xffa7182f;
    private static final int WHITE = 0xffffffff;
    /**
     * Footer text while a request is pending; it must match the app's string exactly, including
     * the ellipsis character.
     */
    private static final String LOADING = "Loading poll data …";

    private HttpServer server;
    /**
     * HTTP status the handler sends with every reply.
     */
    private int status = 200;
    /**
     * Body override for the handler; null means a chart generated by chart(int).
     */
    private String reply;
    /**
     * A latch with count 0 lets replies go out at once; a test installs a count of 1 to hold them
     * back.
     */
    private CountDownLatch hold = new CountDownLatch(0);
    private ActivityController<MainActivity> controller;
    private PollUpView view;
    /**
     * Shared down time that each ACTION_DOWN moves forward by 10000, so every gesture gets a later
     * start than the previous one.
     */
    private long downTime;

    /** A chart with the given number of named rows, then one whose name parts are null. */
    private static String chart(int rows) {
        // The reply is an array holding one chart object, whose estimates list is built below.
        final StringBuilder json = new StringBuilder("[{\"last_updated\":\"2016-03-01T18:45:12.000Z\",\"estimates\":[");
        // Row i gets value i and last name "Row" + i, so chart(1) yields "Ada Row1" at 1, and the
        // final row yields "Undecided" at 7.7.
        for (int i = 1; i <= rows; i++) {
            json.append("{\"value\":").append(i).append(",\"first_name\":\"Ada\",\"last_name\":\"Row").append(i).append("\",\"choice\":\"x\"},");
        }
        // The loop's trailing comma is followed by this last entry, so the JSON stays valid; with
        // zero rows, only this entry remains.
        return json + "{\"value\":7.7,\"first_name\":null,\"last_name\":null,\"choice\":\"Undecided\"}]}]";
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pollster/api/charts.json", exchange -> {
            try {
                // The result of await is ignored, so after 10 seconds the reply goes out even if
                // the latch was never released.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // A query that names "dem-primary" gets a 1-row chart; any other query gets 12 rows,
            // which with the null-named row makes 13.
            final String chart = reply != null ? reply : chart(exchange.getRequestURI().getQuery().contains("dem-primary") ? 1 : 12);
            final byte[] body = chart.getBytes("UTF-8");
            // The length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Requests for http URLs now go through this server, which dispatches them by path to the
        // context above.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // Clearing both properties keeps the proxy from reaching later tests that run in the same
        // JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void start() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // view has been laid out and has a size.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        view = controller.get().content;
    }

    /**
     * Tries a declared field first and falls back to a no-argument declared method of the same
     * name. "mDemNames" reads a field, and "getDemFooterText" calls a method. Only PollUpView's
     * own members are found.
     */
    private Object read(String member) throws Exception {
        try {
            final Field field = PollUpView.class.getDeclaredField(member);
            field.setAccessible(true);
            return field.get(view);
        } catch (NoSuchFieldException e) {
            final Method method = PollUpView.class.getDeclaredMethod(member);
            method.setAccessible(true);
            return method.invoke(view);
        }
    }

    private void awaitReplies() throws Exception {
        // At most 500 rounds of 20 ms, about 10 seconds, each running the main looper's queued
        // tasks. The loop stops once neither footer shows the loading text. On timeout it returns
        // quietly and the assertions that follow fail.
        for (int i = 0; i < 500 && (LOADING.equals(read("getDemFooterText")) || LOADING.equals(read("getGopFooterText"))); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Draws the view frame after frame for the given time, as the animations need, and returns the last frame. */
    private Bitmap frames(long millis) throws Exception {
        // The bitmap matches the view's size. Each round erases it to transparent before drawing,
        // so the result holds only the last frame.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Wall-clock time with a 10 ms sleep per round, so frames(400) draws about 40 frames. The
        // do-while means frames(0) still draws exactly one.
        final long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            bitmap.eraseColor(0);
            canvas.save();
            view.draw(canvas);
            canvas.restore();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return bitmap;
    }

    private void touch(int action, float x, float y, long at) {
        if (action == MotionEvent.ACTION_DOWN) downTime += 10000;
        // The event time is downTime plus at, so at is milliseconds since the gesture's down, and
        // its spacing makes a drag fast or slow.
        final MotionEvent event = MotionEvent.obtain(downTime, downTime + at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Presses and releases at the center of the named RectF member, 50 ms apart and without
     * moving.
     */
    private void tap(String area) throws Exception {
        final RectF rect = (RectF) read(area);
        touch(MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0);
        touch(MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 50);
    }

    /** A horizontal drag through the content area by the given share of the width, slow or as a fling. */
    private void swipe(float share, boolean fling) throws Exception {
        final float y = ((RectF) read("mContentArea")).centerY();
        final float x = view.getWidth() / 2f;
        // A positive share drags left. For example, share 0.3 gives dx = -0.3 × width, so the
        // finger ends 50 px plus 0.3 × width left of the middle.
        final float dx = -share * view.getWidth();
        final float end = x + Math.signum(dx) * 50 + dx;
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        // The first 50 px step in the drag's direction comes before the main movement.
        touch(MotionEvent.ACTION_MOVE, x + Math.signum(dx) * 50, y, 10);
        // A fling reaches its end point 30 ms after the down and lifts at 40 ms. A slow drag
        // reaches it at 200 ms and lifts at 800 ms.
        touch(MotionEvent.ACTION_MOVE, end, y, fling ? 30 : 200);
        // A slow drag is held still before the release.
        touch(MotionEvent.ACTION_MOVE, end, y, fling ? 35 : 700);
        touch(MotionEvent.ACTION_UP, end, y, fling ? 40 : 800);
    }

    /**
     * Samples the pixel at the drawable's bounds center, to tell whether a logo shows against the
     * background.
     */
    private static int center(Bitmap bitmap, Drawable drawable) {
        final Rect bounds = drawable.getBounds();
        return bitmap.getPixel(bounds.centerX(), bounds.centerY());
    }

    private int stripe(Bitmap bitmap, String button) throws Exception {
        final RectF rect = (RectF) read(button);
        // Samples 3 px above the button's bottom edge. The selected button shows white there, and
        // the other button shows the page color.
        return bitmap.getPixel((int) rect.centerX(), (int) rect.bottom - 3);
    }

    @Test
    public void launchAnimatesTheScreenIn() throws Exception {
        start();
        // The very first frame is still white at (5,5); after 2 seconds of frames the Democratic
        // color fills it.
        assertEquals(WHITE, frames(0).getPixel(5, 5));

        final Bitmap screen = frames(2000);
        assertEquals(DEM_COLOR, screen.getPixel(5, 5));
        assertEquals(WHITE, center(screen, (Drawable) read("mAppLogo")));
        assertNotEquals(DEM_COLOR, center(screen, (Drawable) read("mDemLogo")));
        assertNotEquals(DEM_COLOR, center(screen, (Drawable) read("mGopLogo")));
        assertEquals(WHITE, stripe(screen, "mDemButton"));
        assertEquals(DEM_COLOR, stripe(screen, "mGopButton"));
    }

    @Test
    public void bothListsLoadFromTheChartApi() throws Exception {
        // With UTC as the default, the chart's 18:45 UTC timestamp must format as "6:45".
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        start();
        awaitReplies();

        assertEquals(Arrays.asList("Ada Row1", "Undecided"), read("mDemNames"));
        assertEquals(Arrays.asList("1%", "7.7%"), read("mDemRatings"));
        // 12 generated rows plus the null-named row make 13, so index 12 is the "Undecided" row.
        assertEquals(13, ((List<?>) read("mGopNames")).size());
        assertEquals("Undecided", ((List<?>) read("mGopNames")).get(12));
        for (String footer : new String[] {(String) read("getDemFooterText"), (String) read("getGopFooterText")}) {
            // Only the prefix and suffix are compared; the text between them is left unchecked.
            assertEquals("Updated at 6:45", footer.substring(0, 15));
            assertEquals(" on 3/1/16", footer.substring(footer.length() - 10));
        }
    }

    @Test
    public void footerShowsLoadingThenTheMappedError() throws Exception {
        // Holding the replies keeps both footers on the loading text until countDown releases the
        // handler.
        hold = new CountDownLatch(1);
        status = 500;
        start();
        assertEquals(LOADING, read("getDemFooterText"));
        assertEquals(LOADING, read("getGopFooterText"));

        hold.countDown();
        awaitReplies();
        final String unknown = "An unknown error has occurred communicating with the server. Please try again later.";
        assertEquals(unknown, read("getDemFooterText"));
        assertEquals(unknown, read("getGopFooterText"));

        // A reply that parses but lacks the chart, or whose date can't be read, shows the same
        // message instead of stopping the app.
        status = 200;
        for (String malformed : new String[] {"[]", "[{\"last_updated\":\"March\",\"estimates\":[]}]"}) {
            reply = malformed;
            start();
            awaitReplies();
            assertEquals(unknown, read("getDemFooterText"));
        }

        // Without the proxy the app's host cannot be resolved here.
        System.clearProperty("http.proxyHost");
        start();
        awaitReplies();
        assertEquals("You don't appear to be connected to the internet.", read("getDemFooterText"));
        assertEquals("You don't appear to be connected to the internet.", read("getGopFooterText"));
    }

    @Test
    public void headerButtonSwitchesPartyWithARipple() throws Exception {
        start();
        frames(1000);

        final RectF gop = (RectF) read("mGopButton");
        // Only the press is sent. Frames taken during it show the ripple part way: the top of the
        // GOP button already has the GOP color, while (5,5) shows neither page color.
        touch(MotionEvent.ACTION_DOWN, gop.centerX(), gop.centerY(), 0);
        final Bitmap ripple = frames(150);
        assertEquals(GOP_COLOR, ripple.getPixel((int) gop.centerX(), (int) gop.top + 3));
        assertNotEquals(DEM_COLOR, ripple.getPixel(5, 5));
        assertNotEquals(GOP_COLOR, ripple.getPixel(5, 5));
        // Outside the circle the logos still draw.
        assertNotEquals(ripple.getPixel(5, 5), center(ripple, (Drawable) read("mDemLogo")));
        // The release after 150 ms completes the switch, and 400 ms of frames lets it settle.
        touch(MotionEvent.ACTION_UP, gop.centerX(), gop.centerY(), 150);

        Bitmap screen = frames(400);
        assertEquals(GOP_COLOR, screen.getPixel(5, 5));
        assertEquals(WHITE, stripe(screen, "mGopButton"));
        assertEquals(GOP_COLOR, stripe(screen, "mDemButton"));

        tap("mDemButton");
        screen = frames(400);
        assertEquals(DEM_COLOR, screen.getPixel(5, 5));
        assertEquals(WHITE, stripe(screen, "mDemButton"));
    }

    @Test
    public void swipeSnapsToTheNearerPageAndFlingsInItsDirection() throws Exception {
        start();
        frames(1000);

        // A drag of 0.3 × width snaps back to the Democratic page. A drag of 0.7 × width settles
        // on the GOP page. A short -0.2 fling returns to the Democratic page, because the fling's
        // direction decides.
        swipe(0.3f, false);
        assertEquals(DEM_COLOR, frames(400).getPixel(5, 5));
        swipe(0.7f, false);
        assertEquals(GOP_COLOR, frames(400).getPixel(5, 5));
        swipe(-0.2f, true);
        assertEquals(DEM_COLOR, frames(400).getPixel(5, 5));
    }

    @Test
    public void longListScrollsWithinItsBoundsAndFlings() throws Exception {
        start();
        awaitReplies();
        tap("mGopButton");
        frames(400);

        final RectF content = (RectF) read("mContentArea");
        // The largest scroll offset for 13 rows: total row height plus padding, minus the visible
        // content height. Scrolling must stay within [0, max].
        final float max = 13 * (float) read("mLineGap") + (float) read("mPadding") - content.height();
        final float x = content.centerX();
        final float y = content.centerY();
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        touch(MotionEvent.ACTION_MOVE, x, y - 100, 10);
        // Dragging 5000 px up overshoots, so the scroll must stop at max. Dragging 5000 px down
        // must stop at 0, and releasing there keeps 0.
        touch(MotionEvent.ACTION_MOVE, x, y - 5000, 300);
        assertEquals(max, (float) read("mGopYScroll"), 0.01f);
        touch(MotionEvent.ACTION_MOVE, x, y + 5000, 600);
        assertEquals(0, (float) read("mGopYScroll"), 0.01f);
        touch(MotionEvent.ACTION_UP, x, y + 5000, 1200);
        assertEquals(0, (float) read("mGopYScroll"), 0.01f);

        // A quick upward drag, about 150 px every 10 ms and lifted at 30 ms. Within 400 ms of
        // frames the fling must carry the list to max.
        touch(MotionEvent.ACTION_DOWN, x, y, 0);
        touch(MotionEvent.ACTION_MOVE, x, y - 100, 10);
        touch(MotionEvent.ACTION_MOVE, x, y - 250, 20);
        touch(MotionEvent.ACTION_UP, x, y - 400, 30);
        frames(400);
        assertEquals(max, (float) read("mGopYScroll"), 0.01f);
    }

    @Test
    public void footerOpensTheCurrentPartysPollPage() throws Exception {
        start();
        // The Democratic page is current right after start. getNextStartedActivity removes the
        // intent it returns, so the final assertNull sees only intents started later.
        tap("mFooterArea");
        assertEquals("http://elections.huffingtonpost.com/pollster/2016-national-democratic-primary",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());

        tap("mGopButton");
        frames(400);
        tap("mFooterArea");
        final Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://elections.huffingtonpost.com/pollster/2016-national-gop-primary", intent.getDataString());

        // Sliding off the footer cancels the press.
        final RectF footer = (RectF) read("mFooterArea");
        touch(MotionEvent.ACTION_DOWN, footer.centerX(), footer.centerY(), 0);
        // The finger leaves the footer 200 px above its top edge before it lifts.
        touch(MotionEvent.ACTION_MOVE, footer.centerX(), footer.top - 200, 50);
        touch(MotionEvent.ACTION_UP, footer.centerX(), footer.top - 200, 100);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void logoAreaOpensTheMakersSite() throws Exception {
        start();
        // The logo drawable's bounds serve as the tap target.
        final Rect logo = ((Drawable) read("mAppLogo")).getBounds();
        touch(MotionEvent.ACTION_DOWN, logo.centerX(), logo.centerY(), 0);
        touch(MotionEvent.ACTION_UP, logo.centerX(), logo.centerY(), 50);
        final Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.app-maker.example", intent.getDataString());
    }

    @Test
    public void recreationKeepsTheNearerWholePage() throws Exception {
        start();
        frames(1000);
        final float y = ((RectF) read("mContentArea")).centerY();
        // The drag covers 0.7 × width to the left and is never released, so recreation happens
        // mid-drag.
        touch(MotionEvent.ACTION_DOWN, 900, y, 0);
        touch(MotionEvent.ACTION_MOVE, 850, y, 10);
        touch(MotionEvent.ACTION_MOVE, 850 - 0.7f * view.getWidth(), y, 100);

        controller.recreate();
        // recreate() builds a new activity, so the view must be fetched again.
        view = controller.get().content;
        assertEquals(GOP_COLOR, frames(1000).getPixel(5, 5));
    }

    @Test
    public void resumeReplaysTheIntro() throws Exception {
        start();
        assertEquals(DEM_COLOR, frames(1000).getPixel(5, 5));
        // Pausing and resuming restarts the intro, so the first frame after resume is white again.
        controller.pause().resume();
        assertEquals(WHITE, frames(0).getPixel(5, 5));
    }
}
