/*
 * A custom Android view that shows two ranked candidate lists, one per party, with a coloured
 * header, party buttons and a status footer. The constructor starts two network requests. Each
 * response fills a pair of name and rating lists and a status string, then measureFooter
 * recomputes the footer and content rectangles. onDraw works as a time-driven state machine: it
 * reads the animation, fling and press fields that onTouchEvent and the gesture listener set,
 * interpolates mCurrentPage and the scroll offsets, and calls invalidate until each animation
 * ends. onLayout must run before drawing, because it places the buttons, logos and header.
 */
package com.bridetra.pollup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NoCache;

import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollUpView extends View {
    private static final String API_SOURCE = "Data provided by HuffPOST POLLSTER";
    private static final long LONG_CLICK_TIME = 1000;
    private static final long ANIMATE_IN_DELAY = 600;
    private static final String FOOTER_JOINER = "   •   ";
    private static final float ANIMATION_SPEED = 1.0f;
    /**
     * Parses the server's last-updated timestamps. The quoted Z is a literal, not a zone pattern,
     * so the static block below sets the zone to UTC.
     */
    private static final SimpleDateFormat SERVER_DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /**
     * With ANIMATION_SPEED at 1 these evaluate to fixed millisecond values, all counted from
     * mAnimateInTime. For example, the header grows over 300 ms, the footer starts at 150 ms and
     * lasts 150 ms, and the stripe starts at 850 ms and lasts 200 ms. The logos start at 300, 500
     * and 700 ms and each fades in over 600 ms.
     */
    private static final long HEADER_ANIMATION_DURATION = Math.round(225 + 75 * ANIMATION_SPEED);
    private static final long FOOTER_ANIMATION_DELAY = Math.round(75 + 75 * ANIMATION_SPEED);
    private static final long FOOTER_ANIMATION_DURATION = Math.round(75 + 75 * ANIMATION_SPEED);
    private static final long STRIPE_ANIMATION_DELAY = Math.round(525 + 325 * ANIMATION_SPEED);
    private static final long STRIPE_ANIMATION_DURATION = Math.round(-50 + 250 * ANIMATION_SPEED);
    private static final long DEM_ANIMATION_DELAY = Math.round(225 + 75 * ANIMATION_SPEED);
    private static final long APP_ANIMATION_DELAY = Math.round(325 + 175 * ANIMATION_SPEED);
    private static final long GOP_ANIMATION_DELAY = Math.round(425 + 275 * ANIMATION_SPEED);
    private static final long LOGO_ANIMATION_DURATION = Math.round(75 + 525 * ANIMATION_SPEED);
    private static final long FOOTER_TEXT_ANIMATION_DELAY = Math.round(225 + 75 * ANIMATION_SPEED);
    private static final long FOOTER_TEXT_ANIMATION_DURATION = Math.round(75 + 525 * ANIMATION_SPEED);
    private static final long TEXT_ANIMATION_TOP_DELAY = Math.round(225 + 75 * ANIMATION_SPEED);
    private static final long TEXT_ANIMATION_BOTTOM_DELAY = Math.round(525 + 175 * ANIMATION_SPEED);
    private static final long TEXT_ANIMATION_DURATION = Math.round(75 + 525 * ANIMATION_SPEED);
    /**
     * Page slide length in ms, also the upper bound for a horizontal fling and the length past
     * which a vertical fling is shortened.
     */
    private static final long ANIMATE_PAGE_TIME = 300;

    private static final int BACKGROUND_COLOR = 0xffffffff;
    private static final int HEADER_TEXT_COLOR = 0xffffffff;
    private static final int LIST_TEXT_COLOR = 0xff000000;

    /**
     * Hue, saturation and value, each in 0..1, used only by the blend in getCurrentColor. At exact
     * pages 0 and 1 the ARGB constants are returned instead.
     */
    private static final float DEM_H = 0.5730594f;
    private static final float DEM_S = 1.00f;
    private static final float DEM_V = 0.57254905f;
    private static final int DEM_COLOR = 0xff005292;

    private static final float GOP_H = 0.97319347f;
    private static final float GOP_S = 0.8562874f;
    private static final float GOP_V = 0.654902f;

    private static final int GOP_COLOR = 0xffa7182f;

    private static final String DEM = "Democrats";
    private static final String GOP = "Republicans";
    private static final String LOADING_POLL_DATA = "Loading poll data …";

    private RequestQueue mRequestQueue;

    private String mDemError;
    private String mDemLastUpdated;
    private String mGopError;
    private String mGopLastUpdated;

    private final RectF mDemButton = new RectF();
    private final RectF mGopButton = new RectF();
    private final RectF mContentArea = new RectF();
    private final RectF mHeaderArea = new RectF();
    private final RectF mFooterArea = new RectF();
    private final RectF mCircleRect = new RectF();
    private final RectF mTmpRect = new RectF();

    private final PointF mDemTextPosition = new PointF();
    private final PointF mGopTextPosition = new PointF();
    /**
     * The last touch point. Moves and direction locks reset it, so vertical scrolling works from
     * the delta since the previous event.
     */
    private final PointF mTouchStart = new PointF();
    private final PointF mFooterTextPosition = new PointF();

    private final Path mTmpPath = new Path();

    private Drawable mAppLogo;
    private Drawable mDemLogo;
    private Drawable mGopLogo;

    private Drawable mShadow;

    /**
     * Names and ratings are parallel lists that share indexes. readJson fills both together, and
     * drawCandidates reads index i from each.
     */
    private final ArrayList<String> mDemNames = new ArrayList<>();
    private final ArrayList<String> mGopNames = new ArrayList<>();
    private final ArrayList<String> mDemRatings = new ArrayList<>();
    private final ArrayList<String> mGopRatings = new ArrayList<>();

    private final Paint mPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);

    /**
     * Zero means the intro animation has not been scheduled. The next onDraw sets it 600 ms ahead,
     * and every fade-in timing is measured from it.
     */
    private long mAnimateInTime;
    private Typeface mRobotoLight;
    private Typeface mRobotoMedium;
    private float mHeaderFontSize;
    private float mListFontSize;
    private float mFooterFontSize;
    private float mCircleDiameter;
    private float mStripeHeight;

    private float mPadding;
    /**
     * Vertical distance between list rows: one circle diameter plus one padding.
     */
    private float mLineGap;
    private float mAppLogoHeight;
    private float mAppLogoWidth;
    private float mPartyLogoWidth;
    private float mPartyLogoHeight;
    private float mPartyButtonWidth;
    private float mPartyButtonHeight;
    /**
     * Bottom edge of the header in pixels, rounded up to a whole pixel in construct. The content
     * area starts here.
     */
    private float mHeaderBottom;

    private boolean mIsScrollingY;
    private boolean mIsScrollingX;
    /**
     * Page position. 0 shows the first list, 1 shows the second, and values in between mean the
     * lists are sliding. It also drives the colour blend and the stripe offset.
     */
    private float mCurrentPage;

    /**
     * The page at the start of a button press or drag. mTouchEndPage is the page a button press
     * heads to.
     */
    private float mTouchStartPage;
    private int mTouchEndPage;
    private long mTouchTime;

    private long mAnimationStartTime;
    private float mAnimationInitialValue;
    private int mAnimationFinalValue;
    private long mAnimationDuration;

    /**
     * The ripple radius already reached while a button was held, so the release animation
     * continues the ripple from there.
     */
    private float mAnimationRippleStart;

    private boolean mDemIsPressing;
    private boolean mGopIsPressing;
    private boolean mFooterIsPressing;
    private boolean mHexIsPressing;

    private float mGopTextWidth;
    private float mDemTextWidth;

    /**
     * Set on a touch down in the content area. mIsScrollingX and mIsScrollingY lock the drag
     * direction once the touch passes the slop.
     */
    private boolean mIsScrolling;
    private float mDemYScroll;
    private float mGopYScroll;

    private boolean mIsTwoLineFooter;

    private int mTouchSlop;
    private int mMinimumVelocity;
    private int mMaximumVelocity;

    private GestureDetector mGestureDetector;
    private int mShadowHeight;

    /**
     * The fling animates the scroll offset of whichever list is nearer on screen, from
     * mFlingStartY to mFlingEndY over mFlingDuration ms.
     */
    private boolean mIsFlinging;
    private long mFlingStartTime;
    private float mFlingStartY;
    private float mFlingEndY;
    private float mFlingDuration;

    /**
     * A null value means a page animation without a ripple, as after a drag or fling. A colour
     * makes onDraw grow a clipped circle of that colour.
     */
    private Integer mRippleColor;
    private boolean mIsAnimating;
    /**
     * True when the fling is short enough to run at constant speed. Otherwise onDraw uses the
     * eased curve.
     */
    private boolean mLinearScroll;
    private boolean mIsAnimatingIn;

    private Runnable _invalidate = new Runnable() {
        @Override public void run() {
            invalidate();
        }
    };

    static {
        // Without this the timestamps would be read in the device's zone and shifted by its
        // offset.
        SERVER_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public PollUpView(Context context) {
        super(context);
        construct();
    }

    public PollUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct();
    }

    public PollUpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        construct();
    }

    // Blends the two party colours in HSV space according to the current page position.
    private int getCurrentColor() {
        // Exact pages return the fixed colours. The else branch is standard HSV to RGB conversion
        // on a linear blend of the two HSV triples. For example, at page 0.5 h≈0.773, so i=4 and
        // f≈0.639; with s≈0.928 and v≈0.614, case 4 gives r≈0.408, g≈0.044, b≈0.614, which becomes
        // about 104, 11, 157.
        if (mCurrentPage == 0) {
            return DEM_COLOR;
        } else if (mCurrentPage == 1) {
            return GOP_COLOR;
        } else {
            final float h = DEM_H * (1.0f - mCurrentPage) + GOP_H * mCurrentPage;
            final float s = DEM_S * (1.0f - mCurrentPage) + GOP_S * mCurrentPage;
            final float v = DEM_V * (1.0f - mCurrentPage) + GOP_V * mCurrentPage;

            final int i = (int) Math.floor(h * 6);
            final float f = 6 * h - i;
            final float p = v * (1 - s);
            final float q = v * (1 - f * s);
            final float t = v * (1 - (1 - f) * s);

            final float r;
            final float g;
            final float b;
            switch (i % 6) {
                case 0: r = v;     g = t;     b = p;     break;
                case 1: r = q;     g = v;     b = p;     break;
                case 2: r = p;     g = v;     b = t;     break;
                case 3: r = p;     g = q;     b = v;     break;
                case 4: r = t;     g = p;     b = v;     break;
                case 5: r = v;     g = p;     b = q;     break;
                default: throw new RuntimeException();
            }

            return 0xff000000 | (Math.round(r * 0xff) << 16) | (Math.round(g * 0xff) << 8) | Math.round(b * 0xff);
        }
    }

    /**
     * Grows the header from its top to its full bottom on the eased curve. Before the start time
     * the percentage is negative, and interpolateBezier clamps that to the start value.
     */
    private float getHeaderAreaBottom(long now) {
        float headerPercent = getPercentDone(now, mAnimateInTime, HEADER_ANIMATION_DURATION);
        return interpolateScroll(headerPercent, mHeaderArea.top, mHeaderArea.bottom);
    }

    /**
     * Slides the footer's top edge up from the view bottom to its measured top.
     */
    private float getFooterAreaTop(long now) {
        float footerPercent = getPercentDone(now, mAnimateInTime + FOOTER_ANIMATION_DELAY, FOOTER_ANIMATION_DURATION);
        return interpolateScroll(footerPercent, mFooterArea.bottom, mFooterArea.top);
    }

    private float getStripeHeight(long now) {
        float stripePercent = getPercentDone(now, mAnimateInTime + STRIPE_ANIMATION_DELAY, STRIPE_ANIMATION_DURATION);
        return interpolateScroll(stripePercent, 0, mStripeHeight);
    }

    /**
     * Saves only the nearest whole page, so a half-finished slide is restored snapped. For
     * example, 0.6 is stored as 1.
     */
    public void saveInstanceState(Bundle bundle) {
        bundle.putFloat("mCurrentPage", mCurrentPage > 0.5f ? 1 : 0);
    }

    public void restoreInstanceState(Bundle bundle) {
        mCurrentPage = bundle.getFloat("mCurrentPage", 0.0f);
    }

    /**
     * The next onDraw sees zero, schedules a new in-time and replays the whole intro sequence.
     */
    public void reanimate() {
        mAnimateInTime = 0;
    }

    private void construct() {
        // The queue uses no cache, so every request goes to the network. It is started before the
        // two requests are added.
        mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();

        retryGopRequest();
        retryDemRequest();

        mRobotoLight = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Light.ttf");
        mRobotoMedium = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Medium.ttf");
        mPaint.setTypeface(mRobotoLight);

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        mHeaderFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, dm);
        mListFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 25, dm);
        mFooterFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, dm);
        mCircleDiameter = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 43, dm);

        mAppLogo = getResources().getDrawable(R.drawable.logo);
        mDemLogo = getResources().getDrawable(R.drawable.dem);
        mGopLogo = getResources().getDrawable(R.drawable.gop);

        mShadow = getResources().getDrawable(R.drawable.shadow);

        mShadowHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm));
        mStripeHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm);

        mPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm);
        mAppLogoHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, dm);

        mPartyLogoWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        // Logo widths are derived from the drawables' intrinsic aspect ratios. For example, a 200
        // by 100 logo at 41 dp high becomes 82 dp wide.
        mAppLogoWidth = mAppLogoHeight * mAppLogo.getIntrinsicWidth() / mAppLogo.getIntrinsicHeight();

        mPartyLogoHeight = mPartyLogoWidth * mGopLogo.getIntrinsicHeight() / mGopLogo.getIntrinsicWidth();
        // A party button holds a padding above and below the logo plus room for the selection
        // stripe at its bottom.
        mPartyButtonHeight = mPartyLogoHeight + 2 * mPadding + mStripeHeight;
        mHeaderBottom = mPadding + mAppLogoHeight + mPartyButtonHeight;
        // Adding 0.99 and truncating rounds up to a whole pixel, for example 123.4 becomes 124, so
        // header and content share an integer edge.
        mHeaderBottom = (int) (mHeaderBottom + 0.99f);

        mPaint.setTextSize(mHeaderFontSize);
        // Widths are measured at header size and the light typeface, which are the settings onDraw
        // uses for the button labels.
        mDemTextWidth = mPaint.measureText(DEM);
        mGopTextWidth = mPaint.measureText(GOP);

        mLineGap = mCircleDiameter + mPadding;

        mCircleRect.set(mPadding, mPadding, mPadding + mCircleDiameter, mPadding + mCircleDiameter);

        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        mTouchSlop = vc.getScaledTouchSlop();
        mMinimumVelocity = vc.getScaledMinimumFlingVelocity();
        mMaximumVelocity = vc.getScaledMaximumFlingVelocity();

        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a drag already locked to one direction is handled here. A diagonal swipe
                // that never passed the slop is ignored.
                if (mIsScrollingX) {
                    if (Math.abs(velocityX) > mMinimumVelocity && Math.abs(velocityX) < mMaximumVelocity) {
                        // A leftward fling goes to page 1 and a rightward one to page 0. Duration
                        // is 2,000,000 divided by the speed in ms, capped at 300. For example,
                        // 10,000 px/s gives 200 ms.
                        animateCurrentPage(velocityX < 0 ? 1 : 0, Math.min(Math.round(2000F * 1000 / Math.abs(velocityX)), ANIMATE_PAGE_TIME), null);
                        return true;
                    }
                } else if (mIsScrollingY) {
                    if (Math.abs(velocityY) > mMinimumVelocity && Math.abs(velocityY) < mMaximumVelocity) {
                        mFlingStartTime = new Date().getTime();
                        // The list shown on the nearer page is the one that scrolls. Its current
                        // offset is the start point.
                        mFlingStartY = mCurrentPage < 0.5f ? mDemYScroll : mGopYScroll;

                        final float size = mCurrentPage < 0.5f ? mDemNames.size() : mGopNames.size();
                        final float maxPossibleY = size * mLineGap + mPadding;
                        final float listHeight = mContentArea.height();

                        // A downward fling heads for the top of the list (offset 0), and an upward
                        // one for the last reachable offset.
                        mFlingEndY = velocityY > 0 ? 0 : (maxPossibleY - listHeight);
                        mIsFlinging = mFlingStartY != mFlingEndY;

                        // The time it would take to cover the distance at half the release speed.
                        mFlingDuration = Math.abs(((mFlingEndY - mFlingStartY) / velocityY) * 2 * 1000);

                        mLinearScroll = true;
                        // Long flings are shortened. For example, 1000 px at 2000 px/s gives 1000
                        // ms, so the ratio is 0.3: the fling stops after 300 px and lasts 500 ms
                        // on the eased curve.
                        if (mFlingDuration > ANIMATE_PAGE_TIME) {
                            mLinearScroll = false;

                            float flingRatio = ANIMATE_PAGE_TIME / mFlingDuration;
                            mFlingDuration = Math.min(500, mFlingDuration);
                            float flingLengthY = mFlingEndY - mFlingStartY;
                            mFlingEndY = mFlingStartY + flingLengthY * flingRatio;
                        }

                        invalidate();
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * An error wins over the last-updated text, and either wins over the loading message. A new
     * success clears the error.
     */
    private String getDemFooterText() {
        if (mDemError != null) {
            return mDemError;
        } else if (mDemLastUpdated != null) {
            return mDemLastUpdated;
        } else {
            return LOADING_POLL_DATA;
        }
    }

    private String getGopFooterText() {
        if (mGopError != null) {
            return mGopError;
        } else if (mGopLastUpdated != null) {
            return mGopLastUpdated;
        } else {
            return LOADING_POLL_DATA;
        }
    }

    /**
     * Decides whether the footer fits on one line, using the wider of the two party texts joined
     * to the source note. If not, it adds a line, which shrinks the content area that list
     * scrolling and clipping rely on.
     */
    private void measureFooter() {
        final int l = getLeft();
        final int r = getRight();
        final int b = getBottom();

        final int w = r - l;

        float footerHeight = mFooterFontSize + 2 * mPadding;
        mPaint.setTextSize(mFooterFontSize);
        float textWidth = 2 * mPadding + Math.max(
            mPaint.measureText(getDemFooterText() + FOOTER_JOINER + API_SOURCE),
            mPaint.measureText(getGopFooterText() + FOOTER_JOINER + API_SOURCE)
        );
        // For example, on a 720 px view a 750 px footer line, padding included, switches to two
        // lines: the status text goes on top and the source note sits one line height below it.
        mIsTwoLineFooter = textWidth > w;
        if (mIsTwoLineFooter) {
            final float lineHeight = mPaint.getFontMetrics().leading + mFooterFontSize;
            footerHeight += lineHeight;
            // The footer text is centred on the view, and its baseline sits one padding above the
            // bottom edge, moved up by a line height when it has two lines.
            mFooterTextPosition.set(w / 2, b - mPadding - lineHeight);
        } else {
            mFooterTextPosition.set(w / 2, b - mPadding);
        }

        mFooterArea.set(l, b - footerHeight, r, b);
        // The content area is what remains between the header bottom and the footer. Touch
        // routing, scroll limits and the list clip all use it.
        mContentArea.set(l, mHeaderBottom, r, b - footerHeight);

        invalidate();
    }

    private boolean isDrawingDem() {
        // Both lists are drawn while sliding. Only exactly page 1 hides the first list, and only
        // exactly page 0 hides the second.
        return mCurrentPage != 1.0f;
    }

    private boolean isDrawingGop() {
        return mCurrentPage != 0.0f;
    }

    private String getErrorString(VolleyError err) {
        // Only NoConnectionError gets cause-specific messages. A connection error with some other
        // cause, and every other error type, falls through to the generic message.
        if (err instanceof NoConnectionError) {
            final Throwable inner = err.getCause();
            if (inner instanceof UnknownHostException) return "You don't appear to be connected to the internet.";
            if (inner instanceof SSLException) return "An SSL Error has occurred.";
            if (err.getMessage().contains("ECONNREFUSED")) return "The server refused the connection. Please try again later.";
        } else if (err instanceof TimeoutError) {
            return "The request to the server timed out.";
        }

        return "An unknown error has occurred communicating with the server. Please try again later.";

    }

    private void retryDemRequest() {
        retryRequest("http://elections.huffingtonpost.com/pollster/api/charts.json?topic=2016-president-dem-primary&state=us", new Response.Listener<JSONArray>() {
            @Override public void onResponse(JSONArray jsonArray) {
                mDemError = null;
                try {
                    // Only the first chart in the response is read. A chart that can't be read
                    // shows the same message as a body that isn't JSON.
                    mDemLastUpdated = readJson(jsonArray.getJSONObject(0), mDemNames, mDemRatings);
                } catch (JSONException e) {
                    mDemError = getErrorString(new ParseError(e));
                }
                measureFooter();
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError volleyError) {
                mDemError = getErrorString(volleyError);
                measureFooter();
            }
        });
    }

    private void retryGopRequest() {
        retryRequest("http://elections.huffingtonpost.com/pollster/api/charts.json?topic=2016-president-gop-primary&state=us", new Response.Listener<JSONArray>() {
            @Override public void onResponse(JSONArray jsonArray) {
                mGopError = null;
                try {
                    mGopLastUpdated = readJson(jsonArray.getJSONObject(0), mGopNames, mGopRatings);
                } catch (JSONException e) {
                    mGopError = getErrorString(new ParseError(e));
                }

                measureFooter();
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError volleyError) {
                mGopError = getErrorString(volleyError);
                measureFooter();
            }
        });
    }

    private void retryRequest(String url, Response.Listener<JSONArray> success, Response.ErrorListener fail) {
        JsonArrayRequest request = new JsonArrayRequest(url, success, fail);
        mRequestQueue.add(request);
    }

    /**
     * The lists are cleared first, so a failure partway leaves only the rows read before it. A
     * name comes from first and last name, or from the choice field when either is null. Each
     * rating has a percent sign appended.
     */
    private String readJson(JSONObject jsonObject, ArrayList<String> names, ArrayList<String> ratings) throws JSONException {
        names.clear();
        ratings.clear();

        final JSONArray estimates = jsonObject.getJSONArray("estimates");
        for (int i = 0; i < estimates.length(); i++) {
            final JSONObject estimate = estimates.getJSONObject(i);

            final String value = estimate.getString("value");

            if (estimate.isNull("last_name") || estimate.isNull("first_name")) {
                names.add(estimate.getString("choice"));
            } else {
                names.add(estimate.getString("first_name") + " " + estimate.getString("last_name"));
            }

            ratings.add(value + "%");
        }

        final String endDate = jsonObject.getString("last_updated");
        try {
            // The UTC timestamp is shown in the device's short local time and date formats.
            final Date date = SERVER_DATE_FORMAT.parse(endDate);
            return "Updated at " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
                    + " on " + DateFormat.getDateInstance(DateFormat.SHORT).format(date);
        } catch (ParseException e) {
            // Wrapping the parse failure lets the caller's single JSONException handler report it
            // as a parse error.
            throw new JSONException(e.getMessage());
        }
    }

    private void positionPartyLogo(Drawable logo, PointF textLocation, RectF bounds, float textWidth) {
        // Centres the group of logo, one padding and label inside the button. The label's baseline
        // is aligned with the logo's bottom edge.
        final float totalWidth = mPadding + textWidth + mPartyLogoWidth;

        logo.setBounds(
                Math.round(bounds.left + (bounds.width() - totalWidth) / 2),
                Math.round(mHeaderBottom - mPartyButtonHeight + mPadding),
                Math.round(bounds.left + (bounds.width() - totalWidth) / 2 + mPartyLogoWidth),
                Math.round(mHeaderBottom - mPartyButtonHeight + mPadding + mPartyLogoHeight)
        );

        textLocation.set(
                bounds.left + (bounds.width() - totalWidth) / 2 + mPartyLogoWidth + mPadding,
                mHeaderBottom - mPartyButtonHeight + mPadding + mPartyLogoHeight
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Two buttons fill the width with three paddings: left edge, middle gap and right edge.
        // The stripe offset in onDraw relies on the second button starting exactly one width plus
        // padding after the first.
        mPartyButtonWidth = (r - l - 3 * mPadding) / 2;
        mAppLogo.setBounds(
                Math.round((r - l - mAppLogoWidth) / 2),
                Math.round(t + mPadding),
                Math.round((r - l + mAppLogoWidth) / 2),
                Math.round(t + mPadding + mAppLogoHeight)
        );

        mShadow.setBounds(l, 0, r, mShadowHeight);

        mDemButton.set(l + mPadding, mHeaderBottom - mPartyButtonHeight, l + mPadding + mPartyButtonWidth, mHeaderBottom);
        mGopButton.set(r - mPadding - mPartyButtonWidth, mHeaderBottom - mPartyButtonHeight, r - mPadding, mHeaderBottom);

        positionPartyLogo(mGopLogo, mGopTextPosition, mGopButton, mGopTextWidth);
        positionPartyLogo(mDemLogo, mDemTextPosition, mDemButton, mDemTextWidth);

        // Scroll positions reset on every layout, because the content height they were clamped to
        // may have changed.
        mGopYScroll = 0;
        mDemYScroll = 0;

        mHeaderArea.set(l, t, r, mHeaderBottom);
        measureFooter();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view leaves its window when the activity is destroyed, so its queue's threads stop.
        mRequestQueue.stop();
    }

    private void nudgeRight(RectF rect, float nudgeRight) {
        rect.left += nudgeRight;
        rect.right += nudgeRight;
    }

    private void nudgeDown(RectF rect, float nudgeDown) {
        rect.top += nudgeDown;
        rect.bottom += nudgeDown;
    }

    /**
     * The fade-in delay for a row goes from 300 ms at a fraction of 0 to 700 ms at 1. The fraction
     * is scrollY over the content height, and callers add one row gap per row. With a height of
     * 1000 and a gap of 100, row 5 at zero scroll gets 0.5, which is a 500 ms delay. The fade
     * itself then lasts 600 ms.
     */
    private int getAlphaForListItem(float scrollY, long now) {
        float heightPercent = scrollY / mContentArea.height();
        final int textTopDelay = Math.round(interpolate(heightPercent, TEXT_ANIMATION_TOP_DELAY, TEXT_ANIMATION_BOTTOM_DELAY));
        final float textPercent = getPercentDone(now, textTopDelay + mAnimateInTime, TEXT_ANIMATION_DURATION);
        return Math.round(interpolateScroll(textPercent, 0, 255));
    }

    private void drawCircleBackgrounds(Canvas canvas, int szNames, float x, float scrollY, long now) {
        mTmpRect.set(mCircleRect);

        // Places the first circle below the header, shifted up by the scroll and sideways by the
        // page slide offset x.
        nudgeDown(mTmpRect, mHeaderBottom - scrollY);
        nudgeRight(mTmpRect, x);

        for (int i = 0; i < szNames; i++) {
            mPaint.setAlpha(getAlphaForListItem(scrollY, now));
            canvas.drawOval(mTmpRect, mPaint);
            nudgeDown(mTmpRect, mLineGap);
            scrollY += mLineGap;
        }

        // Alpha is reset so the next fill drawn with this shared paint is opaque.
        mPaint.setAlpha(0xff);
    }

    private void drawBackground(Canvas canvas, int color, long now) {
        mPaint.setColor(BACKGROUND_COLOR);
        final float headerBottom = getHeaderAreaBottom(now);
        final float footerTop = getFooterAreaTop(now);
        // The white content fill tracks the animated header and footer edges, so during the intro
        // it grows as they grow.
        canvas.drawRect(mContentArea.left, headerBottom, mContentArea.right, footerTop, mPaint);

        mPaint.setColor(color);
        // The first list slides left by page × width, and the second starts one width to the
        // right, so the two move together as one strip.
        if (isDrawingDem()) drawCircleBackgrounds(canvas, mDemNames.size(), -(getWidth() * mCurrentPage), mDemYScroll, now);
        if (isDrawingGop()) drawCircleBackgrounds(canvas, mGopNames.size(), getWidth() * (1.0f - mCurrentPage), mGopYScroll, now);

        mPaint.setColor(color);
        canvas.drawRect(mHeaderArea.left, mHeaderArea.top, mHeaderArea.right, headerBottom, mPaint);
        canvas.drawRect(mFooterArea.left, footerTop, mFooterArea.right, mFooterArea.bottom, mPaint);

        // Moves the canvas so the shadow drawable, whose bounds start at y 0, hangs just under the
        // header's current bottom.
        canvas.translate(0, headerBottom);
        mShadow.draw(canvas);
        canvas.translate(0, -headerBottom);
    }

    /**
     * With a nonzero radius this draws a ripple. The full background is drawn in the current
     * blend, then again in the target colour clipped to a circle at the touch point. invalidate
     * keeps the ripple running, and restoring the canvas opens the clip back up to the whole view
     * for later drawing.
     */
    private void drawBackground(Canvas canvas, float radius, long now) {
        drawBackground(canvas, getCurrentColor(), now);

        if (radius != 0) {
            invalidate();

            mTmpPath.reset();
            mTmpPath.addCircle(mTouchStart.x, mTouchStart.y, radius, Path.Direction.CCW);
            canvas.save();
            canvas.clipPath(mTmpPath);

            final int color;
            // A page animation without a button press uses the stored ripple colour. A held button
            // uses its own party colour.
            if (!mDemIsPressing && !mGopIsPressing) {
                color = mRippleColor;
            } else if (mDemIsPressing) {
                color = DEM_COLOR;
            } else {
                color = GOP_COLOR;
            }
            drawBackground(canvas, color, now);

            canvas.restore();
        }
    }

    private void drawCandidates(Canvas canvas, ArrayList<String> names, ArrayList<String> ratings, float x, float scrollY, long now) {
        canvas.save();
        canvas.translate(x, mContentArea.top - scrollY);

        // Centres the text vertically on the circle's centre line. Ascent is negative, so this is
        // half of ascent plus descent in height.
        final float baselineOffset = (-mPaint.ascent() - mPaint.descent()) / 2;
        for (int i = 0; i < names.size(); i++) {
            final int a = getAlphaForListItem(scrollY, now);
            // White with the row's alpha for the number inside the circle. ANDing with the opaque
            // black constant keeps only that alpha, so the rating and name are black and fade
            // together with the number.
            final int color = a << 24 | 0xffffff;

            final String name = names.get(i);
            final String rating = ratings.get(i);

            mPaint.setColor(color);
            mPaint.setTypeface(mRobotoMedium);
            mPaint.setTextAlign(Paint.Align.CENTER);
            // Everything after this is drawn relative to the circle rectangle, because the canvas
            // is translated one row per loop.
            canvas.drawText("" + (i + 1), mCircleRect.centerX(), mCircleRect.centerY() + baselineOffset, mPaint);

            mPaint.setColor(color & LIST_TEXT_COLOR);
            mPaint.setTypeface(mRobotoLight);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(rating, mContentArea.right - mPadding, mCircleRect.centerY() + baselineOffset, mPaint);

            mPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(name, 2 * mPadding + mCircleDiameter, mCircleRect.centerY() + baselineOffset, mPaint);

            canvas.translate(0, mLineGap);
            scrollY += mLineGap;
        }

        canvas.restore();
    }

    private void beginButtonClick(int newPage) {
        // Records where a button press starts. onDraw then moves the page and ripple toward the
        // target for as long as the button is held.
        mTouchStartPage = mCurrentPage;
        mTouchEndPage = newPage;
        mTouchTime = new Date().getTime();
        invalidate();
    }

    private float processVerticalScroll(@NonNull MotionEvent event, float current, int szNames) {
        final float y = event.getY();
        // Dragging the finger up raises the offset. The offset is clamped to between 0 and the
        // list height plus a padding minus the visible height. For example, 20 rows with a gap of
        // 75 and padding of 16 in a 1000 px area allow 0 to 516.
        final float newY = mTouchStart.y + current - y;

        final float maxPossibleY = szNames * mLineGap + mPadding;
        final float listHeight = mContentArea.height();

        final float legalY = Math.min(Math.max(newY, 0), maxPossibleY - listHeight);
        if (legalY != current) invalidate();

        mTouchStart.y = y;
        return legalY;
    }

    private void animateCurrentPage(int finalValue, long time, Integer rippleColor) {
        // No animation runs if the page is already at the target, but a redraw is still requested.
        mIsAnimating = finalValue != mCurrentPage;

        mAnimationInitialValue = mCurrentPage;
        mAnimationFinalValue = finalValue;
        mAnimationDuration = time;
        mAnimationStartTime = new Date().getTime();

        mRippleColor = rippleColor;

        if (mRippleColor != null) {
            // Continues the ripple from the radius the press had grown to by now. The press
            // duration is nonzero, because a button press only starts when the page differs from
            // its target.
            mAnimationRippleStart = getCurrentRadius(getPercentDone(mAnimationStartTime, mTouchTime, LONG_CLICK_TIME * Math.abs(mTouchStartPage - mTouchEndPage)), 0);
        }

        invalidate();
    }

    private float getPercentDone(long now, long startTime, float duration) {
        // Capped at 1 but not floored, so times before the start give negative fractions. Only
        // interpolateBezier clamps those.
        return Math.min((now - startTime) / duration, 1.0f);
    }

    private float getCurrentRadius(float percentDone, float start) {
        // Grows to the larger view side, which is enough for a circle from any touch point to
        // cover the whole view.
        return interpolate(percentDone, start, Math.max(getWidth(), getHeight()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final long now = new Date().getTime();

        // The first frame only schedules the intro 600 ms ahead and paints plain white. The
        // invalidate keeps frames coming until it begins.
        if (mAnimateInTime == 0) {
            mAnimateInTime = now + ANIMATE_IN_DELAY;
            mIsAnimatingIn = true;
            invalidate();
            mPaint.setColor(BACKGROUND_COLOR);
            canvas.drawRect(mContentArea.left, mHeaderArea.top, mContentArea.right, mFooterArea.bottom, mPaint);
            return;
        }

        float radius = 0;
        float percentDone;
        if (mIsFlinging) {
            percentDone = getPercentDone(now, mFlingStartTime, mFlingDuration);

            final float flingY;
            if (mLinearScroll) {
                flingY = interpolate(percentDone, mFlingStartY, mFlingEndY);
            } else {
                flingY = interpolateScroll(percentDone, mFlingStartY, mFlingEndY);
            }

            if (mCurrentPage < 0.5f) {
                mDemYScroll = flingY;
            } else {
                mGopYScroll = flingY;
            }

            // The percentage is capped at exactly 1, so this equality marks the last fling frame.
            if (percentDone == 1.0f) {
                mIsFlinging = false;
            } else {
                invalidate();
            }
        }
        if (mIsAnimating) {
            percentDone = getPercentDone(now, mAnimationStartTime, mAnimationDuration);
            // mAnimationFinalValue is an int page, and is copied back on completion so the page
            // ends exactly on 0 or 1.
            mCurrentPage = interpolate(percentDone, mAnimationInitialValue, mAnimationFinalValue);
            if (percentDone == 1.0f) {
                mIsAnimating = false;
                mCurrentPage = mAnimationFinalValue;
            } else if (mRippleColor != null) {
                // No invalidate here, because drawBackground calls invalidate whenever the ripple
                // radius is nonzero.
                radius = getCurrentRadius(percentDone, mAnimationRippleStart);
            } else {
                invalidate();
            }
        } else if (mDemIsPressing || mGopIsPressing) {
            // A held button moves the page slowly: 1000 ms per full page. On release,
            // animateCurrentPage speeds it up.
            percentDone = getPercentDone(now, mTouchTime, LONG_CLICK_TIME * Math.abs(mTouchStartPage - mTouchEndPage));
            if (percentDone == 1.0f) {
                mGopIsPressing = false;
                mDemIsPressing = false;
                mCurrentPage = mTouchEndPage;
            } else {
                mCurrentPage = interpolate(percentDone, mTouchStartPage, mTouchEndPage);
                radius = getCurrentRadius(percentDone, 0);
            }
        }

        drawBackground(canvas, radius, now);
        if (mIsAnimatingIn) invalidate();

        mPaint.setColor(HEADER_TEXT_COLOR);
        mPaint.setTextSize(mFooterFontSize);

        final float footerP = getPercentDone(now, mAnimateInTime + FOOTER_TEXT_ANIMATION_DELAY, FOOTER_TEXT_ANIMATION_DURATION);
        final float footerA = interpolateScroll(footerP, 0, 255);

        // Each party's footer text stays fully visible until the page is 0.2 away, then fades. For
        // example, at page 0.6 the first party's alpha is 1.25 × 0.4 = 0.5 of the footer fade.
        final int demAlpha = Math.round(Math.min(1.0f, 1.25f * (1.0f - mCurrentPage)) * footerA);
        final int gopAlpha = Math.round(Math.min(1.0f, 1.25f * mCurrentPage) * footerA);

        if (mIsTwoLineFooter) {
            mPaint.setTextAlign(Paint.Align.CENTER);

            if (isDrawingDem()) {
                mPaint.setAlpha(demAlpha);
                canvas.drawText(getDemFooterText(), mFooterTextPosition.x, mFooterTextPosition.y, mPaint);
            }

            if (isDrawingGop()) {
                mPaint.setAlpha(gopAlpha);
                canvas.drawText(getGopFooterText(), mFooterTextPosition.x, mFooterTextPosition.y, mPaint);
            }

            mPaint.setAlpha(Math.round(footerA));
            canvas.drawText(API_SOURCE, mFooterTextPosition.x, mFooterTextPosition.y + mPaint.getFontMetrics().leading + mFooterFontSize, mPaint);
        } else {
            final String footerJoiner = FOOTER_JOINER + API_SOURCE;

            final float demWidth = mPaint.measureText(getDemFooterText());
            final float gopWidth = mPaint.measureText(getGopFooterText());
            final float sepWidth = mPaint.measureText(footerJoiner);
            final float maxLeadingWidth = Math.max(demWidth, gopWidth);

            // Both party texts are right-aligned at joinerStart, where the right-aligned joiner
            // begins, so the widest status text plus the joiner is centred. The joiner ends at (W +
            // sep + max)/2 and the widest text starts at (W - sep - max)/2.
            final float joinerStart = (getWidth() - sepWidth + maxLeadingWidth) / 2;
            mPaint.setTextAlign(Paint.Align.RIGHT);
            mPaint.setAlpha(Math.round(footerA));
            canvas.drawText(footerJoiner, (getWidth() + sepWidth + maxLeadingWidth) / 2, mFooterTextPosition.y, mPaint);
            if (isDrawingDem()) {
                mPaint.setAlpha(demAlpha);
                canvas.drawText(getDemFooterText(), joinerStart, mFooterTextPosition.y, mPaint);
            }

            if (isDrawingGop()) {
                mPaint.setAlpha(gopAlpha);
                canvas.drawText(getGopFooterText(), joinerStart, mFooterTextPosition.y, mPaint);
            }
        }

        mPaint.setTextAlign(Paint.Align.LEFT);
        // Lists are clipped to the content area so rows never draw over the header or footer. The
        // restore afterwards reopens the whole view for the logos.
        canvas.save();
        // Uses the header's full bottom, not the animated one, so rows never draw over the header
        // even during the intro.
        canvas.clipRect(mContentArea.left, mHeaderArea.bottom, mContentArea.right, mFooterArea.top);
        mPaint.setTextSize(mListFontSize);
        if (isDrawingDem()) drawCandidates(canvas, mDemNames, mDemRatings, -(getWidth() * mCurrentPage), mDemYScroll, now);
        if (isDrawingGop()) drawCandidates(canvas, mGopNames, mGopRatings, getWidth() * (1.0f - mCurrentPage), mGopYScroll, now);

        canvas.restore();

        final int demAlphaLogo = Math.round(interpolateScroll(getPercentDone(now, mAnimateInTime + DEM_ANIMATION_DELAY, LOGO_ANIMATION_DURATION), 0, 255));
        final int appAlphaLogo = Math.round(interpolateScroll(getPercentDone(now, mAnimateInTime + APP_ANIMATION_DELAY, LOGO_ANIMATION_DURATION), 0, 255));
        final int gopAlphaLogo = Math.round(interpolateScroll(getPercentDone(now, mAnimateInTime + GOP_ANIMATION_DELAY, LOGO_ANIMATION_DURATION), 0, 255));

        mDemLogo.setAlpha(demAlphaLogo);
        mAppLogo.setAlpha(appAlphaLogo);
        mGopLogo.setAlpha(gopAlphaLogo);

        mDemLogo.draw(canvas);
        mAppLogo.draw(canvas);
        mGopLogo.draw(canvas);

        mPaint.setColor(HEADER_TEXT_COLOR);
        mPaint.setTextSize(mHeaderFontSize);
        mPaint.setAlpha(demAlphaLogo);
        canvas.drawText(DEM, mDemTextPosition.x, mDemTextPosition.y, mPaint);
        mPaint.setAlpha(gopAlphaLogo);
        canvas.drawText(GOP, mGopTextPosition.x, mGopTextPosition.y, mPaint);
        mPaint.setAlpha(0xff);

        mPaint.setColor(HEADER_TEXT_COLOR);

        // The selection stripe slides from under the first button to under the second in step with
        // the page. It grows from 0 to the stripe height during the intro.
        canvas.drawRect(
                mDemButton.left + mCurrentPage * (mPartyButtonWidth + mPadding),
                mHeaderBottom - getStripeHeight(now),
                mDemButton.right + mCurrentPage * (mPartyButtonWidth + mPadding),
                mHeaderBottom,
                mPaint
        );
    }

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mGestureDetector.onTouchEvent(event);

                mTouchStart.set(event.getX(), event.getY());

                // Touch targets are tested in this order. The footer comes first, then each party
                // button only when it would change the page, then anything above the buttons' top
                // edge, then the content area.
                if (mFooterArea.contains(event.getX(), event.getY())) {
                    mFooterIsPressing = true;
                    return true;
                } else if (mDemButton.contains(event.getX(), event.getY()) && mCurrentPage != 0) {
                    beginButtonClick(0);

                    mDemIsPressing = true;
                    return true;
                } else if (mGopButton.contains(event.getX(), event.getY()) && mCurrentPage != 1) {
                    beginButtonClick(1);

                    mGopIsPressing = true;
                    return true;
                } else if (mGopButton.top > event.getY()) {
                    mHexIsPressing = true;
                    return true;
                } else if (mContentArea.contains(event.getX(), event.getY())) {
                    mIsScrolling = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mFooterIsPressing) {
                    mFooterIsPressing = false;
                    // Opens a chart page for whichever party's list is nearer on screen.
                    final Intent browserIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://elections.huffingtonpost.com/pollster/2016-national-" + (mCurrentPage < 0.5f ? "democratic" : "gop") + "-primary")
                    );

                    getContext().startActivity(browserIntent);
                } else if (mHexIsPressing) {
                    mHexIsPressing = false;
                    final Intent browserIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.app-maker.example")
                    );

                    getContext().startActivity(browserIntent);
                }

                if (mDemIsPressing) {
                    mDemIsPressing = false;
                    animateCurrentPage(0, ANIMATE_PAGE_TIME, DEM_COLOR);
                    break;
                } else if (mGopIsPressing) {
                    mGopIsPressing = false;
                    animateCurrentPage(1, ANIMATE_PAGE_TIME, GOP_COLOR);
                    // Sets the page to 1 right after starting the animation. The next onDraw
                    // overwrites it with the interpolated value.
                    mCurrentPage = 1.0f;
                    break;
                }

                if (mIsScrolling) {
                    // The gesture detector sees the up event only here, so flings are reported
                    // only for content drags. The gesture listener has already started a page or
                    // scroll animation when this returns true.
                    final boolean fling = mGestureDetector.onTouchEvent(event);

                    // A horizontal drag released without a fling snaps to the nearer page.
                    if (mIsScrollingX && !fling) {
                        if (mCurrentPage < 0.5f) {
                            animateCurrentPage(0, ANIMATE_PAGE_TIME, null);
                        } else {
                            animateCurrentPage(1, ANIMATE_PAGE_TIME, null);
                        }
                    }

                    mIsScrollingX = mIsScrollingY = mIsScrolling = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mGestureDetector.onTouchEvent(event);

                if (mFooterIsPressing && !mFooterArea.contains(event.getX(), event.getY())) {
                    mFooterIsPressing = false;
                } else if (mHexIsPressing && mGopButton.top < event.getY()) {
                    mHexIsPressing = false;
                } else if (mDemIsPressing || mGopIsPressing) {
                    return true;
                } else if (mIsScrolling) {
                    final float deltaX = event.getX() - mTouchStart.x;

                    if (mIsScrollingX) {
                        // The page follows the finger at one view width per page, clamped to 0..1.
                        // mTouchStartPage and mTouchStart were captured when the direction locked.
                        final float newPage = Math.max(Math.min(mTouchStartPage - deltaX / getWidth(), 1.0f), 0.0f);
                        if (mCurrentPage != newPage) {
                            mCurrentPage = newPage;
                            invalidate();
                        }
                    } else if (mIsScrollingY) {
                        if (mCurrentPage < 0.5f) {
                            mDemYScroll = processVerticalScroll(event, mDemYScroll, mDemNames.size());
                        } else {
                            mGopYScroll = processVerticalScroll(event, mGopYScroll, mGopNames.size());
                        }
                    } else {
                        // Tracks the page until a direction locks, so a horizontal drag starts
                        // from the page at that moment.
                        mTouchStartPage = mCurrentPage;
                        final float sizeOfList;
                        // Mid-slide, and for lists that fit, the list size counts as 0, so only a
                        // horizontal drag can lock.
                        if (mCurrentPage == 0) {
                            sizeOfList = mLineGap * mDemNames.size();
                        } else if (mCurrentPage == 1) {
                            sizeOfList = mLineGap * mGopNames.size();
                        } else {
                            sizeOfList = 0;
                        }

                        if (sizeOfList > mContentArea.height()) {
                            final float deltaY = event.getY() - mTouchStart.y;
                            final float distanceSquared = deltaX * deltaX + deltaY * deltaY;
                            // Past the slop, the larger axis wins. The touch start resets to this
                            // point so the first scroll step does not jump by the slop.
                            if (distanceSquared > mTouchSlop * mTouchSlop) {
                                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                    mIsScrollingX = true;
                                    mTouchStart.set(event.getX(), event.getY());
                                } else {
                                    mIsScrollingY = true;
                                    mTouchStart.set(event.getX(), event.getY());
                                }
                                return true;
                            }
                        } else if (Math.abs(deltaX) > mTouchSlop) {
                            mIsScrollingX = true;
                            mTouchStart.set(event.getX(), event.getY());
                            return true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mGestureDetector.onTouchEvent(event);
                // A cancelled gesture drops every press and scroll state without opening anything
                // or animating.
                mHexIsPressing = mFooterIsPressing = mIsScrollingY = mIsScrollingX = mIsScrolling = mGopIsPressing = mDemIsPressing = false;
                break;
            default:
                mGestureDetector.onTouchEvent(event);
                break;
        }

        // Returns false after handling an up or move event. The down events that begin a press or
        // scroll return true above, so the view still receives the rest of those gestures.
        return false;
    }

    // Finds the curve parameter whose x matches p by ever finer stepping, then returns the eased value.
    private float interpolateBezier(float p, float start, float end, @NonNull float bezier[]) {
        if (p <= 0.0f) {
            return start;
        }
        if (p >= 1.0f) {
            return end;
        }

        float t = 0.5f;
        // Steps of 1/6, 1/18, 1/54 and 1/162 each walk the curve until its x crosses p, then keep
        // whichever of the last two steps lands closer. For p = 0.5, the first pass moves from t
        // 0.5 (x ≈ 0.343) to t ≈ 0.667 (x ≈ 0.554), and the next steps back to t ≈ 0.611 (x ≈
        // 0.481).
        for (float precision = 6.0f; precision <= 162.0f; precision *= 3.0f) {
            float currentP = computePoint(t, bezier[0], bezier[2]);
            float lastP = currentP;
            if (currentP == p) {
                break;
            }

            final float lastDir;
            if (currentP < p) {
                while (currentP < p) {
                    lastP = currentP;
                    t += 1.0f / precision;
                    currentP = computePoint(t, bezier[0], bezier[2]);
                }
                lastDir = -1.0f;
            } else {
                while (currentP > p) {
                    lastP = currentP;
                    t -= 1.0f / precision;
                    currentP = computePoint(t, bezier[0], bezier[2]);
                }
                lastDir = 1.0f;
            }

            if (Math.abs(lastP - p) < Math.abs(currentP - p)) {
                t += lastDir / precision;
            }
        }

        return start + computePoint(t, bezier[1], bezier[3]) * (end - start);
    }

    /**
     * One coordinate of a cubic Bezier from 0 to 1 with control values c and d. Even bezier
     * entries are the x controls and odd ones the y controls.
     */
    private float computePoint(float t, float c, float d) {
        float t2 = t * t;
        float t3 = t2 * t;
        return (3.0f * t - 6.0f * t2 + 3.0f * t3) * c + (3.0f * t2 - 3.0f * t3) * d + t3;
    }

    private float interpolateScroll(float p, float start, float end) {
        // Controls at (0, 0) and (0.58, 1) give a fast start and a slow finish. At t 0.5, x ≈
        // 0.343 while the value is already 0.5.
        return interpolateBezier(p, start, end, new float[] {0f, 0f, 0.58f, 1f });
    }

    private float interpolate(float p, float start, float end) {
        // Plain linear blend with no clamping. Fractions outside 0..1 extrapolate past start or
        // end.
        return (end - start) * p + start;
    }
}
