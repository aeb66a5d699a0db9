/*
 * Exercises the home-screen widgets under Robolectric against a local weather server started by
 * `WeatherTest.startWeather`. `add` binds a widget id with size options and sends the update
 * broadcast, as a launcher does. Tests then read the provider's inflated views through
 * `ShadowAppWidgetManager` once `waitForWeather` sees a temperature. `nextId` is shared by `add`
 * and `info`, so every widget in a test gets its own id. Other tests cover layout choice by size,
 * text fitting, redraw triggers, the configuration activities and the colour box view.
 */
package yo.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.weather.WeatherTest.ID;
import static yo.lib.model.weather.WeatherTest.startWeather;
import static yo.lib.model.weather.WeatherTest.waitFor;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.weather.server.WeatherServer;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetConfigurationActivity;
import yo.widget.small.NanoWidgetProvider;
import yo.widget.view.ColorBoxView;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private Application context;
	private AppWidgetManager manager;
	private ShadowAppWidgetManager widgets;
	private WeatherServer server;
	/**
	 * Next free widget id; taken both by `add` when no info is given and by `info`.
	 */
	private int nextId = 1;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = startWeather(context);
		manager = AppWidgetManager.getInstance(context);
		widgets = shadowOf(manager);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Puts a widget on the home screen the way a launcher does: binds an id, sends the update broadcast. */
	private int add(Class<? extends AppWidgetProvider> provider, int width, int height, WidgetInfo info) throws Exception {
		// With an info, the widget takes the id `info` already drew from `nextId`, and its
		// settings are saved before the update reads them.
		int id = info == null ? nextId++ : info.id;
		if (info != null) info.save(context);
		Bundle options = new Bundle();
		// Sizes are in dp. For example, 200 x 60 gives a width of 200 to 240 and a height of 40 to
		// 60.
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width + 40);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height - 20);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
		manager.bindAppWidgetIdIfAllowed(id, new ComponentName(context, provider), options);
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(context, provider))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
		// Runs the update broadcast and the views it posts.
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	private WidgetInfo info(int kind, String locationId, boolean bold, int textSizeMode) {
		WidgetInfo info = new WidgetInfo(nextId++, kind);
		info.locationId = locationId;
		info.getSettings().bold = bold;
		info.getSettings().textSizeMode = textSizeMode;
		return info;
	}

	private TextView text(int id, int viewId) {
		return widgets.getViewFor(id).findViewById(viewId);
	}

	private void waitForWeather(int id) throws Exception {
		// A temperature of "--" is treated as "no weather yet".
		waitFor(() -> widgets.getViewFor(id) != null && !"--".equals(text(id, R.id.temperature).getText().toString()));
	}

	private String temperature(String locationId) {
		// Reads the cached current weather and formats it the same way the widget's temperature is
		// compared.
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(locationId, "current", null, false);
		return WeatherUtil.formatTemperature(entity.getWeatherResponse().current, false);
	}

	/**
	 * Converts dp to pixels with the display density, e.g. density 2 gives `dp(20)` = 40.
	 */
	private float dp(int dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	@Test
	public void miniWidgetShowsItsLocationsWeather() throws Exception {
		// Without an info, the widget shows the default location, `ID`, whose name is London.
		int id = add(MiniWidgetProvider.class, 200, 60, null);
		waitForWeather(id);
		assertEquals("London", text(id, R.id.location_name).getText().toString());
		assertEquals(temperature(ID), text(id, R.id.temperature).getText().toString());
		assertNotNull(((ImageView) widgets.getViewFor(id).findViewById(R.id.weather_icon)).getDrawable());
		View background = widgets.getViewFor(id).findViewById(R.id.widget_background);
		assertEquals(context.getResources().getColor(R.color.widget_background), ((ColorDrawable) background.getBackground()).getColor());
		assertNotEquals(Typeface.BOLD, text(id, R.id.temperature).getTypeface().getStyle());
		// Clicking the background starts an activity carrying the widget's location id.
		background.performClick();
		Intent click = shadowOf(context).getNextStartedActivity();
		assertEquals(ID, click.getStringExtra("locationId"));

		// Kind 1 is used with the mini provider in this file, kind 2 with the nano one;
		// `textSizeMode` 0 is used unless text fitting is under test.
		int bold = add(MiniWidgetProvider.class, 200, 60, info(1, "2988507", true, 0));
		waitForWeather(bold);
		assertEquals("Paris", text(bold, R.id.location_name).getText().toString());
		assertEquals(Typeface.BOLD, text(bold, R.id.temperature).getTypeface().getStyle());
	}

	@Test
	public void nanoWidgetPicksLayoutBySizeAndFitsText() throws Exception {
		int small = add(NanoWidgetProvider.class, 60, 60, null);
		int tall = add(NanoWidgetProvider.class, 60, 68, null);
		waitForWeather(tall);
		assertEquals("London", text(tall, R.id.location_name).getText().toString());
		assertEquals(temperature(ID), text(tall, R.id.temperature).getText().toString());
		// A height of 60 dp gives a 20 dp temperature, while 68 dp gives 24 dp.
		assertEquals(dp(20), text(small, R.id.temperature).getTextSize(), 0.5);
		assertEquals(dp(24), text(tall, R.id.temperature).getTextSize(), 0.5);
		// landscape goes by the min height (48 dp here)
		RuntimeEnvironment.setQualifiers("+land");
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(new ComponentName(context, NanoWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, tall).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, manager.getAppWidgetOptions(tall)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dp(20), text(tall, R.id.temperature).getTextSize(), 0.5);
		// Restores portrait so the following widgets are sized as before.
		RuntimeEnvironment.setQualifiers("+port");

		float max = context.getResources().getDimension(R.dimen.mini_widget_temperature_max_font_size);
		float min = context.getResources().getDimension(R.dimen.mini_widget_temperature_min_font_size);
		// `textSizeMode` 1 fits the text: in 60 dp it shrinks to between the min and max font
		// sizes, while 300 dp leaves room for the max.
		int narrow = add(NanoWidgetProvider.class, 60, 60, info(2, ID, false, 1));
		int wide = add(NanoWidgetProvider.class, 300, 60, info(2, ID, false, 1));
		waitForWeather(wide);
		float size = text(narrow, R.id.temperature).getTextSize();
		assertTrue("size " + size, size < max && size >= min);
		assertEquals(max, text(wide, R.id.temperature).getTextSize(), 0.5);
	}

	/** The view lies inside the widget; a text keeps to one line that its view holds whole. */
	private static void assertWhole(View view, int width, int height) {
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0 && view.getRight() <= width && view.getBottom() <= height);
		if (view instanceof TextView) {
			Layout layout = ((TextView) view).getLayout();
			assertEquals(1, layout.getLineCount());
			assertTrue(layout.getLineWidth(0) <= view.getWidth() && layout.getHeight() <= view.getHeight());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void widgetsShowTheirIconTemperatureAndNameWholeAtTheirSizes() throws Exception {
		// the provider files' minimum sizes, and the height of 68 dp where the nano widget takes its _58 layout
		Object[][] sizes = {{MiniWidgetProvider.class, 1, R.xml.mini_widget_info, 0}, {NanoWidgetProvider.class, 2, R.xml.nano_widget_info, 0}, {NanoWidgetProvider.class, 2, R.xml.nano_widget_info, 68}};
		for (Object[] size : sizes) {
			XmlResourceParser parser = context.getResources().getXml((int) size[2]);
			while (parser.next() != XmlResourceParser.START_TAG) ;
			TypedArray declared = context.getResources().obtainAttributes(parser, new int[]{android.R.attr.minWidth, android.R.attr.minHeight});
			// The declared dimension is in pixels; dividing by `dp(1)` turns it back into dp for
			// `add`.
			int widthDp = (int) (declared.getDimension(0, 0) / dp(1));
			int heightDp = (int) size[3] > 0 ? (int) size[3] : (int) (declared.getDimension(1, 0) / dp(1));
			int width = (int) dp(widthDp), height = (int) dp(heightDp);
			for (boolean bold : new boolean[]{false, true}) {
				// Each size is tried with plain and bold text, since bold text is wider.
				int id = add((Class<? extends AppWidgetProvider>) size[0], widthDp, heightDp, info((int) size[1], ID, bold, 0));
				waitForWeather(id);
				View widget = widgets.getViewFor(id);
				// The views are not laid out by any host, so they are measured and laid out at the
				// widget's pixel size here.
				widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
				widget.layout(0, 0, width, height);
				assertWhole(widget.findViewById(R.id.weather_icon), width, height);
				assertWhole(widget.findViewById(R.id.temperature), width, height);
				assertWhole(widget.findViewById(R.id.location_name), width, height);
			}
		}
	}

	@Test
	public void widgetRedrawsOnDownloadLocationChangeAndIntents() throws Exception {
		int id = add(MiniWidgetProvider.class, 200, 60, null);
		waitForWeather(id);
		// Every update now inflates new views, so a redraw can be detected by identity.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		View before = widgets.getViewFor(id);
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(ID, "current", null, false);
		// Backdates the download by 665000 ms and advances the clock the same 665 s, which should
		// make the cached weather old enough to be fetched again.
		entity.setDownloadTime(entity.getDownloadTimeAsDate() - 665000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(665));
		// Two server requests means the refresh was downloaded, and the view changed means the
		// widget was redrawn with it.
		waitFor(() -> server.requests.size() == 2 && widgets.getViewFor(id) != before);
		assertEquals(temperature(ID), text(id, R.id.temperature).getText().toString());

		View beforeLocation = widgets.getViewFor(id);
		LocationInfo london = LocationInfoCollection.geti().get(ID);
		// Applying a location change redraws the widget without running the looper.
		london.requestDelta().server = true;
		london.apply();
		assertNotSame(beforeLocation, widgets.getViewFor(id));

		// an intent without a location is ignored; one naming another location reloads the widget
		context.sendBroadcast(new Intent(context, MiniWidgetProvider.class));
		shadowOf(Looper.getMainLooper()).idle();
		// The new location is saved first, so the broadcast naming it reloads the widget with
		// Paris.
		WidgetInfo info = new WidgetInfo(id, 1);
		info.locationId = "2988507";
		info.save(context);
		context.sendBroadcast(new Intent(context, MiniWidgetProvider.class).putExtra("locationId", "2988507"));
		waitFor(() -> "Paris".equals(text(id, R.id.location_name).getText().toString()));
		waitForWeather(id);

		int unknown = add(MiniWidgetProvider.class, 200, 60, info(1, "404", false, 0));
		// The fourth request is for location "404"; after it, the widget has no view.
		waitFor(() -> server.requests.size() == 4);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(widgets.getViewFor(unknown));
	}

	@Test
	public void configurationActivitiesConfigureAndDrawTheWidget() throws Exception {
		Class<?>[][] kinds = {{MiniWidgetConfigurationActivity.class, MiniWidgetProvider.class}, {NanoWidgetConfigurationActivity.class, NanoWidgetProvider.class}};
		for (Class<?>[] kind : kinds) {
			int id = nextId++;
			manager.bindAppWidgetIdIfAllowed(id, new ComponentName(context, kind[1]));
			Activity activity = Robolectric.buildActivity((Class<? extends Activity>) kind[0],
					new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
			((Spinner) activity.findViewById(R.id.location)).setSelection(2);
			((CheckBox) activity.findViewById(R.id.bold)).setChecked(true);
			// OK finishes the activity with `RESULT_OK` and the widget id, then draws the widget
			// with the chosen settings.
			activity.findViewById(R.id.ok).performClick();
			assertTrue(activity.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
			waitForWeather(id);
			assertEquals("Paris", text(id, R.id.location_name).getText().toString());
			assertEquals(Typeface.BOLD, text(id, R.id.temperature).getTypeface().getStyle());
		}
	}

	@Test
	@Config(qualifiers = "xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void colorBoxDrawsItsColorInAFrame() {
		ColorBoxView box = new ColorBoxView(context);
		box.setColor(Color.RED);
		box.setFrameColor(Color.BLUE);
		// At xhdpi, the box is measured and drawn at exactly 20 x 20 px.
		box.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
		box.layout(0, 0, 20, 20);
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		box.draw(new Canvas(bitmap));
		// The midpoints of the four edges must be the frame colour, while the centre and the pixel
		// at (2, 2) are the fill colour.
		int[][] frame = {{0, 10}, {19, 10}, {10, 0}, {10, 19}};
		for (int[] p : frame) assertEquals(Color.BLUE, bitmap.getPixel(p[0], p[1]));
		assertEquals(Color.RED, bitmap.getPixel(10, 10));
		assertEquals(Color.RED, bitmap.getPixel(2, 2));
	}
}
