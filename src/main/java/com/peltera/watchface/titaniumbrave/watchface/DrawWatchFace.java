/*
 * Renders an analog face into one square off-screen bitmap, palletBitmap, whose side is the size
 * given to the constructor. The face can also carry digital time, date, weather, battery, step and
 * third-party complication slots. The finished bitmap goes to an ImageView, is wrapped in a
 * watch-frame bitmap for a widget, or is painted onto a live-wallpaper canvas. Setup runs
 * setupEverything, scaleAllImages and setPaintTextSizes in that order, either synchronously
 * through createWatchWidget or on a background AsyncTask through createWatch; for non-widgets the
 * task then starts a Handler loop that calls onDraw every "updateTime" milliseconds. Each frame
 * paints the background, the digital plate and complications, then the hands, and finally cuts the
 * result to a mask. Switches, screen mode, time zones and complication contents are read from
 * SharedPreferences while drawing, whereas theme colors reach the shared Paint objects as color
 * filters through setupOptions.
 */
package com.peltera.watchface.titaniumbrave.watchface;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.peltera.watchface.titaniumbrave.R;
import com.peltera.watchface.titaniumbrave.utils.DateFormatter;
import com.peltera.watchface.titaniumbrave.utils.PelteraData;
import com.peltera.watchface.titaniumbrave.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Draws the watch face into a bitmap for an ImageView, a widget or a live wallpaper.
 */
public class DrawWatchFace
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private final String TAG = "DrawWatchFace";
	private Context context;
	/**
	 * Set by drawBackground at the start of every frame and read afterwards by drawDigital and
	 * drawComplications to pick ambient plates and the grayscale shortcut paint, so drawBackground
	 * must run before them within a frame.
	 */
	private boolean drawAmbient;
	/**
	 * Lowered while scaleAllImages, setupDigitalPlate or setWeather swap bitmap fields and raised
	 * again afterwards; while it is false onDraw paints only a plain black disk instead of using
	 * half-replaced bitmaps.
	 */
	private boolean drawClock;
	/**
	 * When true, onDraw leaves the ImageView alone and the frame is shown only by
	 * setLiveWallpaper(Canvas, float).
	 */
	private boolean isLiveWallpaper = false;
	private AppWidgetManager appWidgetManager;
	private RemoteViews remoteViews;
	private ComponentName thisWidget;

	/**
	 * Only stores its arguments; nothing is allocated or drawn until createWatch or
	 * createWatchWidget runs. size becomes the side in pixels of palletBitmap and the width every
	 * decoded drawable is scaled toward, and isWidget changes stroke widths, tick lengths, whether
	 * the seconds hand is drawn, and where the finished frame is delivered.
	 */
	public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int size) {
		this.context = context;
		this.imageView = imageView;
		this.isWidget = isWidget;
		this.screenSize = size;
	}

	/**
	 * Face bitmaps decoded from drawables in scaleAllImages or setupDigitalPlate and multiplied by
	 * scale; most are full-face sized, so they are drawn at the origin or centered on the canvas.
	 */
	private Bitmap backgroundBitmap;
	private Bitmap backgroundTickBitmap;
	private Bitmap ambientBackgroundBitmap;
	private Bitmap numbersBitmap;
	private Bitmap digitalPlateBitmap;
	private Bitmap stepPlateBitmap;
	private Bitmap stepPlateAmbientBitmap;
	private Bitmap phoneIconBitmap;
	private Bitmap watchIconBitmap;
	private Bitmap weatherIconBitmap;
	private Bitmap stepCounterBitmap;
	private Bitmap hourHandBitmap;
	private Bitmap minuteHandBitmap;
	private Bitmap secondHandBitmap;
	private Bitmap hourHandAmbientBitmap;
	private Bitmap minuteHandAmbientBitmap;
	private Bitmap centerBitmap;
	private Bitmap hourHandShadowBitmap;
	private Bitmap minuteHandShadowBitmap;
	private Bitmap secondHandShadowBitmap;
	private Bitmap canvasMaskBitmap;
	/**
	 * Paints are created once in setupEverything; later color changes swap their color or color
	 * filter in place, so any draw call that uses one of them picks up the latest theme.
	 */
	private Paint backgroundBitmapPaint;
	private Paint shortcutPaint;
	private Paint shortcutBWPaint;
	private Paint stepTextPaint;
	private Paint weatherTextPaint;
	private Paint watchBatteryTextPaint;
	private Paint phoneBatteryTextPaint;
	private Paint watchBitmapPaint;
	private Paint phoneBitmapPaint;
	private Paint weatherBitmapPaint;
	private Paint clockHandBitmapPaint;
	private Paint colorMinutesTintBitmapPaint;
	private Paint colorHoursTintBitmapPaint;
	private Paint colorSecondsTintBitmapPaint;
	private Paint highlightColorTintPaint;
	private Paint highlight2ColorTintPaint;
	private Paint ambientColorTintPaint;
	private Paint ambientCircleCenterPaint;
	private Paint ambientCirclePaint;
	private Paint tickPaint;
	private Paint backgroundColorTintPaint;
	private Paint numbersBitmapPaint;
	private Paint backgroundPaint;
	private Paint canvasMaskPaint;
	private Paint complicationTextPaint;
	private Paint complicationLongTextPaint;
	private Paint compRangedValue1Paint;
	private Paint compRangedValue2Paint;

	/**
	 * Source of the stored weather temperature and condition code read by setWeather.
	 */
	private PelteraData pelteraData;
	private SharedPreferences sharedPrefs;
	private SharedPreferences.Editor prefEditor;

	private Paint datePaint;
	private Paint digitalHourPaint;
	private Paint digitalMinutePaint;
	private Paint digitalAmPmPaint;
	private Paint digitalSecondsPaint;
	private Paint digitalColonPaint;

	private Canvas canvas;
	private PutDataRequest requestToSend;

	private int backgroundRotateDegree;
	private int backgroundCenterRotateDegree;
	private int messageIncrement = 0;
	private String steps;
	/**
	 * Centers of the third-party complication slots, recomputed from the canvas size each time
	 * that slot is drawn in third-party mode.
	 */
	public float dateCenterX;
	public float dateCenterY;
	public float phoneCenterX;
	public float phoneCenterY;
	public float watchCenterX;
	public float watchCenterY;
	public float stepCenterX;
	public float stepCenterY;
	public float weatherCenterX;
	public float weatherCenterY;
	public float digitalCenterX;
	public float digitalCenterY;
	/**
	 * Face center in pixels, half of screenSize, set in scaleAllImages; the hands are translated
	 * so their pivots land here.
	 */
	private float mCenterX;
	private float mCenterY;
	/**
	 * Offsets for the built-in battery, date and weather texts and icons, recomputed from the
	 * canvas size on each draw of those slots.
	 */
	private float phoneBattery_xOffset;
	private float phoneBatteryIcon_yOffset;
	private float phoneBatteryText_yOffset;
	private float watchBattery_xOffset;
	private float watchBatteryIcon_yOffset;
	private float watchBatteryText_yOffset;
	private float batteryText_xOffset;
	private float batteryIcon_xOffset;
	private float date_xOffset;
	private float date_yOffset;
	private float digital_time_xOffset;
	private float digital_time_yOffset;
	private float digital_mLineHeight;
	private float digital_amPm_xOffset;
	private float digital_amPm_yOffset;
	private float mXOffset_weatherIcon;
	private float mYOffset_weatherIcon;
	private float mXOffset_weatherText;
	private float mYOffset_weatherText;
	/**
	 * Ratio of screenSize to the width of the background drawable, applied by scaleImage to every
	 * decoded bitmap; for example a 400 px face and an 800 px wide background drawable give 0.5,
	 * so a 200 px hand drawable is drawn 100 px wide.
	 */
	private float scale;
	/**
	 * Temperature text drawn beside the built-in weather icon; setTemp replaces it with the stored
	 * value and unit.
	 */
	private String currentTemp = "-\u00b0";
	/**
	 * Values stored under "screenMode": in ambient, outline mode draws the ring, ticks and outline
	 * hands in the ambient color, grayscale mode draws the normal bitmaps with white filters, and
	 * full-color mode keeps the theme.
	 */
	private final int OUTLINE_MODE = 0;
	private final int FULL_COLOR_MODE = 1;
	private final int GRAYSCALE_MODE = 2;
	private String digital_mPmString;
	private String digital_mAmString;
	private boolean digitalMute;
	/**
	 * Two calendars so the hands and the digital time can follow different zones, chosen by
	 * "analogTimeZoneSelectedId" and "digitalTimeZoneSelectedId"; the date formats are bound to
	 * digitalCalendar.
	 */
	private Calendar analogCalendar;
	private Calendar digitalCalendar;
	private DateFormat dateFormat;
	private SimpleDateFormat dayOfWeekFormat;
	private Date date;
	private String dateString1;
	private String dateString2;
	private boolean stepsRequested;
	/**
	 * Set by onVisibilityChanged; until then onDraw skips the face even when drawClock is true and
	 * applies only the mask.
	 */
	private boolean isWatchfaceReady;
	private boolean isReceiverRegistered;
	private ImageView imageView;

	private int backgroundColor;
	private int numbersColor;
	private int highlightColor;
	private int highlight2Color;
	private int textColor;
	private int secondsColor;
	private int minutesColor;
	private int hoursColor;
	private int ambientColor;

	private int stepsTotal;

	private boolean digital_mLowBitAmbient;
	protected Time time;
	private long digital_mInteractiveUpdateRateMs = 20;

	/**
	 * Pixel offsets by which each hand's shadow is shifted right and down, set in scaleAllImages
	 * as multiples of scale; with scale 0.5 the hour shadow moves 3 px right and 4.5 px down.
	 */
	private float hourShadowX;
	private float hourShadowY;
	private float minuteShadowX;
	private float minuteShadowY;
	private float secondShadowX;
	private float secondShadowY;
	/**
	 * Matrices are reused every frame and reset before each use, so no transform carries over
	 * between frames.
	 */
	private Matrix handHourMatrix = new Matrix();
	private Matrix handMinuteMatrix = new Matrix();
	private Matrix handSecondMatrix = new Matrix();
	private Matrix handSecondAnimationMatrix = new Matrix();
	private Matrix handHourMatrixShadow = new Matrix();
	private Matrix handMinuteMatrixShadow = new Matrix();
	private Matrix handSecondMatrixShadow = new Matrix();

	/**
	 * Besides naming the preference file, its part before the first underscore prefixes the icon
	 * file names built in getIcon.
	 */
	private final String SHARED_PREF_NAME = "TitaniumBrave_Prefs";

	/**
	 * Passed to DateFormatter in setDateStrings: abbreviated names and two date lines.
	 */
	private boolean isAbrev = true;

	private int dateLines = 2;
	private int screenMode;
	/**
	 * The CURRENT_PLATE_* value whose plate bitmaps are currently loaded, compared against the
	 * newly computed layout in setupDigitalPlate.
	 */
	private int currentPlate = 0;
	/**
	 * The single target bitmap; canvas draws into it and every frame paints over the previous one,
	 * so whatever is not redrawn remains visible.
	 */
	private Bitmap palletBitmap;
	/**
	 * Watch-frame image drawn over the face in widget and wallpaper output, chosen by
	 * "widgetImage" in setupWidgetImage.
	 */
	private Bitmap emptyWatch;
	/**
	 * Rebuilt on every widget onDraw at 1.4 times screenSize, and returned or scaled by
	 * getWidgetBitmap.
	 */
	private Bitmap widgetBitmap;
	private boolean isWidget;
	private boolean isRound;
	private int screenWidth, screenHeight;
	private int screenSize;

	/**
	 * Layouts of the digital plate, one per combination of the digital, battery and date/weather
	 * groups being on or off; each selects its own plate, ambient plate and numbers drawables.
	 */
	public static final int CURRENT_PLATE_NONE = 8;
	public static final int CURRENT_PLATE_BATTERY_DATE = 7;
	public static final int CURRENT_PLATE_BATTERY = 6;
	public static final int CURRENT_PLATE_DIGITAL_BATTERY = 5;
	public static final int CURRENT_PLATE_DIGITAL_DATE = 4;
	public static final int CURRENT_PLATE_DIGITAL = 3;
	public static final int CURRENT_PLATE_DATE = 2;
	public static final int CURRENT_PLATE_ALL = 1;
	/**
	 * Color ids for setupOptions; ids with no branch there, such as the glow, text1, text2 and
	 * hands ids, change nothing when passed.
	 */
	public static final int HIGHLIGHT_COLOR = 3;
	public static final int HIGHLIGHT1_COLOR = 4;
	public static final int HIGHLIGHT2_COLOR = 5;
	public static final int GLOW_COLOR = 6;
	public static final int GLOW1_COLOR = 7;
	public static final int GLOW2_COLOR = 8;
	public static final int BACKGROUND2_COLOR = 2;
	public static final int BACKGROUND1_COLOR = 1;
	public static final int BACKGROUND_COLOR = 0;
	public static final int AMBIENT_COLOR = 9;
	public static final int NUMBER_COLOR = 10;
	public static final int TEXT_COLOR = 11;
	public static final int TEXT1_COLOR = 12;
	public static final int TEXT2_COLOR = 13;
	public static final int HANDS_COLOR = 14;
	public static final int SECONDS_COLOR = 15;
	public static final int MINUTES_COLOR = 16;
	public static final int HOURS_COLOR = 17;
	/**
	 * Both alphas are fully opaque; the normal one is applied to the ambient paints.
	 */
	static final int DIGITAL_NORMAL_ALPHA = 255;
	static final int DIGITAL_MUTE_ALPHA = 255;
	static final String DIGITAL_COLON_STRING = ":";
	/**
	 * Slot ids used by drawComplications and getIcon; drawComplications has cases only for the
	 * digital, date, watch and step slots, while built-in battery and weather are drawn inside the
	 * watch and date cases.
	 */
	public static final int COMPLICATION_DIGITAL = 0;
	public static final int COMPLICATION_DATE = 1;
	public static final int COMPLICATION_WATCH = 2;
	public static final int COMPLICATION_PHONE = 3;
	public static final int COMPLICATION_WEATHER = 4;
	public static final int COMPLICATION_STEP = 5;
	private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 20;
	private Typeface DIGITAL_NORMAL_TYPEFACE;
	private int weatherCondition;
	private int tempInCelcius;
	private int tempInFahrenheit;
	private static final int MSG_UPDATE_TIME = 0;
	/**
	 * Created only for non-widgets in onPostExecute; while it is null, start, updateSeconds and
	 * endWatchRefresh do nothing.
	 */
	private Handler mHandler;
	private Runnable refreshWatchRunnable;
	private boolean showDigitalPlate;

	/**
	 * Per-slot ticker position and refresh counters for scrolling long text; in this class only
	 * the step pair is advanced.
	 */
	private int digitalStartValue = 0;
	private int digitalLongTextRefresh = 0;
	private int dateStartValue = 0;
	private int dateLongTextRefresh = 0;
	private int watchStartValue = 0;
	private int watchLongTextRefresh = 0;
	private int phoneStartValue = 0;
	private int phoneLongTextRefresh = 0;
	private int weatherStartValue = 0;
	private int weatherLongTextRefresh = 0;
	private int stepStartValue = 0;
	private int stepLongTextRefresh = 0;

	/**
	 * Synchronous setup on the caller's thread followed by one frame, used for widgets and
	 * resetEverything. setupEverything must come first because it creates the preferences, paints,
	 * canvas and calendars that scaleAllImages and setPaintTextSizes use; onVisibilityChanged then
	 * marks the face ready and builds the date formats, skipping the receiver for widgets.
	 */
	public synchronized void createWatchWidget() {
		setupEverything(); // Initialize paints and resources
		scaleAllImages();
		setPaintTextSizes();
		onVisibilityChanged(true);
		// "100%" is also the default when no phone battery value has been stored, so this
		// condition holds both before the first reading and at a real full charge; in both cases a
		// service start is requested through Utils.
		if (sharedPrefs.getString("phoneBattery", "100%").equals("100%"))
			Utils.refreshServiceAction(context, "Start");
		// setupEverything stored false under this key at its start; storing true here records that
		// setup finished.
		prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
		onDraw();
	}

	/**
	 * Asynchronous counterpart of createWatchWidget: heavy decoding runs on a pool thread and the
	 * first frame plus the redraw loop start in onPostExecute on the creating thread.
	 */
	public synchronized void createWatch() {
		SetupTask asyncTask = new SetupTask();
		// The pool executor lets this setup run alongside other AsyncTasks instead of queuing
		// behind them on the default serial executor.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Resumes the redraw loop stopped by endWatchRefresh by posting the runnable after
	 * "updateTime" milliseconds (default 20); the runnable reposts itself from then on.
	 */
	public void start() {
		if (mHandler != null) {
			final int time = sharedPrefs.getInt("updateTime", 20);
			mHandler.postDelayed(refreshWatchRunnable, time);
		}
	}

	private class SetupTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs setup off the UI thread; out-of-memory errors and exceptions are only logged, so
		 * onPostExecute runs whether or not setup completed.
		 */
		protected Void doInBackground(Void... params) {

			try {
				setupEverything();
				scaleAllImages();
				setPaintTextSizes();

			} catch (OutOfMemoryError e) {
				Log.d(TAG, "OutOfMemoryError");
				e.printStackTrace();
			} catch (Exception e) {
				Log.d(TAG, "Exception");
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the thread that started the task, so the Handler created here is bound to that
		 * thread's looper and every later onDraw from the loop runs there too.
		 */
		protected void onPostExecute(Void result) {
			onVisibilityChanged(true);
			prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
			if (!isWidget) {
				mHandler = new Handler();
				// The runnable draws a frame and then reposts itself, reading "updateTime" on
				// every pass, so a changed rate applies from the next tick; with the default 20 ms
				// it targets about 50 frames per second.
				refreshWatchRunnable = new Runnable() {
					@Override
					public void run() {
						onDraw();
						final int time = sharedPrefs.getInt("updateTime", 20);
						mHandler.postDelayed(this, time);
					}
				};
			}
			// Applies the saved zone choices again before the first frame, in case they changed
			// since setupEverything.
			setTimeZones();
			onDraw();
			// Calling run directly draws a frame at once and schedules the next, which starts the
			// repeating loop.
			refreshWatchRunnable.run();
		}
	}


	/**
	 * Creates everything the drawing code depends on: preference handles, the weather data store,
	 * the Time object, the target bitmap and canvas, every Paint, both calendars, and finally the
	 * theme colors. It must run before any other drawing or setup method, since almost all of them
	 * read sharedPrefs or these paints.
	 */
	private void setupEverything() {
		Resources resources = context.getResources();

		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		pelteraData = new PelteraData(context, "data", "DiaMoND!ThrIlLeR");

		// Stored false here and true at the end of createWatchWidget or onPostExecute, so the key
		// stays false while setup is in progress.
		prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

		time = new Time();

		// Must be created before the createTextPaint calls below, which copy this typeface into
		// each text paint.
		DIGITAL_NORMAL_TYPEFACE = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

		// ARGB_8888 keeps an alpha channel, which the final DST_IN mask pass needs to make the
		// area outside the face transparent.
		palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(palletBitmap);

		backgroundBitmapPaint = new Paint();
		backgroundBitmapPaint.setColor(Color.BLACK);
		backgroundBitmapPaint.setFilterBitmap(true);

		backgroundColorTintPaint = new Paint();
		backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
		backgroundColorTintPaint.setAntiAlias(true);
		backgroundColorTintPaint.setStyle(Paint.Style.FILL);
		backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);

		highlightColorTintPaint = new Paint();
		highlightColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
		highlightColorTintPaint.setAntiAlias(true);
		highlightColorTintPaint.setStyle(Paint.Style.FILL);
		highlightColorTintPaint.setTextAlign(Paint.Align.CENTER);

		highlight2ColorTintPaint = new Paint();
		highlight2ColorTintPaint.setColor(context.getResources().getColor(R.color.dark_red));
		highlight2ColorTintPaint.setAntiAlias(true);
		highlight2ColorTintPaint.setStyle(Paint.Style.FILL);
		highlight2ColorTintPaint.setTextAlign(Paint.Align.CENTER);

		ambientColorTintPaint = new Paint();
		ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
		// 255 is fully opaque; a MULTIPLY color filter installed later by setupOptions then
		// decides the visible color.
		ambientColorTintPaint.setAlpha(DIGITAL_NORMAL_ALPHA);
		ambientColorTintPaint.setAntiAlias(true);
		ambientColorTintPaint.setStyle(Paint.Style.FILL);
		ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);
		// Widget strokes are wider; ambientCircleCenterPaint's width sets the thickness of the
		// ambient ring drawn in backgroundAmbient.
		if(isWidget)
			ambientColorTintPaint.setStrokeWidth(7);
		else
			ambientColorTintPaint.setStrokeWidth(1);

		ambientCircleCenterPaint = new Paint();
		ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
		ambientCircleCenterPaint.setAlpha(DIGITAL_NORMAL_ALPHA);
		ambientCircleCenterPaint.setAntiAlias(true);
		ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
		ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);
		if(isWidget)
			ambientCircleCenterPaint.setStrokeWidth(7);
		else
			ambientCircleCenterPaint.setStrokeWidth(2);

		ambientCirclePaint = new Paint();
		ambientCirclePaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
		ambientCirclePaint.setAlpha(DIGITAL_NORMAL_ALPHA);
		ambientCirclePaint.setAntiAlias(true);
		ambientCirclePaint.setStyle(Paint.Style.FILL);
		ambientCirclePaint.setStrokeWidth(3);
		ambientCirclePaint.setTextAlign(Paint.Align.CENTER);

		tickPaint = new Paint();
		tickPaint.setColor(context.getResources().getColor(R.color.white));
		tickPaint.setStrokeWidth(2);
		// Color and stroke width are overwritten for each tick in drawTicks; the paint keeps any
		// AMBIENT_COLOR filter, which also tints the white pass.
		tickPaint.setStyle(Paint.Style.STROKE);
		tickPaint.setAntiAlias(false);
		tickPaint.clearShadowLayer();

		// allocate a Calendar to calculate local time using the UTC time and time
		// zone
		analogCalendar = Calendar.getInstance();
		digitalCalendar = Calendar.getInstance();
		date = new Date();
		// Needs sharedPrefs and both calendars, so it must follow their creation.
		setTimeZones();

		digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
		digital_mAmString = "AM";
		digital_mPmString = "PM";

		backgroundPaint = new Paint();
		backgroundPaint.setColor(resources.getColor(R.color.black));
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setFilterBitmap(true);

		// These colors are only starting values; setupOptions(TEXT_COLOR) or setColor overwrite
		// them once the theme is applied in scaleAllImages.
		datePaint = createTextPaint(resources.getColor(R.color.digital_date));
		datePaint.setColor(resources.getColor(R.color.digital_date));
		datePaint.setTextAlign(Paint.Align.CENTER);

		digitalHourPaint = createTextPaint(resources.getColor(R.color.digital_hour));
		digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
		digitalHourPaint.setTextAlign(Paint.Align.CENTER);

		digitalMinutePaint = createTextPaint(resources.getColor(R.color.digital_minute));
		digitalMinutePaint.setColor(resources.getColor(R.color.black));

		digitalAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
		digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
		digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

		digitalSecondsPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
		digitalSecondsPaint.setColor(resources.getColor(R.color.digital_am_pm));
		digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

		digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
		digitalColonPaint.setColor(resources.getColor(R.color.black));

		watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_watch));
		watchBatteryTextPaint.setColor(resources.getColor(R.color.digital_watch));
		watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

		watchBitmapPaint = new Paint();
		watchBitmapPaint.setColor(resources.getColor(R.color.black));
		watchBitmapPaint.setFilterBitmap(true);
		watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
		// SRC_ATOP paints the filter color over the icon's opaque pixels while keeping their
		// alpha, so the same outline icon can take any text color; this one black filter is shared
		// by three icon paints until a text color replaces it.
		PorterDuffColorFilter filter = new PorterDuffColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
		watchBitmapPaint.setColorFilter(filter);

		stepTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
		stepTextPaint.setTextAlign(Paint.Align.CENTER);

		phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_phone));
		phoneBatteryTextPaint.setColor(resources.getColor(R.color.digital_phone));
		phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

		phoneBitmapPaint = new Paint();
		phoneBitmapPaint.setColor(resources.getColor(R.color.black));
		phoneBitmapPaint.setFilterBitmap(true);
		phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
		phoneBitmapPaint.setColorFilter(filter);

		weatherTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
		weatherTextPaint.setTextAlign(Paint.Align.CENTER);

		complicationTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
		complicationTextPaint.setTextAlign(Paint.Align.CENTER);

		complicationLongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));

		// Paint for the full track of a ranged value; compRangedValue2Paint below draws the
		// progress over it and takes the seconds color from setupOptions(SECONDS_COLOR). Round
		// caps give both ends rounded tips.
		compRangedValue1Paint = createTextPaint(resources.getColor(R.color.white));
		compRangedValue1Paint.setStyle(Paint.Style.STROKE);
		if(isWidget)
			compRangedValue1Paint.setStrokeWidth(15);
		else
			compRangedValue1Paint.setStrokeWidth(4);
		compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
		compRangedValue1Paint.setAntiAlias(true);

		compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
		compRangedValue2Paint.setStyle(Paint.Style.STROKE);
		if(isWidget)
			compRangedValue2Paint.setStrokeWidth(15);
		else
			compRangedValue2Paint.setStrokeWidth(4);
		compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
		compRangedValue2Paint.setAntiAlias(true);

		weatherBitmapPaint = new Paint();
		weatherBitmapPaint.setColor(resources.getColor(R.color.black));
		weatherBitmapPaint.setFilterBitmap(true);
		weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
		weatherBitmapPaint.setColorFilter(filter);

		clockHandBitmapPaint = new Paint();
		clockHandBitmapPaint.setColor(resources.getColor(R.color.black));
		clockHandBitmapPaint.setFilterBitmap(true);

		colorSecondsTintBitmapPaint = new Paint();
		colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.black));
		colorSecondsTintBitmapPaint.setFilterBitmap(true);

		colorMinutesTintBitmapPaint = new Paint();
		colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.black));
		colorMinutesTintBitmapPaint.setFilterBitmap(true);

		numbersBitmapPaint = new Paint();
		numbersBitmapPaint.setStyle(Paint.Style.FILL);
		numbersBitmapPaint.setColor(resources.getColor(R.color.black));
		numbersBitmapPaint.setFilterBitmap(true);

		canvasMaskPaint = new Paint();
		canvasMaskPaint.setColor(Color.BLACK);
		canvasMaskPaint.setFilterBitmap(true);
		// DST_IN keeps the existing canvas pixels only where the mask is opaque, multiplying their
		// alpha by the mask's alpha, so drawing the mask last trims the finished frame to the
		// mask's shape.
		canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		shortcutPaint = new Paint();
		shortcutPaint.setFilterBitmap(true);

		shortcutBWPaint = new Paint();
		shortcutBWPaint.setFilterBitmap(true);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns a colored image into grayscale; third-party image slots use this
		// paint while drawAmbient is set.
		matrix.setSaturation(0);
		ColorMatrixColorFilter filterBW = new ColorMatrixColorFilter(matrix);
		shortcutBWPaint.setColorFilter(filterBW);

		// Starts without a filter; the hour hand receives its tint from setupOptions(HOURS_COLOR).
		colorHoursTintBitmapPaint = new Paint();
		colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
		colorHoursTintBitmapPaint.setFilterBitmap(true);

		// Set Theme
		setThemeColors();

		weatherCondition = pelteraData.getInt("weatherCondition" , -1);
		currentTemp = "13\u00b0";
	}

	/**
	 * Reads each theme color from preferences, falling back to a resource color, and the screen
	 * mode, defaulting to outline; ambientColor and the other fields are updated even when no
	 * paint changes.
	 */
	private void setThemeColors() {
		backgroundColor = sharedPrefs.getInt("backgroundColorPicker", context.getResources().getColor(R.color.holo_blue_dark));
		numbersColor = sharedPrefs.getInt("numberColorPicker", context.getResources().getColor(R.color.white));
		highlightColor = sharedPrefs.getInt("highlightColorPicker", context.getResources().getColor(R.color.dark_red));
		secondsColor = sharedPrefs.getInt("secondsColorPicker", context.getResources().getColor(R.color.holo_blue_light));
		minutesColor = sharedPrefs.getInt("minutesColorPicker", context.getResources().getColor(R.color.white));
		hoursColor = sharedPrefs.getInt("hoursColorPicker", context.getResources().getColor(R.color.white));
		textColor = sharedPrefs.getInt("textColorPicker", context.getResources().getColor(R.color.white));
		ambientColor = sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white));
		screenMode = sharedPrefs.getInt("screenMode", OUTLINE_MODE);
	}

	private Resources getResources() {
		return context.getResources();
	}

	/**
	 * Reloads the saved theme and pushes it into the paints one color id at a time; ambient and
	 * second highlight colors are not part of this pass.
	 */
	public void setThemeOptions() {
		setThemeColors();
		setupOptions(BACKGROUND_COLOR, backgroundColor);
		setupOptions(NUMBER_COLOR, numbersColor);
		setupOptions(HIGHLIGHT_COLOR, highlightColor);
		setupOptions(SECONDS_COLOR, secondsColor);
		setupOptions(MINUTES_COLOR, minutesColor);
		setupOptions(HOURS_COLOR, hoursColor);
		setupOptions(TEXT_COLOR, textColor);
	}

	/**
	 * Maps one color id to the paints it affects. Bitmap tints use MULTIPLY, which multiplies each
	 * channel of the drawable by the chosen color, so white pixels take the chosen color exactly
	 * and darker pixels stay proportionally darker; for example a mid-gray 0x80 pixel under pure
	 * red becomes 0x800000. Text-colored icons use SRC_ATOP, which replaces their color but keeps
	 * their shape.
	 */
	public void setupOptions(int id, int colorSet) {
		if (id == BACKGROUND_COLOR) {
			backgroundColorTintPaint.setColor(colorSet);
			// Alpha 75 of 255, about 29 percent, lets the background bitmap show through the tint
			// circle drawn by backgroundNonAmbient.
			backgroundColorTintPaint.setAlpha(75);
		}
		if (id == HIGHLIGHT2_COLOR) {
			PorterDuffColorFilter filter = new PorterDuffColorFilter(colorSet, PorterDuff.Mode.MULTIPLY);
			highlight2ColorTintPaint.setColorFilter(filter);
		} else {
			if (id == NUMBER_COLOR) {
				PorterDuffColorFilter filter = new PorterDuffColorFilter(colorSet, PorterDuff.Mode.MULTIPLY);
				numbersBitmapPaint.setColorFilter(filter);
			} else {
				if(id == SECONDS_COLOR) {
					PorterDuffColorFilter filter = new PorterDuffColorFilter(colorSet, PorterDuff.Mode.MULTIPLY);
					colorSecondsTintBitmapPaint.setColorFilter(filter);
					// The seconds color also colors the digital seconds text and the progress
					// stroke of ranged complications.
					digitalSecondsPaint.setColor(colorSet);
					compRangedValue2Paint.setColor(colorSet);
				}
				else {
					if(id == MINUTES_COLOR) {
						PorterDuffColorFilter filter = new PorterDuffColorFilter(colorSet, PorterDuff.Mode.MULTIPLY);
						colorMinutesTintBitmapPaint.setColorFilter(filter);
					}
					else {
						if(id == HOURS_COLOR) {
							PorterDuffColorFilter filter = new PorterDuffColorFilter(colorSet, PorterDuff.Mode.MULTIPLY);
							colorHoursTintBitmapPaint.setColorFilter(filter);
						}
						else {
							if(id == TEXT_COLOR) {
								digitalHourPaint.setColor(colorSet);
								digitalMinutePaint.setColor(colorSet);
								digitalAmPmPaint.setColor(colorSet);
								digitalColonPaint.setColor(colorSet);
								weatherTextPaint.setColor(colorSet);
								stepTextPaint.setColor(colorSet);
								datePaint.setColor(colorSet);
								watchBatteryTextPaint.setColor(colorSet);
								phoneBatteryTextPaint.setColor(colorSet);
								complicationTextPaint.setColor(colorSet);
								complicationLongTextPaint.setColor(colorSet);
								PorterDuffColorFilter filter = new PorterDuffColorFilter(colorSet, PorterDuff.Mode.SRC_ATOP);
								weatherBitmapPaint.setColorFilter(filter);
								watchBitmapPaint.setColorFilter(filter);
								phoneBitmapPaint.setColorFilter(filter);
							}
							else {
								if(id == HIGHLIGHT_COLOR) {
									PorterDuffColorFilter filter = new PorterDuffColorFilter(colorSet, PorterDuff.Mode.MULTIPLY);
									highlightColorTintPaint.setColorFilter(filter);
								}
								else {
									if(id == AMBIENT_COLOR) {
										PorterDuffColorFilter filter = new PorterDuffColorFilter(colorSet, PorterDuff.Mode.MULTIPLY);
										ambientColorTintPaint.setColorFilter(filter);
										ambientCirclePaint.setColorFilter(filter);
										ambientCircleCenterPaint.setColorFilter(filter);
										tickPaint.setColorFilter(filter);
										clockHandBitmapPaint.setColorFilter(filter);
									}
								}
							}
						}

					}

				}

			}
		}
	}

	/**
	 * Swaps in a fresh white paint with no filter; clockHandBitmapPaint draws the hands in outline
	 * ambient and the shadows otherwise, so without this reset an AMBIENT_COLOR filter from
	 * outline mode would tint the shadows after leaving it.
	 */
	private void resetHandsFilter() {
		clockHandBitmapPaint.reset();
		clockHandBitmapPaint = new Paint();
		clockHandBitmapPaint.setColor(Color.WHITE);
		clockHandBitmapPaint.setFilterBitmap(true);
	}

	/**
	 * Picks the color set for the current state: "inAmbientMode" or "isAlwaysAmbient" with outline
	 * mode paints text, icons, seconds and ambient paints in the ambient color; either of them
	 * with grayscale mode pushes white into every tint, and MULTIPLY by white leaves the drawable
	 * colors unchanged; any other combination restores the theme. Widgets call this on every
	 * onDraw, others during scaleAllImages.
	 */
	public void setAmbientScreenColors() {
		if (sharedPrefs.getBoolean("inAmbientMode",false)) {
			if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
				setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
			} else {
				if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
					resetHandsFilter();
					setupOptions(BACKGROUND_COLOR, Color.WHITE);
					setupOptions(NUMBER_COLOR, Color.WHITE);
					setupOptions(HIGHLIGHT_COLOR, Color.WHITE);
					setupOptions(SECONDS_COLOR, Color.WHITE);
					setupOptions(MINUTES_COLOR, Color.WHITE);
					setupOptions(HOURS_COLOR, Color.WHITE);
					setupOptions(TEXT_COLOR, Color.WHITE);
				} else {
					resetHandsFilter();
					setThemeOptions();
				}
			}

		} else {
			if (sharedPrefs.getBoolean("isAlwaysAmbient",false)) {
				if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
					setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
					setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
					setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
					setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				} else {
					if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == GRAYSCALE_MODE) {
						resetHandsFilter();
						setupOptions(BACKGROUND_COLOR, Color.WHITE);
						setupOptions(NUMBER_COLOR, Color.WHITE);
						setupOptions(HIGHLIGHT_COLOR, Color.WHITE);
						setupOptions(SECONDS_COLOR, Color.WHITE);
						setupOptions(MINUTES_COLOR, Color.WHITE);
						setupOptions(HOURS_COLOR, Color.WHITE);
						setupOptions(TEXT_COLOR, Color.WHITE);
					} else {
						resetHandsFilter();
						setThemeOptions();
					}
				}
			} else {
				resetHandsFilter();
				setThemeOptions();
			}
		}
	}


	/**
	 * Creates a text paint using the face's default typeface.
	 */
	private Paint createTextPaint(int textColor) {
		return createTextPaint(textColor, DIGITAL_NORMAL_TYPEFACE);
	}

	/**
	 * Create and configure a Paint object for use with drawing text.
	 */
	protected Paint createTextPaint(int textColor, Typeface typeface) {
		Paint paint = new Paint();
		paint.setColor(textColor);
		paint.setTypeface(typeface);
		paint.setAntiAlias(true);
		return paint;
	}

	/**
	 * Sets the base text size of the ten built-in text paints from screenWidth.
	 * resizePaintTextSize calls this first, so any shrink it applied to one of these paints is
	 * undone the next time any paint is resized.
	 */
	public void setPaintTextSizes() {
		isRound = true;

		resetTextPaint(datePaint, 68, 16);
		resetTextPaint(digitalHourPaint, 110, 25);
		resetTextPaint(digitalMinutePaint, 60, 23);
		resetTextPaint(digitalAmPmPaint, 55, 10);
		resetTextPaint(digitalSecondsPaint, 70, 13);
		resetTextPaint(digitalColonPaint, 74, 27);
		resetTextPaint(watchBatteryTextPaint, 82, 18);
		resetTextPaint(phoneBatteryTextPaint, 82, 18);
		resetTextPaint(weatherTextPaint, 80, 18);
		resetTextPaint(stepTextPaint, 70, 16);
	}

	/**
	 * Single-color pass used by outline ambient; unlike setupOptions(TEXT_COLOR) it also recolors
	 * the digital seconds text.
	 */
	public void setColor(int color) {
		digitalHourPaint.setColor(color);
		digitalColonPaint.setColor(color);
		digitalMinutePaint.setColor(color);
		digitalAmPmPaint.setColor(color);
		digitalSecondsPaint.setColor(color);
		datePaint.setColor(color);
		watchBatteryTextPaint.setColor(color);
		phoneBatteryTextPaint.setColor(color);
		weatherTextPaint.setColor(color);
		complicationTextPaint.setColor(color);
		complicationLongTextPaint.setColor(color);
		stepTextPaint.setColor(color);
		PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		watchBitmapPaint.setColorFilter(filter);
		phoneBitmapPaint.setColorFilter(filter);
		weatherBitmapPaint.setColorFilter(filter);
	}

	/**
	 * Given a value from 0 - 59, this will return a string with leading 0 when value < 10.
	 */
	private String formatTwoDigitNumber(int hour) {
		// "%02d" pads to two digits, so 7 becomes "07" and 12 stays "12"; the caller passes
		// seconds, minutes or hours through the same parameter.
		return String.format("%02d", hour);
	}

	/**
	 * Returns the am/pm string for the given Calendar.AM_PM value.
	 */
	private String getAmPmString(int amPm) {
		// Compares against Calendar.AM, so any other value, including Calendar.PM, yields the PM
		// string.
		return (amPm == Calendar.AM) ? digital_mAmString : digital_mPmString;
	}

	/**
	 * Reduces the switches to three groups, each on if its built-in switch or third-party flag is
	 * set: digital ("isDigitalSwitch" default true), battery (watch, phone or third-party watch)
	 * and date/weather ("isDateSwitch" default true). The eight on/off combinations map to the
	 * seven plate layouts and NONE when all are off; with the defaults (digital on, battery off,
	 * date on) the result is CURRENT_PLATE_DIGITAL_DATE. The step slot plays no part in this
	 * choice.
	 */
	private void setupDigitalPlate() {
		int digitalPlate = CURRENT_PLATE_NONE;
		showDigitalPlate = false;
		if ((sharedPrefs.getBoolean("isDigitalSwitch", true) || sharedPrefs.getBoolean("isThirdPartyCompDigital",false))
				&& (sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompWatch", false))
				&& (sharedPrefs.getBoolean("isDateSwitch", true) || sharedPrefs.getBoolean("isWeatherSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompDate", false))) {
			digitalPlate = CURRENT_PLATE_ALL;
		} else {
			if ((!sharedPrefs.getBoolean("isDigitalSwitch", true) && !sharedPrefs.getBoolean("isThirdPartyCompDigital",false))
					&& (!sharedPrefs.getBoolean("isWatchSwitch", false) && !sharedPrefs.getBoolean("isPhoneSwitch", false) && !sharedPrefs.getBoolean("isThirdPartyCompWatch", false))
					&& (sharedPrefs.getBoolean("isDateSwitch", true) || sharedPrefs.getBoolean("isWeatherSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompDate", false))) {
				digitalPlate = CURRENT_PLATE_DATE;
			} else {
				if ((sharedPrefs.getBoolean("isDigitalSwitch", true) || sharedPrefs.getBoolean("isThirdPartyCompDigital",false))
						&& (!sharedPrefs.getBoolean("isWatchSwitch", false) && !sharedPrefs.getBoolean("isPhoneSwitch", false) && !sharedPrefs.getBoolean("isThirdPartyCompWatch", false))
						&& (!sharedPrefs.getBoolean("isDateSwitch", true) && !sharedPrefs.getBoolean("isWeatherSwitch", false) && !sharedPrefs.getBoolean("isThirdPartyCompDate", false))) {
					digitalPlate = CURRENT_PLATE_DIGITAL;
				} else {
					if ((sharedPrefs.getBoolean("isDigitalSwitch", true) || sharedPrefs.getBoolean("isThirdPartyCompDigital",false))
							&& (sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompWatch", false))
							&& (!sharedPrefs.getBoolean("isDateSwitch", true) && !sharedPrefs.getBoolean("isWeatherSwitch", false) && !sharedPrefs.getBoolean("isThirdPartyCompDate", false))) {
						digitalPlate = CURRENT_PLATE_DIGITAL_BATTERY;
					} else {
						if ((sharedPrefs.getBoolean("isDigitalSwitch", true) || sharedPrefs.getBoolean("isThirdPartyCompDigital",false))
								&& (!sharedPrefs.getBoolean("isWatchSwitch", false) && !sharedPrefs.getBoolean("isPhoneSwitch", false) && !sharedPrefs.getBoolean("isThirdPartyCompWatch", false))
								&& (sharedPrefs.getBoolean("isDateSwitch", true) || sharedPrefs.getBoolean("isWeatherSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompDate", false))) {
							digitalPlate = CURRENT_PLATE_DIGITAL_DATE;
						} else {
							if ((!sharedPrefs.getBoolean("isDigitalSwitch", true) && !sharedPrefs.getBoolean("isThirdPartyCompDigital",false))
									&& (sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompWatch", false))
									&& (!sharedPrefs.getBoolean("isDateSwitch", true) && !sharedPrefs.getBoolean("isWeatherSwitch", false) && !sharedPrefs.getBoolean("isThirdPartyCompDate", false))) {
								digitalPlate = CURRENT_PLATE_BATTERY;
							} else {
								if ((!sharedPrefs.getBoolean("isDigitalSwitch", true) && !sharedPrefs.getBoolean("isThirdPartyCompDigital",false))
										&& (sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompWatch", false))
										&& (sharedPrefs.getBoolean("isDateSwitch", true) || sharedPrefs.getBoolean("isWeatherSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompDate", false))) {
									digitalPlate = CURRENT_PLATE_BATTERY_DATE;
								} else {
									digitalPlate = CURRENT_PLATE_NONE;
								}
							}
						}
					}
				}
			}
		}
		// Every layout except NONE has a plate bitmap, so only NONE hides it.
		if(digitalPlate != CURRENT_PLATE_NONE)
			showDigitalPlate = true;
		// Bitmaps are decoded only when the layout changes. currentPlate starts at 0, which
		// matches no constant, so the first call always loads them. recycleAllBitmaps sets it
		// back to 0, so they are loaded again after it. This method runs on every
		// complication draw, so the unchanged case must stay cheap.
		if (currentPlate != digitalPlate) {
			// drawClock is lowered across the decode and raised after it, so onDraw does not use
			// the plate fields while they are being replaced.
			drawClock=false;
			if (digitalPlate == CURRENT_PLATE_ALL) {
				// Each layout loads three drawables: the colored plate, the plate used in ambient,
				// and the numbers ring matching the openings the plate leaves.
				digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_all), screenWidth, false);
				ambientBackgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_all_ambient), screenWidth, false);
				numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers_all), screenWidth, false);
				currentPlate = CURRENT_PLATE_ALL;
			} else {
				if (digitalPlate == CURRENT_PLATE_DATE) {
					digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date_weather), screenWidth, false);
					ambientBackgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_date_weather_ambient), screenWidth, false);
					numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers_date_weather), screenWidth, false);
					currentPlate = CURRENT_PLATE_DATE;
				} else {
					if (digitalPlate == CURRENT_PLATE_DIGITAL) {
						digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_digital), screenWidth, false);
						ambientBackgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_digital_ambient), screenWidth, false);
						numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers_digital), screenWidth, false);
						currentPlate = CURRENT_PLATE_DIGITAL;
					} else {
						if (digitalPlate == CURRENT_PLATE_DIGITAL_DATE) {
							digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_digital_date_weather), screenWidth, false);
							ambientBackgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_digital_date_weather_ambient), screenWidth, false);
							numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers_digital_date_weather), screenWidth, false);
							currentPlate = CURRENT_PLATE_DIGITAL_DATE;
						} else {
							if (digitalPlate == CURRENT_PLATE_DIGITAL_BATTERY) {
								digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_digital_watch_phone), screenWidth, false);
								ambientBackgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_digital_watch_phone_ambient), screenWidth, false);
								numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers_digital_watch_phone), screenWidth, false);
								currentPlate = CURRENT_PLATE_DIGITAL_BATTERY;
							} else {
								if (digitalPlate == CURRENT_PLATE_BATTERY) {
									digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_watch_phone), screenWidth, false);
									ambientBackgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_watch_phone_ambient), screenWidth, false);
									numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers_watch_phone), screenWidth, false);
									currentPlate = CURRENT_PLATE_BATTERY;
								} else {
									if (digitalPlate == CURRENT_PLATE_BATTERY_DATE) {
										digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_watch_phone_date_weather), screenWidth, false);
										ambientBackgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_watch_phone_date_weather_ambient), screenWidth, false);
										numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers_watch_phone_date_weather), screenWidth, false);
										currentPlate = CURRENT_PLATE_BATTERY_DATE;
									} else {
										// NONE loads only a numbers ring; the previous plate
										// bitmaps stay in their fields but are not drawn because
										// showDigitalPlate is false.
										numbersBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers_none), screenWidth, false);
										currentPlate = CURRENT_PLATE_NONE;
									}
								}
							}
						}
					}
				}
			}

			drawClock = true;
		}
	}

	/**
	 * Computes center and scale first because every scaleImage call depends on scale, then applies
	 * theme and ambient colors to the paints created in setupEverything, decodes the fixed face
	 * bitmaps, picks the plate layout, loads the widget frame, icons, weather icon and mask, and
	 * finally sizes the hand shadows. Decoding everything at once is the most memory-heavy step,
	 * which is why createWatch catches OutOfMemoryError around it.
	 */
	public void scaleAllImages() {
		drawClock = false;
		screenWidth = screenSize;
		screenHeight = screenSize;

		mCenterX = screenWidth / 2f;
		mCenterY = screenHeight / 2f;

		// Must precede all scaleImage calls; until it runs scale is 0 and every scaled bitmap
		// would be zero-sized.
		setImageScale(context.getResources(), R.drawable.watch_bg_background);

		// Theme first, ambient second, so in an ambient state the ambient colors overwrite the
		// theme filters just applied.
		setThemeOptions();
		setAmbientScreenColors();

		setNumbers();
		backgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background), screenWidth, false);
		backgroundTickBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_tick), screenWidth, false);
		centerBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_center), screenWidth, false);
		stepPlateBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_steps), screenWidth, false);
		stepPlateAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_steps_ambient), screenWidth, false);

		hourHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour), screenWidth, false);
		hourHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_ambient), screenWidth, false);
		hourHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_shadow), screenWidth, false);

		minuteHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute), screenWidth, false);
		minuteHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_ambient), screenWidth, false);
		minuteHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_shadow), screenWidth, false);

		secondHandBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second), screenWidth, false);
		secondHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_shadow), screenWidth, false);
		// Needs screenWidth and scale set above; on the first call currentPlate is 0, so the plate
		// bitmaps are decoded here.
		setupDigitalPlate();

		if (isWidget)
			setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));

		watchIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_watch), screenWidth, false);
		phoneIconBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_phone), screenWidth, false);
		stepCounterBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter), screenWidth, false);
		setWeather();
		canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

		// Shadow offsets grow with the face; at scale 1 the hour and minute shadows shift 6 px
		// right and 9 px down and the seconds shadow 8 and 12.
		hourShadowX = scale * 6;
		hourShadowY = scale * 9;
		minuteShadowX = scale * 6;
		minuteShadowY = scale * 9;
		secondShadowX = scale * 8;
		secondShadowY = scale * 12;
		drawClock = true;
	}

	/**
	 * Decodes the background drawable only to read its width: a 320 px face and a 640 px drawable
	 * give scale 0.5. The temporary bitmap is recycled right away; the field is reassigned with a
	 * scaled copy in scaleAllImages.
	 */
	private void setImageScale(Resources resources, int drawable) {
		Log.d(TAG, "setImageScale()");
		backgroundBitmap = BitmapFactory.decodeResource(resources, drawable);
		scale = ((float) screenWidth) / (float) backgroundBitmap.getWidth();
		Log.d(TAG, "screenWidth:" + screenWidth);
		Log.d(TAG, "backgroundBitmap.getWidth():" + backgroundBitmap.getWidth());
		Log.d(TAG, "Image Scale:" + scale);
		recycleBitmap(backgroundBitmap);
	}

	/**
	 * The output size is the source size times scale, not width; width only matters when
	 * onlyIfLarger is true, where bitmaps no wider than width + 1 are returned unchanged. With
	 * scale 0.5 a 640 x 640 drawable becomes 320 x 320.
	 */
	private Bitmap scaleImage(Bitmap bitmap, int width, boolean onlyIfLarger) {
		if (onlyIfLarger) {
			if (bitmap.getWidth() > width + 1) {
				return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
			} else {
				return bitmap;
			}
		} else {
			return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
		}

	}

	/**
	 * Runs setup with isWidget true so setupEverything picks widget stroke widths and
	 * scaleAllImages loads the emptyWatch frame that setLiveWallpaper draws; afterwards frames
	 * follow the non-widget drawing paths and, with isLiveWallpaper set, are not pushed to the
	 * ImageView.
	 */
	public void resetEverything()
	{
		setWidget(true);
		createWatchWidget();
		setWidget(false);
		setLiveWallpaper(true);
	}

	/**
	 * Composes face and frame centered at one point. Horizontally the point is x when
	 * "wallpaperSize" is 0, otherwise the canvas center; vertically "wallpaperPlacement" 2 (the
	 * default) puts it near the top, 3 at two thirds down, and any other value near the bottom.
	 * For a 2000 px tall canvas and a 600 px frame that gives 350, 1020 and 1420 respectively.
	 */
	public void setLiveWallpaper(Canvas canvas, float x) {
		if (canvas != null) {
			try {
				float size = x;
				if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
					size = canvas.getWidth() / 2;
				}

				float watchPosition = canvas.getHeight() - canvas.getHeight() * 0.14F - emptyWatch.getHeight() / 2;

				if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
					watchPosition = (canvas.getHeight() * 0.025F) + emptyWatch.getHeight() / 2;
				} else {
					if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
						watchPosition = canvas.getHeight() * 0.66F - emptyWatch.getHeight() / 2;
					}
				}

				// The face goes first and the frame over it, so the frame image's opaque bezel
				// covers the face's edges.
				canvas.drawBitmap(palletBitmap, size - palletBitmap.getWidth() / 2, watchPosition - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
				canvas.drawBitmap(emptyWatch, size - emptyWatch.getWidth() / 2, watchPosition - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				setWidget(true);
				createWatchWidget();
				setWidget(false);
				setLiveWallpaper(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns widgetBitmap untouched when the display's shorter side is larger than it, otherwise
	 * a square copy scaled down to the shorter side; for a 1080 x 2340 display and a 1120 px
	 * widget bitmap the result is 1080 x 1080. Returns null if scaling fails, and requires a prior
	 * widget onDraw so that widgetBitmap exists.
	 */
	public Bitmap getWidgetBitmap() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		int widgetSize = widgetBitmap.getWidth();

		if (smaller(width, height) > widgetSize)
			return widgetBitmap;

		try {
			return Bitmap.createScaledBitmap(widgetBitmap, smaller(width, height), smaller(width, height), true);

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Returns the lesser of the two values, or second when they are equal.
	 */
	private int smaller(int first, int second) {
		if (first > second)
			return second;
		return first;
	}

	/**
	 * Loads the frame image chosen by index at 1.48 times the face size; an index outside 0 to 7
	 * leaves the previous frame in place.
	 */
	public void setupWidgetImage(int index) {
		switch (index) {
			case 0:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48F);
				break;
			case 1:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48F);
				break;
			case 2:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48F);
				break;
			case 3:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48F);
				break;
			case 4:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48F);
				break;
			case 5:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48F);
				break;
			case 6:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48F);
				break;
			case 7:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48F);
				break;
		}
	}

	/**
	 * Returns null instead of throwing when scaling runs out of memory or fails.
	 */
	private Bitmap resizeBitmap(Bitmap bitmap, int x, int y) {
		try {
			return Bitmap.createScaledBitmap(bitmap, x, y, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Draws twelve ticks 30 degrees apart between two radii measured from the center. Angle 0
	 * points to 12 o'clock because x uses sine and y uses negative cosine on a downward y axis;
	 * index 3 gives 90 degrees, x = r and y = 0, the 3 o'clock position. Each tick is drawn twice,
	 * thick black then thinner white on top, so the white mark gets a black outline.
	 */
	private void drawTicks(Canvas canvas) {
		float handTick;
		float handTick2;
		if (isWidget) {
			// Widget ticks span from 170 to 40 px inside the edge and non-widget ticks from 40 to
			// 10 px, measured against half the face width.
			handTick = mCenterX - 170;
			handTick2 = mCenterX - 40;
		} else {
			handTick = mCenterX - 40;
			handTick2 = mCenterX - 10;
		}

		//Draw Tick Marks
		for (int tickIndex = 0; tickIndex < 12; tickIndex++) {

			double tickRot = (float) (tickIndex * Math.PI * 2 / 12);
			float innerX = (float) Math.sin(tickRot) * handTick;
			float innerY = (float) -Math.cos(tickRot) * handTick;
			float outerX = (float) Math.sin(tickRot) * handTick2;
			float outerY = (float) -Math.cos(tickRot) * handTick2;
			if(isWidget)
				tickPaint.setStrokeWidth(45);
			else
				tickPaint.setStrokeWidth(11);
			// The color is set per pass because both passes share the paint; any AMBIENT_COLOR
			// filter multiplies the white pass into the ambient color while black stays black.
			tickPaint.setColor(context.getResources().getColor(R.color.black));
			canvas.drawLine(mCenterX + innerX, mCenterY + innerY, mCenterX + outerX, mCenterY + outerY, tickPaint);
			if(isWidget)
				tickPaint.setStrokeWidth(20);
			else
				tickPaint.setStrokeWidth(4);
			tickPaint.setColor(context.getResources().getColor(R.color.white));
			canvas.drawLine(mCenterX + innerX, mCenterY + innerY, mCenterX + outerX, mCenterY + outerY, tickPaint);
		}
	}

	/**
	 * Draws one frame into palletBitmap and delivers it. Widgets have no receiver or loop, so each
	 * widget call first refreshes weather, frame image, colors and time zones. The layering order
	 * is background, digital plate and complications, hands, then mask, so the hands sit above
	 * every complication.
	 */
	public void onDraw() {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onDraw");
		}

		// The same timestamp is passed to drawDigital for this frame.
		long now = System.currentTimeMillis();
		time.setToNow();

		if (isWidget) {
			setWeather();
			setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
			setAmbientScreenColors();
			setTimeZones();
		}

		// drawComps can skip the digital plate and complications in ambient, but the hands are
		// drawn either way.
		if (drawClock) {
			if (isWatchfaceReady) {
				drawBackground(canvas);
				if(drawComps()) {
					drawDigital(canvas, now);
				}
				drawAnalog(canvas, time);
			}
		} else {
			// While bitmaps are being replaced, a black disk of full radius stands in for the
			// face.
			canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 1, backgroundPaint);
		}

		try {
			// The mask pass runs even on the placeholder frame; if the mask has not been loaded
			// the NullPointerException is caught and the frame stays unmasked.
			canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (isWidget) {
			// A new bitmap 1.4 times the face size is allocated on each widget draw; the face is
			// centered in it and the frame drawn centered over it, so any part of a frame larger
			// than this bitmap is cropped at its edges.
			widgetBitmap = Bitmap.createBitmap((int) (screenSize * 1.4), (int) (screenSize * 1.4), Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(widgetBitmap);
			bitmapCanvas.drawBitmap(palletBitmap, bitmapCanvas.getWidth() / 2 - palletBitmap.getWidth() / 2, bitmapCanvas.getHeight() / 2 - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
			bitmapCanvas.drawBitmap(emptyWatch, bitmapCanvas.getWidth() / 2 - emptyWatch.getWidth() / 2, bitmapCanvas.getHeight() / 2 - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
		} else {
			// The ImageView receives the same palletBitmap object every frame, so its content is
			// whatever was last drawn into it.
			if (!isLiveWallpaper && imageView != null)
				imageView.setImageBitmap(palletBitmap);
		}
	}

	/**
	 * Ambient means "inAmbientMode" or "isAlwaysAmbient"; only ambient in outline mode uses the
	 * outline background and sets drawAmbient, while grayscale and full-color ambient draw the
	 * normal background with whatever filters setAmbientScreenColors installed.
	 */
	private void drawBackground(Canvas canvas) {
		if (sharedPrefs.getBoolean("inAmbientMode",false)) {
			if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
				drawAmbient = true;
				backgroundAmbient(canvas);
			} else {
				drawAmbient = false;
				backgroundNonAmbient(canvas);
			}

		} else {
			if (sharedPrefs.getBoolean("isAlwaysAmbient",false)) {
				if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
					drawAmbient = true;
					backgroundAmbient(canvas);
				} else {
					drawAmbient = false;
					backgroundNonAmbient(canvas);
				}

			} else {
				drawAmbient = false;
				backgroundNonAmbient(canvas);
			}
		}
	}

	/**
	 * Black disk of full radius, then a ring at 76 percent of the radius in the ambient-filtered
	 * stroke paint, then the ticks; the style and color are set here each time because the paint
	 * is shared.
	 */
	private void backgroundAmbient(Canvas canvas) {
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 1, backgroundPaint);
		ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
		ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 0.76F, ambientCircleCenterPaint);
		drawTicks(canvas);
	}

	/**
	 * Layers the background bitmap, an optional translucent tint disk at 76 percent of the radius
	 * ("isBackgroundSwitch"), the tick ring tinted by the highlight filter, and the numbers ring.
	 */
	private void backgroundNonAmbient(Canvas canvas) {
		canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundBitmapPaint);
		if (sharedPrefs.getBoolean("isBackgroundSwitch",false)) {
			canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 0.76F, backgroundColorTintPaint);
		}
		canvas.drawBitmap(backgroundTickBitmap, 0, 0, highlightColorTintPaint);
		drawNumbers(canvas);
	}

	/**
	 * Loads a user-supplied PNG for a slot from a fixed icons folder on external storage, named
	 * from the preference-file prefix and the slot's constant name. Returns null when storage
	 * permission is not granted, when type matches no slot (the null file throws inside the try
	 * and is caught), or when decoding fails.
	 */
	private Bitmap getIcon(int type) {

		Bitmap icon = null;

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

			File iconPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "PelteRa/WatchFaces/icons");
			// The first underscore-separated part of SHARED_PREF_NAME becomes the file-name
			// prefix.
			String[] name = SHARED_PREF_NAME.split("_");

			File file = null;
			switch (type) {
				case COMPLICATION_DIGITAL:
					file = new File(iconPath + "/" + name[0] + "_" + "COMPLICATION_DIGITAL" + "_icon.png");
					break;
				case COMPLICATION_DATE:
					file = new File(iconPath + "/" + name[0] + "_" + "COMPLICATION_DATE" + "_icon.png");
					break;
				case COMPLICATION_WATCH:
					file = new File(iconPath + "/" + name[0] + "_" + "COMPLICATION_WATCH" + "_icon.png");
					break;
				case COMPLICATION_PHONE:
					file = new File(iconPath + "/" + name[0] + "_" + "COMPLICATION_PHONE" + "_icon.png");
					break;
				case COMPLICATION_WEATHER:
					file = new File(iconPath + "/" + name[0] + "_" + "COMPLICATION_WEATHER" + "_icon.png");
					break;
				case COMPLICATION_STEP:
					file = new File(iconPath + "/" + name[0] + "_" + "COMPLICATION_STEP" + "_icon.png");
					break;
			}


			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				icon = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return icon;
	}

	/**
	 * Fits the bitmap inside a square of maxImageSize keeping its aspect ratio, enlarging small
	 * images as well; a 200 x 100 image with limit 50 gives ratio min(0.25, 0.5) = 0.25 and a 50 x
	 * 25 result. On any exception the input is returned unchanged, which is null for a null input.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, float maxImageSize, boolean filter) {
		Bitmap ret = bitmap;
		try {
			float ratio = Math.min(
					maxImageSize / bitmap.getWidth(),
					maxImageSize / bitmap.getHeight());

			int width = Math.round(ratio * bitmap.getWidth());
			int height = Math.round(ratio * bitmap.getHeight());

			ret = Bitmap.createScaledBitmap(bitmap, width, height, filter);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns a window of at most maxChars starting at startValue, or the whole text when it
	 * already fits. For "Hello world" with maxChars 5, start 3 gives "lo wo" and start 8 gives the
	 * shorter "rld"; a start beyond the end throws inside the try and yields the whole text.
	 */
	private String getTickerText(String complicationText, int startValue, int maxChars) {
		String newString = complicationText;
		if (complicationText.length() > maxChars) {

			try {
				int textLength = complicationText.length();
				newString = complicationText.substring(startValue, ((startValue + maxChars) >= textLength) ? textLength : (startValue + maxChars));
			} catch (ArrayIndexOutOfBoundsException e) {
				newString = complicationText;
				e.printStackTrace();
			} catch (StringIndexOutOfBoundsException e) {
				newString = complicationText;
				e.printStackTrace();
			} catch (Exception e) {
				newString = complicationText;
				e.printStackTrace();
			}
		}
		return newString;
	}

	/**
	 * Advances the ticker by one character only when the refresh counter is 0 and wraps to 0 after
	 * reaching the last index, so for a 10-character text the start cycles 0 through 9.
	 */
	private int setStartCharacter(String complicationText, int startValue, int charChange) {
		int newStartValue;
		if (charChange == 0) {
			if (startValue < complicationText.length() - 1) {
				newStartValue = startValue + 1;
			} else {
				newStartValue = 0;
			}
		} else {
			newStartValue = startValue;
		}
		return newStartValue;
	}

	/**
	 * Counts 0, 1, 2, 3, 4 and back to 0, so together with setStartCharacter, which moves only on
	 * 0, the ticker shifts one character every fifth draw of its slot; at the default 20 ms
	 * refresh that is at most every 100 ms.
	 */
	private int updateLongTextRefresh(int charChange) {
		int newRefresh;
		if (charChange <= 3) {
			newRefresh = charChange + 1;
		} else {
			newRefresh = 0;
		}

		return newRefresh;
	}

	/**
	 * First resets the ten built-in paints through setPaintTextSizes, then lowers the given
	 * paint's size one pixel at a time until the text's measured width is within parameter, and
	 * returns that size. Complication paints are not among those ten, so for them consecutive
	 * calls start from the size left by the previous call: fitting two lines in a row leaves a
	 * size at which both fit. Built-in paints restart from their base at every call.
	 */
	private float resizePaintTextSize(String content, float parameter, Paint paint) {
		boolean setValue = false;
		setPaintTextSizes();
		float currentSize = paint.getTextSize();

		while (!setValue) {
			if (paint.measureText(content) > parameter) {
				currentSize = currentSize - 1f;
				paint.setTextSize(currentSize);

			} else {
				setValue = true;
			}
		}
		return currentSize;
	}

	/**
	 * Draws one slot. In third-party mode the slot reads "<SLOT>_DATA" split on underscores into
	 * seven fields: image-only flag, text 1, text 2, value, minimum, maximum and long-text flag,
	 * and fields 3 to 5 must parse as floats. Text 1 "TYPE-ICON" draws only an icon,
	 * "TYPE-SMALL-IMAGE" an image at full size when text 2 is "1" and 75 percent otherwise, then
	 * long text, then a ranged value when value is not -1, else short text. Otherwise the slot
	 * draws its built-in content.
	 */
	private void drawComplications(int complication, Bitmap icon, String custom1, String custom2, Canvas canvas) {
		if (custom1 == null)
			custom1 = "";
		if (custom2 == null)
			custom2 = "";
		// With null arguments both parts become empty, so a slot with fewer than seven data fields
		// has an empty text 1 and draws nothing in the text modes.
		String complicationContent = custom1 + " " + custom2;

		setupDigitalPlate();

		switch (complication) {
			case COMPLICATION_DIGITAL:

				// Digital slot geometry as fractions of the canvas height: center at 71.4 percent,
				// text width limit 28.3 percent, icon limit 8.4 percent; on a 320 px face that is
				// y 228.5, about 90.5 px of text and a 27 px icon.
				if (sharedPrefs.getBoolean("isThirdPartyCompDigital",false)) {
					digitalCenterX = canvas.getWidth() / 2;
					digitalCenterY = canvas.getHeight() * 0.7140625F;
					float maxSize = canvas.getHeight() * 0.2828125F;
					float maxImageSize = canvas.getHeight() * 0.084375F;
					boolean isImageOnly;
					boolean isLongText;
					Bitmap complicationIcon = null;
					String[] data = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "").split("_");

					float value = -1;
					float compValue1 = -1;
					float compValue2 = -1;
					if (data.length >= 7) {
						isImageOnly = Boolean.parseBoolean(data[0]);
						isLongText = Boolean.parseBoolean(data[6]);
						custom1 = data[1];
						custom2 = data[2];
						value = Float.parseFloat(data[3]);
						compValue1 = Float.parseFloat(data[4]);
						compValue2 = Float.parseFloat(data[5]);
					} else {
						isImageOnly = false;
						isLongText = false;
					}

					// An image-only slot takes its icon from the external file; otherwise it uses
					// the icon argument, which drawDigital passes as null.
					if (isImageOnly) {
						complicationIcon = getIcon(complication);
					}
					else {
						complicationIcon = icon;
					}


					// Text 1 doubles as a type marker; a slot without an icon falls through to the
					// text modes and prints the marker as text.
					if (custom1.equals("TYPE-ICON") && complicationIcon != null) {
						if (complicationIcon != null) {
							complicationIcon = scaleBitmap(complicationIcon, maxImageSize * 1.0F, true);
							canvas.drawBitmap(complicationIcon, digitalCenterX - complicationIcon.getWidth() / 2, digitalCenterY - complicationIcon.getHeight() / 2, weatherBitmapPaint);
						}
					}
					else if (custom1.equals("TYPE-SMALL-IMAGE") && complicationIcon != null) {
						if (complicationIcon != null){

							// About 10.2 percent of the face width, so a 320 px face draws the
							// image about 33 px wide, or 75 percent of that unless text 2 is "1".
							float width = (screenWidth * 0.10202551F);
							Bitmap iconToDraw;

							if(custom2.equals("1")) {
								iconToDraw = scaleBitmap(complicationIcon, width, true);
							}
							else {

								iconToDraw = scaleBitmap(complicationIcon, width * 0.75F, true);
							}
							if (drawAmbient) {
								canvas.drawBitmap(iconToDraw, digitalCenterX - iconToDraw.getWidth() / 2, digitalCenterY - iconToDraw.getHeight() / 2, shortcutBWPaint);
							}
							else{
								canvas.drawBitmap(iconToDraw, digitalCenterX - iconToDraw.getWidth() / 2, digitalCenterY - iconToDraw.getHeight() / 2, shortcutPaint);
							}
						}
					}
					else if (isLongText) {

						if (custom1.length() >= 1)
						{
							// Wraps at 15 characters into three entries; this slot draws at most
							// the first two.
							ArrayList<String> lines = setLongText(custom1, 15);

							complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

							if (complicationIcon != null) {
								complicationIcon = scaleBitmap(complicationIcon, maxImageSize * 0.7F, true);
								resetTextPaint(complicationLongTextPaint, 80, 16);
								resizePaintTextSize(lines.get(0), maxSize, complicationLongTextPaint);
								canvas.drawText(lines.get(0), digitalCenterX, digitalCenterY + complicationLongTextPaint.getTextSize() * 0.7F, complicationLongTextPaint);
								canvas.drawBitmap(complicationIcon, digitalCenterX - complicationIcon.getWidth() / 2, digitalCenterY - complicationIcon.getHeight() * 1.0F, weatherBitmapPaint);
							} else {
								// setLongText adds the literal "" for an unused line, and
								// identical literals are one interned object, so this reference
								// comparison is true for exactly those placeholders, while a
								// filled line is a separately built string.
								if (lines.get(1) != "") {
									resetTextPaint(complicationLongTextPaint, 80, 16);
									resizePaintTextSize(lines.get(0), maxSize, complicationLongTextPaint);
									resizePaintTextSize(lines.get(1), maxSize, complicationLongTextPaint);
									canvas.drawText(lines.get(0), digitalCenterX, digitalCenterY - complicationLongTextPaint.getTextSize() * 0.1F, complicationLongTextPaint);
									canvas.drawText(lines.get(1), digitalCenterX, digitalCenterY + complicationLongTextPaint.getTextSize() * 0.7F, complicationLongTextPaint);
								} else {
									resetTextPaint(complicationLongTextPaint, 80, 16);
									resizePaintTextSize(lines.get(0), maxSize, complicationLongTextPaint);
									canvas.drawText(lines.get(0), digitalCenterX, digitalCenterY + complicationLongTextPaint.getTextSize() * 0.35F, complicationLongTextPaint);
								}
							}
						}
					}
					else {
						if (value != -1) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								// span between the minimum (compValue1) and maximum (compValue2) values
								float range = compValue1 < 0 ? compValue2 + compValue1 * -1f : compValue2 - compValue1;
								// progress maps the value onto the bar width; a negative value
								// adds its own negation and becomes 0, drawing an empty bar. With
								// maxSize 90, a span of 100 and value 25 the bar is 22.5 px long.
								float progress = (maxSize / range) * (value < 0 ? value + value * -1f : value);
								// The full-length track is skipped in outline ambient, leaving
								// only the progress stroke.
								if (!drawAmbient) {
									canvas.drawLine(digitalCenterX - maxSize / 2, digitalCenterY + (maxImageSize * 0.3F), digitalCenterX + maxSize / 2, digitalCenterY + (maxImageSize * 0.3F), compRangedValue1Paint);
								}

								canvas.drawLine(digitalCenterX - maxSize / 2, digitalCenterY + (maxImageSize * 0.3F), digitalCenterX - maxSize / 2 + progress, digitalCenterY + (maxImageSize * 0.3F), compRangedValue2Paint);
							}

							if(isImageOnly) {
								complicationIcon = getIcon(complication);
							}

							if (complicationIcon != null) {
								complicationIcon = scaleBitmap(complicationIcon, maxImageSize * 0.7F, true);
								resetTextPaint(complicationTextPaint, 70, 16);
								resizePaintTextSize(custom1, maxSize - complicationIcon.getWidth(), complicationTextPaint);
								// Text and icon are placed as a pair: the text shifts right by 55
								// percent of the icon width and the icon sits left of the center
								// by 55 percent of the text width, keeping the group roughly
								// centered on the slot.
								canvas.drawText(custom1, digitalCenterX + (complicationIcon.getWidth() * 0.55F), digitalCenterY + (complicationTextPaint.getTextSize() * 0.07F), complicationTextPaint);
								canvas.drawBitmap(complicationIcon, digitalCenterX - (complicationTextPaint.measureText(custom1) * 0.55F) - complicationIcon.getWidth() / 2, digitalCenterY - (complicationIcon.getHeight() * 0.8F), watchBitmapPaint);
							} else {
								resetTextPaint(complicationTextPaint, 70, 16);
								resizePaintTextSize(custom1 + " " + custom2, maxSize, complicationTextPaint);
								canvas.drawText(custom1 + " " + custom2, digitalCenterX, digitalCenterY + (complicationTextPaint.getTextSize() * 0.07F), complicationTextPaint);
							}
						} else {
							if (custom1.length() >= 1) {
								if (complicationIcon != null) {
									complicationIcon = scaleBitmap(complicationIcon, maxImageSize, true);
									resetTextPaint(complicationTextPaint, 90, 20);
									resizePaintTextSize(custom1, maxSize - complicationIcon.getWidth(), complicationTextPaint);
									canvas.drawText(custom1, digitalCenterX + (complicationIcon.getWidth() * 0.6F), digitalCenterY + (complicationTextPaint.getTextSize() * 0.36F), complicationTextPaint);
									canvas.drawBitmap(complicationIcon, digitalCenterX - (complicationTextPaint.measureText(custom1) / 2.0F) - complicationIcon.getWidth() / 2, digitalCenterY - complicationIcon.getHeight() / 2, watchBitmapPaint);
								} else {
									resetTextPaint(complicationTextPaint, 90, 20);
									resizePaintTextSize(custom1 + " " + custom2, maxSize, complicationTextPaint);
									canvas.drawText(custom1 + " " + custom2, digitalCenterX, digitalCenterY + (complicationTextPaint.getTextSize() * 0.36F), complicationTextPaint);
								}
							}
						}
					}
				} else {
					// Built-in digital clock. The time string is shifted left by half the AM/PM
					// text width, and AM/PM sits at 61 percent of the width on the same baseline,
					// with the seconds above it at 71 percent of the height.
					if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {

						long now = System.currentTimeMillis();
						digitalCalendar.setTimeInMillis(now);
						date.setTime(now);
						String timeString = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));

						// 74.8 percent of the height is the baseline for the time and AM/PM text.
						digital_time_yOffset = (float) (canvas.getHeight() * 0.748);//(time and seconds)
						// Draw the hours.
						digital_time_xOffset = canvas.getWidth() / 2 - digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM))) / 2;
						// AM/PM shares the time's baseline so the two read as one line.
						digital_amPm_yOffset = digital_time_yOffset;
						digital_amPm_xOffset = (float) (canvas.getWidth() * 0.61);
						float seconds_yOffset = (float) (canvas.getHeight() * 0.71);
						float seconds_xOffset = (float) (canvas.getWidth() * 0.61);
						String formattedTime;

						// 24-hour mode pads the hour, so 9 o'clock shows "09"; 12-hour mode shows
						// Calendar.HOUR, where 0 stands for 12, so five past midnight becomes
						// "12:05".
						if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
							formattedTime = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
						} else {
							int hour = digitalCalendar.get(Calendar.HOUR);
							formattedTime = String.valueOf(hour == 0 ? 12 : hour);
						}
						formattedTime += ":" + formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
						canvas.drawText(formattedTime, digital_time_xOffset, digital_time_yOffset, digitalHourPaint);
						// Seconds are hidden while "inAmbientMode" is set and on widgets;
						// "isAlwaysAmbient" alone keeps them.
						if (!sharedPrefs.getBoolean("inAmbientMode",false) && !isWidget) {
							canvas.drawText(timeString, seconds_xOffset, seconds_yOffset, digitalSecondsPaint);
						}
						// Draw AM/PM
						if (!sharedPrefs.getBoolean("isArmyTimeSwitch",false)) {
							// AM/PM is dropped in 24-hour mode.
							canvas.drawText(
									getAmPmString(digitalCalendar.get(Calendar.AM_PM)),
									digital_amPm_xOffset, digital_amPm_yOffset, digitalAmPmPaint);
						}
					}
				}
				break;

			case COMPLICATION_DATE:
				if (sharedPrefs.getBoolean("isThirdPartyCompDate",false)) {
					// Date slot geometry: center at 68.1 percent of the width and 45 percent of
					// the height, text width limit 23.5 percent and icon limit 8.6 percent of the
					// height.
					dateCenterX = canvas.getWidth() * 0.68125F;
					dateCenterY = canvas.getHeight() * 0.45F;
					float maxSize = canvas.getHeight() * 0.235F;
					float maxImageSize = canvas.getHeight() * 0.0859375F;
					boolean isImageOnly;
					boolean isLongText;
					Bitmap complicationIcon;
					String[] data = sharedPrefs.getString("COMPLICATION_DATE_DATA", "").split("_");

					float value = -1;
					float compValue1 = -1;
					float compValue2 = -1;
					if (data.length >= 7) {
						isImageOnly = Boolean.parseBoolean(data[0]);
						isLongText = Boolean.parseBoolean(data[6]);
						custom1 = data[1];
						custom2 = data[2];
						value = Float.parseFloat(data[3]);
						compValue1 = Float.parseFloat(data[4]);
						compValue2 = Float.parseFloat(data[5]);

						// Unless the minimum is -1, the maximum becomes the span between minimum
						// and maximum and a negative value becomes 0; a minimum of -1 is left
						// alone, so the maximum is used directly as the span.
						if(compValue1 != -1) {
							if (compValue1 < 0)
								compValue2 = compValue2 + (compValue1 * -1);
							else
								compValue2 = compValue2 - compValue1;

							if (value < 0)
								value = value + (value * -1);
						}
					} else {
						isImageOnly = false;
						isLongText = false;
						complicationIcon = null;
					}

					if (isImageOnly) {
						complicationIcon = getIcon(complication);
					}
					else {
						complicationIcon = icon;
					}

					// The image modes require an icon; without one the slot falls through to the
					// text modes.
					if (custom1.equals("TYPE-ICON") && complicationIcon != null) {
						if (complicationIcon != null) {
							complicationIcon = scaleBitmap(complicationIcon, maxImageSize * 1.75F, true);
							canvas.drawBitmap(complicationIcon, dateCenterX - complicationIcon.getWidth() / 2, dateCenterY - complicationIcon.getHeight() / 2, weatherBitmapPaint);
						}
					} else if (custom1.equals("TYPE-SMALL-IMAGE") && complicationIcon != null) {
						if (complicationIcon != null){

						// About 27.5 percent of the face width, giving an image about 88 px wide
						// on a 320 px face.
						float width = (screenWidth * 0.27456865F);
						Bitmap iconToDraw;

						if(custom2.equals("1"))
							iconToDraw = scaleBitmap(complicationIcon, width, true);
						else
							iconToDraw = scaleBitmap(complicationIcon, width * 0.75F, true);

						if (drawAmbient) {
							canvas.drawBitmap(iconToDraw, dateCenterX - iconToDraw.getWidth() / 2, dateCenterY - iconToDraw.getHeight() / 2, shortcutBWPaint);
						}
						else{
								canvas.drawBitmap(iconToDraw, dateCenterX - iconToDraw.getWidth() / 2, dateCenterY - iconToDraw.getHeight() / 2, shortcutPaint);
						}
					}
					}
					else if (isLongText) {
						if (custom1.length() >= 1)
						{
							// Wraps at 9 characters into three entries; all three are used when no
							// icon is shown.
							ArrayList<String> lines = setLongText(custom1, 9);

							complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

							if (complicationIcon != null) {
								// With an icon, the icon sits above the center and up to two text
								// lines below it.
								complicationIcon = scaleBitmap(complicationIcon, maxImageSize * 1F, true);
								// DRAW IMAGE ONLY
								canvas.drawBitmap(complicationIcon, dateCenterX - complicationIcon.getWidth() / 2, dateCenterY - (complicationIcon.getHeight() * 1.4F), weatherBitmapPaint);
								// DRAW LONG TEXT
								if (lines.get(1) != "") {
									// Both lines are fitted in turn, so the final size fits the
									// wider of the two.
									resetTextPaint(complicationLongTextPaint, 65, 14);
									resizePaintTextSize(lines.get(0), maxSize, complicationLongTextPaint);
									resizePaintTextSize(lines.get(1), maxSize, complicationLongTextPaint);
									canvas.drawText(lines.get(0), dateCenterX, dateCenterY + complicationLongTextPaint.getTextSize() * 0.6F, complicationLongTextPaint);
									canvas.drawText(lines.get(1), dateCenterX, dateCenterY + complicationLongTextPaint.getTextSize() * 1.8F, complicationLongTextPaint);
								} else {
									resetTextPaint(complicationLongTextPaint, 65, 14);
									resizePaintTextSize(lines.get(0), maxSize, complicationLongTextPaint);
									canvas.drawText(lines.get(0), dateCenterX, dateCenterY + complicationLongTextPaint.getTextSize() * 0.9F, complicationLongTextPaint);
								}
							} else {
								// DRAW LONG TEXT
								if (lines.get(2) != "") {
									// Without an icon the number of non-empty lines decides the
									// layout: three lines spread around the center, two offset up
									// and down, one near the center.
									resetTextPaint(complicationLongTextPaint, 65, 14);
									resizePaintTextSize(lines.get(0), maxSize, complicationLongTextPaint);
									resizePaintTextSize(lines.get(1), maxSize, complicationLongTextPaint);
									resizePaintTextSize(lines.get(2), maxSize, complicationLongTextPaint);
									canvas.drawText(lines.get(0), dateCenterX, dateCenterY - complicationLongTextPaint.getTextSize() * 0.6F, complicationLongTextPaint);
									canvas.drawText(lines.get(1), dateCenterX, dateCenterY + complicationLongTextPaint.getTextSize() * 0.35F, complicationLongTextPaint);
									canvas.drawText(lines.get(2), dateCenterX, dateCenterY + complicationLongTextPaint.getTextSize() * 1.4F, complicationLongTextPaint);
								} else {
									if (lines.get(1) != "") {
										resetTextPaint(complicationLongTextPaint, 65, 14);
										resizePaintTextSize(lines.get(0), maxSize, complicationLongTextPaint);
										resizePaintTextSize(lines.get(1), maxSize, complicationLongTextPaint);
										canvas.drawText(lines.get(0), dateCenterX, dateCenterY - complicationLongTextPaint.getTextSize() * 0.3F, complicationLongTextPaint);
										canvas.drawText(lines.get(1), dateCenterX, dateCenterY + complicationLongTextPaint.getTextSize() * 0.9F, complicationLongTextPaint);
									} else {
										resetTextPaint(complicationLongTextPaint, 65, 14);
										resizePaintTextSize(lines.get(0), maxSize, complicationLongTextPaint);
										canvas.drawText(lines.get(0), dateCenterX, dateCenterY + complicationLongTextPaint.getTextSize() * 0.35F, complicationLongTextPaint);
									}
								}
							}
						}
					}
					else {
						if (value != -1) {
							float progress;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								// The arc spans 340 degrees from -80, 10 degrees clockwise of 12
								// o'clock, leaving a 20-degree gap at the top; with a span of 100
								// and value 40 the progress sweep is 136 degrees.
								progress = (340F / compValue2) * value;

								if (!drawAmbient) {
									// The arc is inscribed in a square of 0.9 times maxSize
									// centered on the slot.
									canvas.drawArc(dateCenterX - maxSize * 0.45F, dateCenterY - maxSize * 0.45F, dateCenterX + maxSize * 0.45F, dateCenterY + maxSize * 0.45F, -80F, 340F, false, compRangedValue1Paint);
								}
								canvas.drawArc(dateCenterX - maxSize * 0.45F, dateCenterY - maxSize * 0.45F, dateCenterX + maxSize * 0.45F, dateCenterY + maxSize * 0.45F, -80F, progress, false, compRangedValue2Paint);
							}

							if(isImageOnly) {
								complicationIcon = getIcon(complication);
							}

							// With an icon, the icon sits above center with text 1 below; without
							// one, text 1 and text 2 are stacked, each fitted to half of maxSize.
							if (complicationIcon != null) {
								complicationIcon = scaleBitmap(complicationIcon, maxImageSize * 0.8F, true);
								canvas.drawBitmap(complicationIcon, dateCenterX - (complicationIcon.getWidth() / 2), dateCenterY - (complicationIcon.getHeight() * 1.1F), weatherBitmapPaint);
								resetTextPaint(complicationTextPaint, 70, 16);
								resizePaintTextSize(custom1, maxSize * 0.5F, complicationTextPaint);
								canvas.drawText(custom1, dateCenterX, dateCenterY + (complicationTextPaint.getTextSize() * 1.0F), complicationTextPaint);
							} else {
								resetTextPaint(complicationTextPaint, 70, 16);
								resizePaintTextSize(custom1, maxSize * 0.5F, complicationTextPaint);
								canvas.drawText(custom1, dateCenterX, dateCenterY - (complicationTextPaint.getTextSize() * 0.3F), complicationTextPaint);
								resetTextPaint(complicationTextPaint, 70, 16);
								resizePaintTextSize(custom2, maxSize * 0.5F, complicationTextPaint);
								canvas.drawText(custom2, dateCenterX, dateCenterY + (complicationTextPaint.getTextSize() * 0.9F), complicationTextPaint);
							}
						} else {
							// Short text without a value: the icon above and text 1 below at fixed
							// fractions of the height, or text 1 and text 2 stacked when there is
							// no icon; an empty text 1 draws nothing.
							if (custom1.length() >= 1) {
								if (complicationIcon != null) {
									complicationIcon = scaleBitmap(complicationIcon, maxImageSize, true);
									resetTextPaint(complicationTextPaint, 90, 20);
									resizePaintTextSize(custom1, maxSize, complicationTextPaint);
									canvas.drawText(custom1, dateCenterX, dateCenterY + (canvas.getHeight() * 0.0746875F), complicationTextPaint);
									canvas.drawBitmap(complicationIcon, dateCenterX - complicationIcon.getWidth() / 2, (dateCenterY - (canvas.getHeight() * 0.0653125F)) - complicationIcon.getHeight() / 2, weatherBitmapPaint);
								} else {
									resetTextPaint(complicationTextPaint, 90, 20);
									resizePaintTextSize(custom1, maxSize, complicationTextPaint);
									canvas.drawText(custom1, dateCenterX, dateCenterY - (canvas.getHeight() * 0.015625F), complicationTextPaint);
									resetTextPaint(complicationTextPaint, 90, 20);
									resizePaintTextSize(custom2, maxSize, complicationTextPaint);
									canvas.drawText(custom2, dateCenterX, dateCenterY + (canvas.getHeight() * 0.06F), complicationTextPaint);
								}
							}
						}
					}
				} else {
					// Built-in date and weather side by side; the date x offset is taken from the
					// height, which equals the width on this square canvas.
					if (sharedPrefs.getBoolean("isDateSwitch", true) && sharedPrefs.getBoolean("isWeatherSwitch", false)) {
						date_yOffset = (float) (canvas.getHeight() * 0.49);
						date_xOffset = (float) (canvas.getHeight() * 0.6796);
						mYOffset_weatherIcon = (float) (canvas.getHeight() * 0.344);
						mYOffset_weatherText = (float) (canvas.getHeight() * 0.410);
						// The icon is placed at 63.75 percent of the space left beside it, keeping
						// its left edge proportional for any icon width.
						mXOffset_weatherIcon = (canvas.getWidth() - weatherIconBitmap.getWidth()) * 0.6375F;
						mXOffset_weatherText = (float) (canvas.getWidth() * 0.725);

						// DateFormatter fills the two date lines; the second line's baseline is
						// the first's times 1.112, so the gap grows with the face size.
						setDateStrings();
						canvas.drawText(dateString1, date_xOffset, date_yOffset, datePaint);
						canvas.drawText(dateString2, date_xOffset, date_yOffset * 1.112F, datePaint);
						canvas.drawText(currentTemp, mXOffset_weatherText, mYOffset_weatherText, weatherTextPaint);
						canvas.drawBitmap(weatherIconBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, weatherBitmapPaint);
					} else {
						// Date without weather moves the date lines lower to fill the freed space.
						if (sharedPrefs.getBoolean("isDateSwitch", true) && !sharedPrefs.getBoolean("isWeatherSwitch",false)) {
							date_yOffset = (float) (canvas.getHeight() * 0.440);
							date_xOffset = (float) (canvas.getHeight() * 0.6796);

							setDateStrings();
							canvas.drawText(dateString1, date_xOffset, date_yOffset, datePaint);
							canvas.drawText(dateString2, date_xOffset, date_yOffset * 1.122F, datePaint);
						} else {
							// Weather alone moves icon and temperature lower; with both switches
							// off nothing is drawn.
							if (!sharedPrefs.getBoolean("isDateSwitch", true) && sharedPrefs.getBoolean("isWeatherSwitch",false)) {
								mYOffset_weatherIcon = (float) (canvas.getHeight() * 0.400);
								mYOffset_weatherText = (float) (canvas.getHeight() * 0.470);
								mXOffset_weatherIcon = (canvas.getWidth() - weatherIconBitmap.getWidth()) * 0.6385F;
								mXOffset_weatherText = (float) (canvas.getWidth() * 0.726);
								canvas.drawText(currentTemp, mXOffset_weatherText, mYOffset_weatherText, weatherTextPaint);
								canvas.drawBitmap(weatherIconBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, weatherBitmapPaint);
							}
						}
					}
				}
				break;

			case COMPLICATION_WATCH:
				if (sharedPrefs.getBoolean("isThirdPartyCompWatch",false)) {
					// Watch slot geometry matches the date slot but on the left, at 32 percent of
					// the width.
					watchCenterX = canvas.getWidth() * 0.3203125F;
					watchCenterY = canvas.getHeight() * 0.45F;
					float maxSize = canvas.getHeight() * 0.235F;
					float maxImageSize = canvas.getHeight() * 0.0859375F;
					boolean isImageOnly;
					boolean isLongText;
					Bitmap complicationIcon;
					String[] data = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "").split("_");
					float compValue1 = -1;
					float compValue2 = -1;
					float value = -1;

					if (data.length >= 7) {
						isImageOnly = Boolean.parseBoolean(data[0]);
						isLongText = Boolean.parseBoolean(data[6]);
						custom1 = data[1];
						custom2 = data[2];
						value = Float.parseFloat(data[3]);
						compValue1 = Float.parseFloat(data[4]);
						compValue2 = Float.parseFloat(data[5]);

						// Same normalization as the date slot: the maximum becomes the span unless
						// the minimum is -1, and a negative value becomes 0.
						if(compValue1 != -1) {
							if (compValue1 < 0)
								compValue2 = compValue2 + (compValue1 * -1);
							else
								compValue2 = compValue2 - compValue1;

							if (value < 0)
								value = value + (value * -1);
						}
					} else {
						isImageOnly = false;
						isLongText = false;
						complicationIcon = null;
					}

					if (isImageOnly) {
						complicationIcon = getIcon(complication);
					}
					else {
						complicationIcon = icon;
					}

					if (custom1.equals("TYPE-ICON") && complicationIcon != null) {
						if (complicationIcon != null) {
							complicationIcon = scaleBitmap(complicationIcon, maxImageSize * 1.75F, true);
							canvas.drawBitmap(complicationIcon, watchCenterX - complicationIcon.getWidth() / 2, watchCenterY - complicationIcon.getHeight() / 2, weatherBitmapPaint);
						}
					} else if (custom1.equals("TYPE-SMALL-IMAGE") && complicationIcon != null) {
						if (complicationIcon != null){

						// Same image width as the date slot, about 27.5 percent of the face width.
						float width = (screenWidth * 0.27456865F);
						Bitmap iconToDraw;

						if(custom2.equals("1"))
							iconToDraw = scaleBitmap(complicationIcon, width, true);
						else
							iconToDraw = scaleBitmap(complicationIcon, width * 0.75F, true);

						if (drawAmbient) {
							canvas.drawBitmap(iconToDraw, watchCenterX - iconToDraw.getWidth() / 2, watchCenterY - iconToDraw.getHeight() / 2, shortcutBWPaint);
						}
						else{
							canvas.drawBitmap(iconToDraw, watchCenterX - iconToDraw.getWidth() / 2, watchCenterY - iconToDraw.getHeight() / 2, shortcutPaint);
						}
					}
					}
					else if (isLongText) {
						if (custom1.length() >= 1) {
							// Wraps at 9 characters into three entries, laid out as in the date
							// slot.
							ArrayList<String> lines = setLongText(custom1, 9);

							complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

							if (complicationIcon != null) {
								complicationIcon = scaleBitmap(complicationIcon, maxImageSize * 1F, true);
								// DRAW IMAGE ONLY
								canvas.drawBitmap(complicationIcon, watchCenterX - complicationIcon.getWidth() / 2, watchCenterY - (complicationIcon.getHeight() * 1.4F), watchBitmapPaint);
								// DRAW LONG TEXT
								if (lines.get(1) != "") {
									resetTextPaint(complicationLongTextPaint, 65, 14);
									resizePaintTextSize(lines.get(0), maxSize, complicationLongTextPaint);
									resizePaintTextSize(lines.get(1), maxSize, complicationLongTextPaint);
									canvas.drawText(lines.get(0), watchCenterX, watchCenterY + complicationLongTextPaint.getTextSize() * 0.6F, complicationLongTextPaint);
									canvas.drawText(lines.get(1), watchCenterX, watchCenterY + complicationLongTextPaint.getTextSize() * 1.8F, complicationLongTextPaint);
								} else {
									resetTextPaint(complicationLongTextPaint, 65, 14);
									resizePaintTextSize(lines.get(0), maxSize, complicationLongTextPaint);
									canvas.drawText(lines.get(0), watchCenterX, watchCenterY + complicationLongTextPaint.getTextSize() * 0.9F, complicationLongTextPaint);
								}
							} else {
								// DRAW LONG TEXT
								if (lines.get(2) != "") {
									resetTextPaint(complicationLongTextPaint, 65, 14);
									resizePaintTextSize(lines.get(0), maxSize, complicationLongTextPaint);
									resizePaintTextSize(lines.get(1), maxSize, complicationLongTextPaint);
									resizePaintTextSize(lines.get(2), maxSize, complicationLongTextPaint);
									canvas.drawText(lines.get(0), watchCenterX, watchCenterY - complicationLongTextPaint.getTextSize() * 0.6F, complicationLongTextPaint);
									canvas.drawText(lines.get(1), watchCenterX, watchCenterY + complicationLongTextPaint.getTextSize() * 0.35F, complicationLongTextPaint);
									canvas.drawText(lines.get(2), watchCenterX, watchCenterY + complicationLongTextPaint.getTextSize() * 1.4F, complicationLongTextPaint);
								} else {
									if (lines.get(1) != "") {
										resetTextPaint(complicationLongTextPaint, 65, 14);
										resizePaintTextSize(lines.get(0), maxSize, complicationLongTextPaint);
										resizePaintTextSize(lines.get(1), maxSize, complicationLongTextPaint);
										canvas.drawText(lines.get(0), watchCenterX, watchCenterY - complicationLongTextPaint.getTextSize() * 0.3F, complicationLongTextPaint);
										canvas.drawText(lines.get(1), watchCenterX, watchCenterY + complicationLongTextPaint.getTextSize() * 0.9F, complicationLongTextPaint);
									} else {
										resetTextPaint(complicationLongTextPaint, 65, 14);
										resizePaintTextSize(lines.get(0), maxSize, complicationLongTextPaint);
										canvas.drawText(lines.get(0), watchCenterX, watchCenterY + complicationLongTextPaint.getTextSize() * 0.35F, complicationLongTextPaint);
									}
								}
							}
						}
					}
					else {
						if (value != -1) {
							float progress;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								// Same arc as the date slot: 340 degrees from -80, scaled by value
								// over the span.
								progress = (340F / compValue2) * value;

								if (!drawAmbient) {
									canvas.drawArc(watchCenterX - maxSize * 0.45F, watchCenterY - maxSize * 0.45F, watchCenterX + maxSize * 0.45F, watchCenterY + maxSize * 0.45F, -80F, 340F, false, compRangedValue1Paint);
								}
								canvas.drawArc(watchCenterX - maxSize * 0.45F, watchCenterY - maxSize * 0.45F, watchCenterX + maxSize * 0.45F, watchCenterY + maxSize * 0.45F, -80F, progress, false, compRangedValue2Paint);
							}

							if(isImageOnly) {
								complicationIcon = getIcon(complication);
							}

							if (complicationIcon != null) {
								complicationIcon = scaleBitmap(complicationIcon, maxImageSize * 0.8F, true);
								canvas.drawBitmap(complicationIcon, watchCenterX - (complicationIcon.getWidth() / 2), watchCenterY - (complicationIcon.getHeight() * 1.1F), weatherBitmapPaint);
								resetTextPaint(complicationTextPaint, 70, 16);
								resizePaintTextSize(custom1, maxSize * 0.5F, complicationTextPaint);
								canvas.drawText(custom1, watchCenterX, watchCenterY + (complicationTextPaint.getTextSize() * 1.0F), complicationTextPaint);
							} else {
								resetTextPaint(complicationTextPaint, 70, 16);
								resizePaintTextSize(custom1, maxSize * 0.5F, complicationTextPaint);
								canvas.drawText(custom1, watchCenterX, watchCenterY - (complicationTextPaint.getTextSize() * 0.3F), complicationTextPaint);
								resetTextPaint(complicationTextPaint, 70, 16);
								resizePaintTextSize(custom2, maxSize * 0.5F, complicationTextPaint);
								canvas.drawText(custom2, watchCenterX, watchCenterY + (complicationTextPaint.getTextSize() * 0.9F), complicationTextPaint);
							}
						} else {
							// Short text without a value: the icon is drawn before the text paint
							// is fitted, so the icon placement does not depend on the text size.
							if (custom1.length() >= 1) {
								if (complicationIcon != null) {
									complicationIcon = scaleBitmap(complicationIcon, maxImageSize, true);
									resetTextPaint(complicationTextPaint, 90, 20);
									canvas.drawBitmap(complicationIcon, watchCenterX - complicationIcon.getWidth() / 2, (watchCenterY - (canvas.getHeight() * 0.0653125F)) - complicationIcon.getHeight() / 2, weatherBitmapPaint);
									resizePaintTextSize(custom1, maxSize, complicationTextPaint);
									canvas.drawText(custom1, watchCenterX, watchCenterY + (canvas.getHeight() * 0.0746875F), complicationTextPaint);
								} else {
									resetTextPaint(complicationTextPaint, 90, 20);
									resizePaintTextSize(custom1, maxSize, complicationTextPaint);
									canvas.drawText(custom1, watchCenterX, watchCenterY - (canvas.getHeight() * 0.015625F), complicationTextPaint);
									resetTextPaint(complicationTextPaint, 90, 20);
									resizePaintTextSize(custom2, maxSize, complicationTextPaint);
									canvas.drawText(custom2, watchCenterX, watchCenterY + (canvas.getHeight() * 0.06F), complicationTextPaint);
								}
							}
						}
					}
				} else {
					// Built-in battery rows from the "watchBattery" and "phoneBattery" preferences
					// (default "100%"); both switches give a watch row above a phone row, one
					// switch gives a single row.
					if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
						watchBatteryIcon_yOffset = (float) (canvas.getHeight() * 0.405); //center
						phoneBatteryIcon_yOffset = (float) (canvas.getHeight() * 0.5075); //center
						// The text baseline comes from the width, which equals the height on this
						// square canvas.
						watchBatteryText_yOffset = (float) (canvas.getWidth() * 0.4289); //center
						phoneBatteryText_yOffset = (float) (canvas.getWidth() * 0.525); //center
						batteryIcon_xOffset = (float) (canvas.getWidth() * 0.25); //center
						batteryText_xOffset = (float) (canvas.getWidth() * 0.36); //center

						canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), batteryText_xOffset, watchBatteryText_yOffset, watchBatteryTextPaint);
						canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), batteryText_xOffset, phoneBatteryText_yOffset, phoneBatteryTextPaint);

						canvas.drawBitmap(watchIconBitmap, batteryIcon_xOffset - watchIconBitmap.getWidth() / 2, watchBatteryIcon_yOffset - watchIconBitmap.getHeight() / 2, watchBitmapPaint);
						canvas.drawBitmap(phoneIconBitmap, batteryIcon_xOffset - phoneIconBitmap.getWidth() / 2, phoneBatteryIcon_yOffset - phoneIconBitmap.getHeight() / 2, phoneBitmapPaint);
					} else {
						if (sharedPrefs.getBoolean("isWatchSwitch", false) && !sharedPrefs.getBoolean("isPhoneSwitch", false)) {
							watchBatteryIcon_yOffset = (float) (canvas.getHeight() * 0.445);
							watchBatteryText_yOffset = (float) (canvas.getWidth() * 0.4643);
							batteryIcon_xOffset = (float) (canvas.getWidth() * 0.250); //center
							batteryText_xOffset = (float) (canvas.getWidth() * 0.358);
							canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), batteryText_xOffset, watchBatteryText_yOffset, watchBatteryTextPaint);
							canvas.drawBitmap(watchIconBitmap, batteryIcon_xOffset - watchIconBitmap.getWidth() / 2, watchBatteryIcon_yOffset - watchIconBitmap.getHeight() / 2, watchBitmapPaint);
						} else {
							// Phone-only reuses the watch row's offsets, so the phone row takes
							// the single-row position.
							if (!sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
								watchBatteryIcon_yOffset = (float) (canvas.getHeight() * 0.445);
								watchBatteryText_yOffset = (float) (canvas.getWidth() * 0.4643);
								batteryIcon_xOffset = (float) (canvas.getWidth() * 0.250); //center
								batteryText_xOffset = (float) (canvas.getWidth() * 0.358); //center
								canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), batteryText_xOffset, watchBatteryText_yOffset, phoneBatteryTextPaint);
								canvas.drawBitmap(phoneIconBitmap, batteryIcon_xOffset - phoneIconBitmap.getWidth() / 2, watchBatteryIcon_yOffset - phoneIconBitmap.getHeight() / 2, phoneBitmapPaint);
							}
						}
					}
				}
				break;

			case COMPLICATION_STEP:
				// Step slot geometry: centered at 21.7 percent of the height, text width limit
				// 21.9 percent and icon limit 5.6 percent of the height. Value fields are not
				// parsed here, so this slot has no ranged mode.
				if (sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
					stepCenterX = canvas.getWidth() / 2;
					stepCenterY = canvas.getHeight() * 0.2171875F;
					float maxSize = canvas.getHeight() * 0.21875F;
					float maxImageSize = canvas.getHeight() * 0.05625F;
					boolean isImageOnly;
					boolean isLongText;
					Bitmap complicationIcon;

					String[] data = sharedPrefs.getString("COMPLICATION_STEP_DATA", "").split("_");

					if (data.length >= 7) {
						isImageOnly = Boolean.parseBoolean(data[0]);
						isLongText = Boolean.parseBoolean(data[6]);
						custom1 = data[1];
						custom2 = data[2];
					} else {
						isImageOnly = false;
						isLongText = false;
						complicationIcon = null;
					}

					if (isImageOnly) {
						complicationIcon = getIcon(complication);
					}
					else {
						complicationIcon = icon;
					}

					if (custom1.equals("TYPE-ICON") && complicationIcon != null) {

						// The step plate sits behind the content in every third-party mode; the
						// ambient plate takes the ambient tint.
						if (drawAmbient)
							canvas.drawBitmap(stepPlateAmbientBitmap, canvas.getWidth() / 2 - stepPlateAmbientBitmap.getWidth() / 2, (canvas.getHeight() * 0.21875F) - stepPlateAmbientBitmap.getHeight() / 2, ambientColorTintPaint);
						else
							canvas.drawBitmap(stepPlateBitmap, canvas.getWidth() / 2 - stepPlateBitmap.getWidth() / 2, (canvas.getHeight() * 0.21875F) - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);

						if (complicationIcon != null) {
							complicationIcon = scaleBitmap(complicationIcon, maxImageSize * 1.0F, true);
							canvas.drawBitmap(complicationIcon, stepCenterX - complicationIcon.getWidth() / 2, stepCenterY - complicationIcon.getHeight() / 2, weatherBitmapPaint);
						}
					} else if (custom1.equals("TYPE-SMALL-IMAGE") && complicationIcon != null) {
						if (drawAmbient) {
							canvas.drawBitmap(stepPlateAmbientBitmap, canvas.getWidth() / 2 - stepPlateAmbientBitmap.getWidth() / 2, (canvas.getHeight() * 0.21875F) - stepPlateAmbientBitmap.getHeight() / 2, ambientColorTintPaint);
						} else {
							canvas.drawBitmap(stepPlateBitmap, canvas.getWidth() / 2 - stepPlateBitmap.getWidth() / 2, (canvas.getHeight() * 0.21875F) - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
						}
						if (complicationIcon != null) {
							// About 7 percent of the face width, so a 320 px face draws the image
							// about 22 px wide.
							float width = (screenWidth * 0.069767445F);

							Bitmap iconToDraw;

							if(custom2.equals("1"))
								iconToDraw = scaleBitmap(complicationIcon, width, true);
							else
								iconToDraw = scaleBitmap(complicationIcon, width * 0.75F, true);

							if (drawAmbient) {
								canvas.drawBitmap(iconToDraw, stepCenterX - iconToDraw.getWidth() / 2, stepCenterY - iconToDraw.getHeight() / 2, shortcutBWPaint);
							}
							else{
								canvas.drawBitmap(iconToDraw, stepCenterX - iconToDraw.getWidth() / 2, stepCenterY - iconToDraw.getHeight() / 2, shortcutPaint);
							}
						}
					}
					else if (isLongText) {
						// DRAW BACKGROUND
						if (drawAmbient)
							canvas.drawBitmap(stepPlateAmbientBitmap, canvas.getWidth() / 2 - stepPlateAmbientBitmap.getWidth() / 2, (canvas.getHeight() * 0.21875F) - stepPlateAmbientBitmap.getHeight() / 2, ambientColorTintPaint);
						else
							canvas.drawBitmap(stepPlateBitmap, canvas.getWidth() / 2 - stepPlateBitmap.getWidth() / 2, (canvas.getHeight() * 0.21875F) - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);

						// Left alignment lets the ticker grow rightward from a fixed start; the
						// other slots set center alignment again before their own long text, so
						// this setting does not leak into them.
						complicationLongTextPaint.setTextAlign(Paint.Align.LEFT);

						// DRAW TICKER
						resetTextPaint(complicationLongTextPaint, 75, 16);
						// The ticker shows 5 characters beside an icon and 6 without one; text
						// longer than that scrolls, advancing only on non-widget draws.
						if (complicationIcon != null) {
							complicationIcon = scaleBitmap(complicationIcon, maxImageSize, true);

							canvas.drawText(getTickerText(custom1, stepStartValue, 5), stepCenterX - (maxSize / 2.0F) + (complicationIcon.getWidth() * 0.95F), stepCenterY + (complicationLongTextPaint.getTextSize() * 0.36F), complicationLongTextPaint);
							if (custom1.length() > 5)
								if(!isWidget) {
									stepStartValue = setStartCharacter(custom1, stepStartValue, stepLongTextRefresh);
									stepLongTextRefresh = updateLongTextRefresh(stepLongTextRefresh);
								}
							// The icon sits at the left end of the plate, about 45 percent of
							// maxSize left of center.
							canvas.drawBitmap(complicationIcon, stepCenterX - (maxSize * 0.45F) - complicationIcon.getWidth() / 2, stepCenterY - complicationIcon.getHeight() / 2, stepTextPaint);
						} else {
							canvas.drawText(getTickerText(custom1, stepStartValue, 6), stepCenterX - (maxSize / 2), stepCenterY + (complicationLongTextPaint.getTextSize() * 0.36F), complicationLongTextPaint);
							if (custom1.length() > 6)
								if(!isWidget) {
									stepStartValue = setStartCharacter(custom1, stepStartValue, stepLongTextRefresh);
									stepLongTextRefresh = updateLongTextRefresh(stepLongTextRefresh);
								}
						}
					}
					else {
						// Short text: with an icon the text shifts right by 60 percent of the icon
						// width and the icon left by 60 percent of the text width; without one,
						// both texts are joined and centered.
						if (custom1.length() >= 1) {
							// DRAW BACKGROUND
							if (drawAmbient)
								canvas.drawBitmap(stepPlateAmbientBitmap, canvas.getWidth() / 2 - stepPlateAmbientBitmap.getWidth() / 2, (canvas.getHeight() * 0.21875F) - stepPlateAmbientBitmap.getHeight() / 2, ambientColorTintPaint);
							else
								canvas.drawBitmap(stepPlateBitmap, canvas.getWidth() / 2 - stepPlateBitmap.getWidth() / 2, (canvas.getHeight() * 0.21875F) - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);

							if (complicationIcon != null) {
								complicationIcon = scaleBitmap(complicationIcon, maxImageSize, true);
								resetTextPaint(complicationTextPaint, 90, 20);
								resizePaintTextSize(custom1, maxSize - complicationIcon.getWidth(), complicationTextPaint);
								canvas.drawText(custom1, stepCenterX + (complicationIcon.getWidth() * 0.6F), stepCenterY + (complicationTextPaint.getTextSize() * 0.40F), complicationTextPaint);
								canvas.drawBitmap(complicationIcon, stepCenterX - (complicationTextPaint.measureText(custom1) * 0.6F) - complicationIcon.getWidth() / 2, stepCenterY - complicationIcon.getHeight() / 2, watchBitmapPaint);
							} else {
								resetTextPaint(complicationTextPaint, 90, 20);
								resizePaintTextSize(custom1 + " " + custom2, maxSize, complicationTextPaint);
								canvas.drawText(custom1 + " " + custom2, stepCenterX, stepCenterY + (complicationTextPaint.getTextSize() * 0.40F), complicationTextPaint);
							}
						}
					}
				} else {
					// Built-in step counter: plate, step icon at 41 percent of the width and the
					// total from "stepsTotal" formatted with the default locale's grouping, so
					// 12345 reads "12,345" in a US English locale.
					if (sharedPrefs.getBoolean("isStepSwitch", false)) {
						if (drawAmbient)
							canvas.drawBitmap(stepPlateAmbientBitmap, canvas.getWidth() / 2 - stepPlateAmbientBitmap.getWidth() / 2, (canvas.getHeight() * 0.21875F) - stepPlateAmbientBitmap.getHeight() / 2, ambientColorTintPaint);
						else
							canvas.drawBitmap(stepPlateBitmap, canvas.getWidth() / 2 - stepPlateBitmap.getWidth() / 2, (canvas.getHeight() * 0.21875F) - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);

						mYOffset_weatherIcon = (canvas.getHeight() * 0.21875F) - stepCounterBitmap.getHeight() / 2;
						mYOffset_weatherText = (float) (canvas.getHeight() * 0.238);
						mXOffset_weatherIcon = ((float) (canvas.getWidth() * 0.41)) - stepCounterBitmap.getWidth() / 2;
						mXOffset_weatherText = (float) (canvas.getWidth() * 0.521875);

						float maxSize = canvas.getHeight() * 0.1859375F;
						stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
						String steps = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);

						resetTextPaint(complicationTextPaint, 68, 15);
						// stepTextPaint starts from its base size set by setPaintTextSizes inside
						// resizePaintTextSize, 16 x screenWidth / 300, and shrinks until the
						// number fits 18.6 percent of the height.
						resizePaintTextSize(steps, maxSize, stepTextPaint);
						canvas.drawText(steps, mXOffset_weatherText, mYOffset_weatherText, stepTextPaint);
						canvas.drawBitmap(stepCounterBitmap, mXOffset_weatherIcon, mYOffset_weatherIcon, weatherBitmapPaint);
					}
				}
				break;

		}
	}

	/**
	 * Text size is preScale times screenWidth / 300, so sizes are tuned for a 300 px face:
	 * preScale 16 gives 16 px there and 24 px on a 450 px face.
	 */
	private synchronized void resetTextPaint(Paint paint, int size, int preScale) {
		paint.setTextSize((preScale) * (screenWidth / 300F));
	}

	/**
	 * Greedy word wrap into exactly three entries, with the literal "" for unused ones; an empty
	 * text returns an empty list, so callers check its length first. A line always takes the next
	 * word even if that word alone exceeds the limit, then adds words while the line length plus
	 * the word length, not counting the joining space, stays within the limit; after the first
	 * word that does not fit, no later word joins that line. Words beyond the third line are
	 * dropped.
	 */
	private ArrayList<String> setLongText(String text, int characterLimit) {
		ArrayList<String> lines = new ArrayList<String>(Arrays.asList(text.split(" ")));
		ArrayList<String> complicationLines = new ArrayList<String>();

		if (!(text.length() >= 1)) {
			return complicationLines;
		}
		else {
			for (int i = 0; i < 3; i++) {
				StringBuilder line = new StringBuilder();
				ArrayList<Integer> used = new ArrayList<>();

				boolean fit = true;

				if (lines.size() >= 1) {
					for (int j = 0; j < lines.size(); j++) {
						if (line.length() == 0) {
							line.append(lines.get(j));
							used.add(j);
						} else {
							if (line.length() + lines.get(j).length() <= characterLimit && fit) {
								line.append(" ").append(lines.get(j));
								used.add(j);
							} else {
								fit = false;
							}
						}
					}

					if (used.size() >= 1) {
						// Indices are removed from the highest down so earlier removals do not
						// shift the positions still to be removed.
						Collections.reverse(used);
						for (Integer intValue : used) {
							lines.remove(intValue.intValue());
						}
					}
				}

				if (line.length() >= 1) {
					complicationLines.add(line.toString());
				} else {
					complicationLines.add("");
				}
			}

			return complicationLines;
		}
	}

	/**
	 * The digital plate and complications are hidden only when "inAmbientMode" is set and
	 * "isDrawCompsSwitch" is off; "isAlwaysAmbient" does not affect this.
	 */
	private boolean drawComps() {
		if(!sharedPrefs.getBoolean("inAmbientMode",false)) {
			return true;
		}
		else {
			if(sharedPrefs.getBoolean("isDrawCompsSwitch", true)) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * The plate is drawn before the slots so they sit on top of it; the slots are drawn in the
	 * order digital, date, watch, step, each with null arguments so their contents come from
	 * preferences.
	 */
	private void drawDigital(Canvas canvas, long now) {
		setupDigitalPlate();

		if (showDigitalPlate) {
			if (drawAmbient)
				canvas.drawBitmap(ambientBackgroundBitmap, 0, 0, ambientColorTintPaint);
			else
				canvas.drawBitmap(digitalPlateBitmap, 0, 0, backgroundBitmapPaint);
		}
		drawComplications(COMPLICATION_DIGITAL, null, null, null, canvas);
		drawComplications(COMPLICATION_DATE, null, null, null, canvas);
		drawComplications(COMPLICATION_WATCH, null, null, null, canvas);
		drawComplications(COMPLICATION_STEP, null, null, null, canvas);
	}

	/**
	 * Computes hand angles from analogCalendar, so the hands follow the analog time zone. Minute
	 * is minute x 6; hour is hour x 30 + minute x 0.5 truncated to a whole degree, so 3:40 gives
	 * 90 + 20 = 110 degrees. Smooth seconds ("isSmoothSwitch") include milliseconds, so 12.5 s
	 * gives 75 degrees instead of 72. With "isAnalogSwitch" off no hands or center cap are drawn.
	 */
	private void drawAnalog(Canvas canvas, Time time) {
		long now = System.currentTimeMillis();
		float analogSecond;

		analogCalendar.setTimeInMillis(now);
		float second = analogCalendar.get(Calendar.SECOND) + analogCalendar.get(Calendar.MILLISECOND) / 1000f;
		if (sharedPrefs.getBoolean("isSmoothSwitch", false)) {
			analogSecond = second * 6f;
		} else {
			analogSecond = analogCalendar.get(Calendar.SECOND) * 6f;
		}

		// Calculate the rotation angle.
		int analogHourAngle;
		int analogMinuteAngle = analogCalendar.get(Calendar.MINUTE) * 6;

		if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
			// The hour hand moves half a degree per minute, so it points between hour marks as the
			// hour passes.
			analogHourAngle = (int) ((analogCalendar.get(Calendar.HOUR) * 30) + (analogCalendar.get(Calendar.MINUTE) * 0.5f));

			if (sharedPrefs.getBoolean("inAmbientMode",false)) {
				if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
					analogAmbient(canvas, analogHourAngle, analogMinuteAngle);
				} else {
					analogNonAmbient(canvas, analogHourAngle, analogMinuteAngle, analogSecond);
				}
			} else {
				if (sharedPrefs.getBoolean("isAlwaysAmbient",false)) {
					if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) == OUTLINE_MODE) {
						analogAmbient(canvas, analogHourAngle, analogMinuteAngle);
					} else {
						analogNonAmbient(canvas, analogHourAngle, analogMinuteAngle, analogSecond);
					}
				} else {
					analogNonAmbient(canvas, analogHourAngle, analogMinuteAngle, analogSecond);
				}
			}
		}
	}

	/**
	 * setRotate turns each hand around its pivot inside the bitmap, horizontally centered at 80
	 * percent of the height for the hour hand and 77 percent for the minute hand, and
	 * postTranslate then moves that pivot onto the face center; translating first would rotate
	 * around the wrong point. A small dot of 3 percent of the radius, black fill then outline,
	 * covers the pivots.
	 */
	private void analogAmbient(Canvas canvas, int analogHourAngle, int analogMinuteAngle) {
		// hand for hour
		handHourMatrix.reset();
		handHourMatrix.setRotate(analogHourAngle, hourHandAmbientBitmap.getWidth() / 2, hourHandAmbientBitmap.getHeight() * 0.80F);
		handHourMatrix.postTranslate(mCenterX - (hourHandAmbientBitmap.getWidth() / 2), mCenterY - (hourHandAmbientBitmap.getHeight() * 0.80F));
		canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

		// hand for Minute
		handMinuteMatrix.reset();
		handMinuteMatrix.setRotate(analogMinuteAngle, minuteHandAmbientBitmap.getWidth() / 2, minuteHandAmbientBitmap.getHeight() * 0.77F);
		handMinuteMatrix.postTranslate(mCenterX - (minuteHandAmbientBitmap.getWidth() / 2), mCenterY - (minuteHandAmbientBitmap.getHeight() * 0.77F));
		canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);

		ambientCirclePaint.setStyle(Paint.Style.FILL);
		ambientCirclePaint.setColor(context.getResources().getColor(R.color.black));
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 0.03F, ambientCirclePaint);
		ambientCirclePaint.setStyle(Paint.Style.STROKE);
		ambientCirclePaint.setColor(context.getResources().getColor(R.color.white));
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 0.03F, ambientCirclePaint);
	}

	/**
	 * Each hand is drawn shadow first and hand second so the hand covers its shadow, offset down
	 * and to the right by the scaled shadow offsets; order hour, minute, second puts the seconds
	 * hand on top. Shadows use clockHandBitmapPaint, hands use their own tint paints, and the
	 * center cap is drawn last over the pivots. The seconds hand is left out while "inAmbientMode"
	 * is set and on widgets.
	 */
	private void analogNonAmbient(Canvas canvas, int analogHourAngle, int analogMinuteAngle, float analogSecond) {
		// hand for hour shadow
		handHourMatrixShadow.reset();

		// hand for hour
		handHourMatrix.reset();

		// hand for hour shadow
		handHourMatrixShadow.setRotate(analogHourAngle, hourHandShadowBitmap.getWidth() / 2, hourHandShadowBitmap.getHeight() * 0.80F);

		// hand for hour
		handHourMatrix.setRotate(analogHourAngle, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 0.80F);

		// hand for hour shadow
		handHourMatrixShadow.postTranslate(mCenterX - (hourHandShadowBitmap.getWidth() / 2) + hourShadowX, mCenterY - (hourHandShadowBitmap.getHeight() * 0.80F) + hourShadowY);

		// hand for hour
		handHourMatrix.postTranslate(mCenterX - (hourHandBitmap.getWidth() / 2), mCenterY - (hourHandBitmap.getHeight() * 0.80F));

		// hand for hour shadow
		canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);

		// hand for hour
		canvas.drawBitmap(hourHandBitmap, handHourMatrix, colorHoursTintBitmapPaint);

		// hand for Minute Shadow
		handMinuteMatrixShadow.reset();

		// hand for Minute
		handMinuteMatrix.reset();

		// hand for Minute Shadow
		handMinuteMatrixShadow.setRotate(analogMinuteAngle, minuteHandShadowBitmap.getWidth() / 2, minuteHandShadowBitmap.getHeight() * 0.77F);

		// hand for Minute
		handMinuteMatrix.setRotate(analogMinuteAngle, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 0.77F);

		// hand for Minute Shadow
		handMinuteMatrixShadow.postTranslate(mCenterX - (minuteHandShadowBitmap.getWidth() / 2) + minuteShadowX, mCenterY - (minuteHandShadowBitmap.getHeight() * 0.77F) + minuteShadowY);

		// hand for Minute
		handMinuteMatrix.postTranslate(mCenterX - (minuteHandBitmap.getWidth() / 2), mCenterY - (minuteHandBitmap.getHeight() * 0.77F));

		// hand for Minute Shadow
		canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, clockHandBitmapPaint);

		// hand for minute
		canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);

		// The seconds pivot sits at 73 percent of the hand bitmap's height, lower than the hour
		// and minute pivots.
		if (!sharedPrefs.getBoolean("inAmbientMode",false) && !isWidget) {
			// hand for Seconds Shadow
			handSecondMatrixShadow.reset();

			// hand for Seconds
			handSecondMatrix.reset();

			// hand for Seconds Shadow
			handSecondMatrixShadow.setRotate(analogSecond, secondHandShadowBitmap.getWidth() / 2, secondHandShadowBitmap.getHeight() * 0.73F);

			// hand for Seconds
			handSecondMatrix.setRotate(analogSecond, secondHandBitmap.getWidth() / 2, secondHandBitmap.getHeight() * 0.73F);

			// hand for Seconds Shadow
			handSecondMatrixShadow.postTranslate(mCenterX - (secondHandShadowBitmap.getWidth() / 2) + secondShadowX, mCenterY - (secondHandShadowBitmap.getHeight() * 0.73F) + secondShadowY);

			// hand for Seconds
			handSecondMatrix.postTranslate(mCenterX - (secondHandBitmap.getWidth() / 2), mCenterY - (secondHandBitmap.getHeight() * 0.73F));

			// hand for Seconds Shadow
			canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);

			// hand for Seconds
			canvas.drawBitmap(secondHandBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
		}

		// center cap over the hands
		canvas.drawBitmap(centerBitmap, mCenterX - (centerBitmap.getWidth() / 2), mCenterY - (centerBitmap.getHeight() / 2), backgroundBitmapPaint);
	}

	/**
	 * Draws the numbers ring centered, tinted by the number color; while "inAmbientMode" is set it
	 * is drawn only outside outline mode, and "isNumbersSwitch" (default true) can hide it in
	 * every case.
	 */
	private void drawNumbers(Canvas canvas) {
		if (sharedPrefs.getBoolean("inAmbientMode",false)) {
			if (sharedPrefs.getInt("screenMode", OUTLINE_MODE) != OUTLINE_MODE) {
				// numbersBitmap follows the plate layout chosen in setupDigitalPlate, so its
				// openings match the plate.
				if (sharedPrefs.getBoolean("isNumbersSwitch",true))
					canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, numbersBitmapPaint);
			}
		} else {
			if (sharedPrefs.getBoolean("isNumbersSwitch",true))
				canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2, canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, numbersBitmapPaint);
		}
	}

	/**
	 * Visible registers the time zone receiver for non-widgets and rebuilds the date formats;
	 * hidden unregisters it. The ready flag is set in both cases, so a hidden face can still be
	 * drawn.
	 */
	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			if (!isWidget) {
				registerReceiver();
			}

			initFormats();
		} else {
			if (!isWidget)
				unregisterReceiver();
		}
		isWatchfaceReady = true;
	}

	/**
	 * The flag prevents a second registration; it also keeps unregisterReceiver from unregistering
	 * a receiver that is not registered, which Android rejects with an IllegalArgumentException.
	 */
	public void registerReceiver() {
		if (!isReceiverRegistered) {
			context.registerReceiver(digitalTimeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
			isReceiverRegistered = true;
		}
	}

	public void unregisterReceiver() {
		if (isReceiverRegistered) {
			context.unregisterReceiver(digitalTimeReceiver);
			isReceiverRegistered = false;
		}
	}

	/**
	 * Both formats use the default locale and are bound to digitalCalendar, so they follow the
	 * digital time zone.
	 */
	private void initFormats() {
		dayOfWeekFormat = new SimpleDateFormat("EEEE MMM, d", Locale.getDefault());
		dayOfWeekFormat.setCalendar(digitalCalendar);
		dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
		dateFormat.setCalendar(digitalCalendar);
	}

	/**
	 * A new connection clears stepsRequested.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "connected GoogleAPI");
		stepsRequested = false;
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.e(TAG, "suspended GoogleAPI");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG, "connectionFailed GoogleAPI");
	}

	public boolean isWatchfaceReady() {
		return isWatchfaceReady;
	}

	/**
	 * Builds the temperature string in Celsius when "isCelciusRadio" (default true) is set,
	 * otherwise in Fahrenheit, for example "21°", and stores it under "temp".
	 */
	public void setTemp() {
		if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
			currentTemp = tempInCelcius + "\u00b0";
			prefEditor.putString("temp", currentTemp).commit();
		} else {
			currentTemp = tempInFahrenheit + "\u00b0";
			prefEditor.putString("temp", currentTemp).commit();
		}
	}

	public void setDateStrings() {
		// Two lines, the format chosen by "dateFormat" (default 1) and abbreviated names; a null
		// entry leaves the previous frame's string in place.
		DateFormatter dateFormatter = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 1), isAbrev);
		String[] date = dateFormatter.getDateStringArray();

		if (date[0] != null) {
			dateString1 = date[0];
		}
		if (date[1] != null) {
			dateString2 = date[1];
		}
	}


	/**
	 * The stored temperature is read as Fahrenheit ("currentTemp", default 0) and converted for
	 * the Celsius display; the icon comes from the stored condition code, default -1, scaled like
	 * every other face bitmap. drawClock is lowered while the icon field is replaced.
	 */
	public void setWeather() {
		drawClock = false;
		tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
		tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
		setTemp();
		weatherIconBitmap = scaleImage(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context), screenWidth, false);
		drawClock = true;
	}

	public void updateSeconds() {
		if (mHandler != null)
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 20));
	}

	/**
	 * On a time zone change, calendars following the device zone ("default") move to the new
	 * default, while explicitly chosen zones stay; the Time object is cleared to the zone in the
	 * broadcast extra when present, and the formats are rebuilt.
	 */
	final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default"))
				digitalCalendar.setTimeZone(TimeZone.getDefault());
			if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default"))
				analogCalendar.setTimeZone(TimeZone.getDefault());
			if (intent.getStringExtra("time-zone") != null) {
				time.clear(intent.getStringExtra("time-zone"));
			}
			time.setToNow();
			initFormats();
		}
	};

	/**
	 * A non-default id is passed to TimeZone.getTimeZone, which returns GMT for an id it does not
	 * recognize, so a bad stored id shows GMT rather than failing.
	 */
	public void setTimeZones() {
		if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default"))
			analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
		else
			analogCalendar.setTimeZone(TimeZone.getDefault());

		if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default"))
			digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
		else
			digitalCalendar.setTimeZone(TimeZone.getDefault());

	}

	/**
	 * removeCallbacks drops every pending post of the runnable, which stops the self-reposting
	 * loop until start is called again.
	 */
	public void endWatchRefresh() {
		if (mHandler != null) {
			mHandler.removeCallbacks(refreshWatchRunnable);
		}
	}

	public void setNumbers() {

	}

	public boolean isWidget() {
		return this.isWidget;
	}

	/**
	 * Changes only the flag; the stroke widths chosen in setupEverything stay until setup runs
	 * again.
	 */
	public void setWidget(boolean isWidget) {
		this.isWidget = isWidget;
	}

	public boolean isLiveWallpaper() {
		return this.isLiveWallpaper;
	}

	public void setLiveWallpaper(boolean isLiveWallpaper) {
		this.isLiveWallpaper = isLiveWallpaper;
	}

	/**
	 * A recycled bitmap cannot be drawn again; drawing it throws, so recycled fields must be
	 * reloaded first.
	 */
	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null)
			bitmap.recycle();
	}

	/**
	 * Frees the pixel memory of the face bitmaps. Afterwards scaleAllImages must run again before
	 * drawing; resetting currentPlate to 0 makes the next setupDigitalPlate reload the plate
	 * bitmaps.
	 */
	public void recycleAllBitmaps() {
		Log.d(TAG, "recycleAllBitmaps()");
		recycleBitmap(backgroundBitmap);
		recycleBitmap(backgroundTickBitmap);
		recycleBitmap(ambientBackgroundBitmap);
		recycleBitmap(numbersBitmap);
		recycleBitmap(digitalPlateBitmap);
		recycleBitmap(stepPlateBitmap);
		recycleBitmap(stepPlateAmbientBitmap);
		recycleBitmap(hourHandBitmap);
		recycleBitmap(minuteHandBitmap);
		recycleBitmap(secondHandBitmap);
		recycleBitmap(hourHandAmbientBitmap);
		recycleBitmap(minuteHandAmbientBitmap);
		recycleBitmap(centerBitmap);
		recycleBitmap(hourHandShadowBitmap);
		recycleBitmap(minuteHandShadowBitmap);
		recycleBitmap(secondHandShadowBitmap);
		recycleBitmap(emptyWatch);
		recycleBitmap(watchIconBitmap);
		recycleBitmap(phoneIconBitmap);
		recycleBitmap(weatherIconBitmap);
		recycleBitmap(stepCounterBitmap);
		currentPlate = 0;
	}
}
