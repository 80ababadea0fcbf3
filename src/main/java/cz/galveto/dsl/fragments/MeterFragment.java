/*
 * Runs a connection speed test on one screen. Once a configuration is fetched, a start tap runs
 * download threads, then upload threads, then a ping. The download and upload threads post byte
 * counts and timestamps to one Handler, which turns them into a bit rate, a dial angle and result
 * text. The last COMPLETED of each stage starts the next, so the stage order lives in the static
 * MyApplication.currentMetric and in runningThreads. startTick, totalBytes, minTick and maxTick
 * are shared by all stages and reset when a stage begins. A Timer posts PLOT_GRAPH messages that
 * fill the download chart, then the upload chart.
 */
package cz.galveto.dsl.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.db.chart.animation.Animation;
import com.db.chart.model.LineSet;
import com.db.chart.renderer.AxisRenderer;
import com.db.chart.util.Tools;
import com.db.chart.view.LineChartView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;

import cz.galveto.dsl.R;
import cz.galveto.dsl.entities.ConfigResponse;
import cz.galveto.dsl.entities.GatheredData;
import cz.galveto.dsl.entities.ResultResponse;
import cz.galveto.dsl.tools.MyApplication;
import cz.galveto.dsl.views.DynamicView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

/**
 * Main fragment. Measures download, upload and ping.
 */
public class MeterFragment extends BaseFragment {

	/**
	 * Its background is switched to split_background_dark when a measurement starts.
	 */
	private View vMainLayout;
	/**
	 * Visible only while the action bar is hidden, and hidden for good once measuring starts.
	 */
	private ImageView ivLogo;

	private ImageView ivMeter;
	private ImageView ivChartBackground;

	private View vInfoContainer;
	private View vResultsContainer;
	private ImageButton btnStart;

	/**
	 * Draws the meter pointer from an angle and a 0..1 progress value. It stays hidden until
	 * startMeasuring shows it.
	 */
	private DynamicView dynamicView;

	private TextView tvDebug;

	private TextView tvUndertitle;
	private TextView tvInfoLeft;
	private TextView tvInfoRight;

	private TextView tvDownload;
	private TextView tvUpload;
	private TextView tvPing;

	/** Measure download threads. */
	private Thread[] tMeasures;
	/** Measure upload threads. */
	private Thread[] tUploadMeasures;

	/**
	 * Paused, resumed and destroyed along with the fragment in onPause, onResume and onDestroy.
	 */
	private AdView adView;

	private LineChartView chart;
	/**
	 * Filled by initChart with the slot indices "0" up to CHART_SIZE - 1, and shared by both line
	 * sets.
	 */
	private final String[] chartLabels = new String[MyApplication.CHART_SIZE];
	/** Real values of downloaded data. */
	private float[] realDownloadChartValues = new float[MyApplication.CHART_SIZE];
	/** Values to display (in % of max). */
	private float[] displayDownloadChartValues = new float[MyApplication.CHART_SIZE];
	/** Real values of uploaded data. */
	private float[] realUploadChartValues = new float[MyApplication.CHART_SIZE];
	/** Values to display (in % of max). */
	private float[] displayUploadChartValues = new float[MyApplication.CHART_SIZE];
	private TextView tvMinDownload;
	private TextView tvMaxDownload;
	private TextView tvMinUpload;
	private TextView tvMaxUpload;

	/**
	 * Set just after a stage's threads are started. The handler measures IGNORE_DELAY and the dial
	 * progress from it, while each runnable keeps its own start time.
	 */
	private long startTick = 0;
	/** Used bytes. */
	private long totalBytes = 0;
	/** Minimal tick value. */
	private long minTick = 0;
	/** Maximal tick value. */
	private long maxTick = 0;

	/**
	 * Set by the handler when a stage ends. Once both flags are true, the plot task cancels its
	 * timer.
	 */
	private boolean downloadFinished = false;
	private boolean uploadFinished = false;

	/**
	 * Replaced in initChart by a set built on displayDownloadChartValues, so the chart draws
	 * whatever that array holds.
	 */
	private LineSet downloadDataSet = new LineSet();
	/**
	 * Number of chart slots filled so far. PLOT_GRAPH only turns to the upload chart once this
	 * reaches CHART_SIZE.
	 */
	private int downloadPlotCount = 0;
	private LineSet uploadDataSet = new LineSet();
	private int uploadPlotCount = 0;

	/**
	 * Threads of the current stage that have not yet sent COMPLETED. onStop reads it to tell
	 * whether a measurement is running.
	 */
	private int runningThreads = 0;
	/** Measuring threads count. */
	private int threadCount = 1;
	/**
	 * True while a configuration request is in flight, so loadConfigIfNeeded does not start a
	 * second one.
	 */
	private boolean loadingConfig;

	/**
	 * Handles messages. Handler to gather values from threads.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler messageHandler = new Handler() {
		// UPDATE carries arg1 bytes since the last report and arg2 its timestamp; SHOW_TOAST
		// carries a string id in arg1.
		@Override
		public void handleMessage(Message msg) {
			// One clock reading per message, used both for the IGNORE_DELAY check and for the dial
			// progress.
			long tick = System.currentTimeMillis();

			switch (msg.what) {

				// Message from Threads to update GUI
				case MyApplication.UPDATE: {
					// Bytes count only once IGNORE_DELAY has passed since startTick, on top of the
					// same check inside the threads. minTick and maxTick keep the earliest and
					// latest reported timestamps, which scoreValues turns into the time span.
					if (tick - startTick > MyApplication.IGNORE_DELAY)  {
						totalBytes += msg.arg1;
						if (minTick > msg.arg2) {
							minTick = msg.arg2;
						}

						if (maxTick < msg.arg2) {
							maxTick = msg.arg2;
						}
					}

					// Angles of the pointer
					float progress;
					// 10 seconds for rotation (big)
					progress = (tick - startTick) / (float) MyApplication.DURATION;
					// Progress is elapsed time as a fraction of DURATION, clamped to 0..1. A
					// message halfway through DURATION gives 0.5, and anything after DURATION
					// stays at 1.
					if (progress < 0) {
						progress = 0;
					} else if (progress > 1) {
						progress = 1;
					}

					// The rate is recomputed from all bytes counted so far on every UPDATE, so the
					// dial shows the running average rather than the last interval.
					if (MyApplication.currentMetric == MyApplication.SpeedMetric.DOWNLOAD) {
						application.getGatheredData().bps = scoreValues();
						double mbps = application.getGatheredData().getMbps();
						float angle = calcAngle(mbps);
						dynamicView.refresh(angle, progress);

						// Text is updated only after the ignore window, so early readings never
						// appear as a result.
						if (tick - startTick > MyApplication.IGNORE_DELAY) {
							showDownResult();
						}
					} else if (MyApplication.currentMetric == MyApplication.SpeedMetric.UPLOAD) {
						application.getGatheredData().upload = scoreValues();
						double mbps = application.getGatheredData().getUploadMbps();
						float angle = calcAngle(mbps);
						dynamicView.refresh(angle, progress);

						if (tick - startTick > MyApplication.IGNORE_DELAY) {
							showUpResult();
						}
					}
				}

				break;

				// Message from Threads on their finish
				case MyApplication.COMPLETED: {
					// Every measure thread sends one finish message, and only the last one carries
					// on. measurePing also sends COMPLETED while the count is already 0. The count
					// then drops to -1, which still passes the check below.
					runningThreads--;

					if (runningThreads > 0) break;

					// The last thread of the stage has finished. The dial is redrawn with full
					// progress and the final number is shown and tracked.
					if (MyApplication.currentMetric == MyApplication.SpeedMetric.DOWNLOAD) {
						// Update values for meter and numbers
						double mbps = application.getGatheredData().getMbps();
						final float angle = calcAngle(mbps);
						dynamicView.refresh(angle, 1f);

						showDownResult();

						// The kbps figure is rounded to an int for the tracking call.
						application.trackEvent(activity, "vysledek", "download_kbps",
								(int) Math.round(application.getGatheredData().getKbps()));
					} else if (MyApplication.currentMetric == MyApplication.SpeedMetric.UPLOAD) {
						double mbps = application.getGatheredData().getUploadMbps();
						final float angle = calcAngle(mbps);
						dynamicView.refresh(angle, 1f);

						showUpResult();

						application.trackEvent(activity, "vysledek", "upload_kbps",
								(int) Math.round(application.getGatheredData().getUploadKbps()));
					} else if (MyApplication.currentMetric == MyApplication.SpeedMetric.PING) {
						// Everything is done

						application.trackEvent(activity, "vysledek", "ping_ms", 
								Math.round(application.getGatheredData().ping));

						// During PING the results screen opens here, before the results request
						// goes out in the else branch further down.
						activity.switchToFragment(new ResultsFragment());
					}

					// This second chain moves the test to its next stage: download to upload,
					// upload to ping, and ping to sending results.
					if (MyApplication.currentMetric == MyApplication.SpeedMetric.DOWNLOAD) {
						downloadFinished = true;
						showDownResult();

						// Zeroing upload keeps showUpResult from writing a stale value, because it
						// skips values of 0 or less.
						application.getGatheredData().upload = 0;
						tvUpload.setText(application.getText(R.string.preparation));

						// Start measuring upload (starts ping afterwards)
						totalBytes = 0;
						MyApplication.currentMetric = MyApplication.SpeedMetric.UPLOAD;
						dynamicView.refresh(MyApplication.MIN_ANGLE, 0f);
						application.showToast(application.getText(R.string.starting_upload), Toast.LENGTH_SHORT);
						// The count is rebuilt from 0 as each upload thread starts, so COMPLETED
						// waits for exactly threadCount upload threads.
						runningThreads = 0;
						// Extreme starting values make the first counted UPDATE set both bounds.
						// Until then scoreValues sees a span that wraps to 1 and returns 0.
						minTick = Long.MAX_VALUE;
						maxTick = Long.MIN_VALUE;
						for (int i = 0; i < threadCount; i++) {
							tUploadMeasures[i] = new Thread(new MeasureUploadRunnable(i));
							tUploadMeasures[i].start();
							runningThreads++;
						}
						// startTick is taken after the threads start. The handler's IGNORE_DELAY
						// window for upload is measured from here.
						startTick = System.currentTimeMillis();
					} else if (MyApplication.currentMetric == MyApplication.SpeedMetric.UPLOAD) {
						uploadFinished = true;
						showUpResult();

						MyApplication.currentMetric = MyApplication.SpeedMetric.PING;
						// measurePing posts one COMPLETED when it ends, which reaches this handler
						// with currentMetric already PING.
						measurePing();
					} else {
						// Send statistics... unless a connectivity change has dropped the
						// configuration and it could not be loaded again.
						if (application.getConfig() != null) {
							// The results URL is built by the application from the gathered data,
							// and the response is handled in sendResults.
							String url = application.buildResultsUrl();
							sendResults(url);
						}

						activity.showInterstitial();
						// Tabs were disabled at start and are enabled again only here or after
						// NOT_COMPLETED.
						activity.enableTabs();
					}
				}

				break;

				case MyApplication.SHOW_TOAST: {
					// Only arg1 is read, so every toast posted through this case shows with
					// Toast.LENGTH_SHORT whatever arg2 holds.
					application.showToast(application.getText(msg.arg1), Toast.LENGTH_SHORT);
				}

				break;

				case MyApplication.NOT_COMPLETED: {
					//Exception from the threads
					int i;
					// Only the download threads in tMeasures are checked here.
					for (i=0; i<threadCount; i++) {
						if (tMeasures[i].isAlive()) {
							try {
								tMeasures[i].stop();
							} catch (Exception e) {
								MyApplication.logError(e);
							}
						}
					}

					// Whatever has been measured so far is shown. Each show method skips a value
					// of 0 or less.
					showDownResult();
					showUpResult();
					plotTimer.cancel();

					// With the count at 0, onStop no longer treats the test as running.
					runningThreads = 0;

					// Show the maximum value
					dynamicView.refresh(calcAngle(application.getGatheredData().getMbps()),
							1f);

					// The toast is posted rather than shown directly, so it is handled after this
					// message.
					Message msg1 = Message.obtain(messageHandler, MyApplication.SHOW_TOAST);
					msg1.arg1 = R.string.guess_toast;
					msg1.arg2 = Toast.LENGTH_LONG;
					messageHandler.sendMessage(msg1);

					// Tabs are enabled again so the user can leave the failed measurement.
					activity.enableTabs();
				}

				break;

				case MyApplication.SHOW_DOWNLOAD_RESULT: {
					showDownResult();
				}

				break;

				case MyApplication.SHOW_UPLOAD_RESULT: {
					showUpResult();
				}

				break;

				case MyApplication.PLOT_GRAPH: {
					// Set some value
					if (downloadPlotCount < MyApplication.CHART_SIZE) {
						plotDownload();

					} else if (uploadPlotCount < MyApplication.CHART_SIZE) {
						// Display upload some time after download
						plotUpload();
					}
				}

				break;

				default:
					// Let a parent handle a message
					super.handleMessage(msg);
					break;
			}
		}
	};

	/** Plots chart graphs. */
	private Timer plotTimer;
	/**
	 * Runs on the Timer's own thread, so it only posts PLOT_GRAPH and leaves all chart work to the
	 * handler.
	 */
	private final TimerTask plotChartGraph = new TimerTask() {
		@Override
		public void run() {
			// Cancelling stops later runs, but this run still posts one more PLOT_GRAPH.
			if ((downloadFinished) && (uploadFinished)) {
				// cancel itself
				plotTimer.cancel();
			}

			Message msg = Message.obtain(messageHandler, MyApplication.PLOT_GRAPH);
			messageHandler.sendMessage(msg);
		}
	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Main view
		fragmentView = inflater.inflate(R.layout.meter, null);
		// inflate gets a null parent here, so the layout's root parameters are not resolved
		// against a container.
		application.initPrefs();

		// tMeasures and tUploadMeasures are sized from threadCount just below, so the count must
		// be set before the arrays are made.
		threadCount = 1;

		// Other common stuff
		tMeasures = new Thread[threadCount];
		tUploadMeasures = new Thread[threadCount];

		activity.actionBar.setSubtitle(R.string.meter);

		// NaJdeme vsechny komponenty teto obrazovky.
		initViews();

		application.trackPage(application, "/MereniRychlosti");

		return fragmentView;
	}

	@Override
	public void onStop() {
		// Read before super.onStop so the check reflects the state when the screen stopped.
		final boolean measuring = runningThreads > 0;

		super.onStop();

		// Leaving the screen while measure threads run ends the whole process, and those threads
		// with it.
		if (measuring) {
			// Halt the app
			System.exit(0);
		}
	}

	/** Gather as much data from the phone as possible. */
	private void getNetworkInfo() {
		try {
			// The active network is stored on the application, where startMeasuring and the
			// enabling check at the end also read it.
			application.networkInfo = application.connectivityManager.getActiveNetworkInfo();
			application.getGatheredData().setOperator(application.telephonyManager.getNetworkOperator(),
					application.telephonyManager.getNetworkOperatorName());
			// An empty operator name is shown and sent as the localized "unknown".
			if (application.getGatheredData().provider.length() <= 0) {
				application.getGatheredData().provider = (String) application.getText(R.string.unknown);
			}

			application.getGatheredData().connectionType = getNetworkType();
			final String verbose = application.getTextNetworkType(application.getGatheredData().connectionType);
			application.getGatheredData().connectionTypeVerbose = verbose;

			tvInfoLeft.setText(verbose);
			application.trackEvent(activity, "pripojeni", verbose, 0);

			// On WiFi the right info field shows realProvider. Otherwise it shows the operator
			// name, and both paths track realProvider.
			if (application.getGatheredData().connectionType == MyApplication.WIFI) {
				tvInfoRight.setText(application.getGatheredData().realProvider);
				application
						.trackEvent(activity, "operator", application.getGatheredData().realProvider,
								0);
			} else {
				tvInfoRight.setText(application.getGatheredData().provider);
				application.trackEvent(activity, "operator", application.getGatheredData().realProvider, 0);
			}
		} catch (Exception e) {
			// Any failure while reading telephony or connectivity leaves operator "-1" and
			// connection type UNKNOWN.
			application.getGatheredData().setOperator("-1", application.getString(R.string.unknown));
			tvInfoRight.setText(application.getGatheredData().provider);
			application.getGatheredData().connectionType = MyApplication.UNKNOWN;
		}

		// The start button is enabled only when a network is connected and a configuration is
		// loaded. This runs after every load attempt, so the button follows both conditions.
		final boolean enabled = application.networkInfo != null && application.networkInfo.isConnected();
		btnStart.setEnabled(enabled && application.getConfig() != null);
	}

	/** Initializes the views for this fragment. */
	private void initViews() {
		try {
			// Main layout
			vMainLayout = fragmentView.findViewById(R.id.main_layout);
			ivLogo = (ImageView) fragmentView.findViewById(R.id.big_logo);

			vInfoContainer = fragmentView.findViewById(R.id.info_container);
			vResultsContainer = fragmentView.findViewById(R.id.results_container);
			ivChartBackground = (ImageView) fragmentView.findViewById(R.id.chart_background);

			// The big logo appears only when the action bar is hidden.
			ivLogo.setVisibility(activity.actionBar.isShowing() ? View.GONE : View.VISIBLE);
			
			ivMeter = (ImageView) fragmentView.findViewById(R.id.speed_meter);

			tvUndertitle = (TextView) fragmentView.findViewById(R.id.undertitle);
			tvInfoLeft = (TextView) fragmentView.findViewById(R.id.info_left);
			tvInfoRight = (TextView) fragmentView.findViewById(R.id.info_right);

			tvDownload = (TextView) fragmentView.findViewById(R.id.download);
			tvUpload = (TextView) fragmentView.findViewById(R.id.upload);
			tvPing = (TextView) fragmentView.findViewById(R.id.ping);

			tvMinDownload = (TextView) fragmentView.findViewById(R.id.min_download);
			tvMaxDownload = (TextView) fragmentView.findViewById(R.id.max_download);
			tvMinUpload = (TextView) fragmentView.findViewById(R.id.min_upload);
			tvMaxUpload = (TextView) fragmentView.findViewById(R.id.max_upload);

			btnStart = (ImageButton) fragmentView.findViewById(R.id.start_button);
			tvDebug = (TextView) fragmentView.findViewById(R.id.debug);
			tvDebug.setVisibility(View.GONE);

			dynamicView = (DynamicView) fragmentView.findViewById(R.id.dynamic_view);
			dynamicView.updateReference(ivMeter);
			dynamicView.setVisibility(View.GONE);

			chart = (LineChartView) fragmentView.findViewById(R.id.chart);
			initChart();

			// The managers must be stored before getNetworkInfo below, which reads both through
			// the application.
			application.telephonyManager = (TelephonyManager) activity
					.getSystemService(Context.TELEPHONY_SERVICE);
			application.connectivityManager = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// A new GatheredData is created each time the view is built, so values from an earlier
			// test are dropped.
			application.setGatheredData(new GatheredData(activity));
			// Device name
			application.getGatheredData().deviceName = Build.MODEL;

			// Coordinates are filled only when a last location is known. Otherwise lat and lon
			// keep GatheredData's defaults.
			if (activity.application.lastLocation != null) {
				application.getGatheredData().lat = activity.application.lastLocation.getLatitude();
				application.getGatheredData().lon = activity.application.lastLocation.getLongitude();
			}

			application.getUserIdentifier();
			getNetworkInfo();

			adView = (AdView) fragmentView.findViewById(R.id.ad_view);
			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice("YOUR_TEST_DEVICE_ID_1")
			.addTestDevice("YOUR_TEST_DEVICE_ID_2")
			.build();

			adView.loadAd(adRequest);
			
			// Reload configuration whenever connectivity changes.
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

		    // The receiver is kept on the activity, which holds the reference for later
		    // unregistering.
		    activity.br = new BroadcastReceiver() {

		      @Override
		      public void onReceive(Context context, Intent intent) {
        		// Force parse configuration
        		application.setConfig(null);

        		// With the configuration cleared, this starts a new fetch. If a fetch is already
        		// in flight, it only refreshes the network info.
        		loadConfigIfNeeded();
		      }
		    };

		    try {
		    	activity.registerReceiver(activity.br, filter);
		    } catch (Exception e) {
		    	MyApplication.logError(e);
		    }

			// Kicks off the first configuration fetch. Until it succeeds the start button stays
			// disabled.
			loadConfigIfNeeded();
			
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Zacatek mereni!
					startMeasuring();
				}
			};
			// Priradime posluchaci na tlacitko Start.
			btnStart.setOnClickListener(clickListener);
		} catch (Exception e) {
			// Maybe some internal error - let's die quietly
			System.exit(0);
		}
	}
	
	/**
	 * Returns true while the configuration is missing, whether a fetch was just started or is
	 * still running, and false once it is present. startMeasuring only goes on when it gets false,
	 * so a tap without a configuration just starts the fetch.
	 */
	private boolean loadConfigIfNeeded() {
		if (application.getConfig() == null) {
			// A second call during a fetch only refreshes network info and does not queue another
			// request.
			if (loadingConfig) {
				getNetworkInfo();
				return true;
			}
			loadingConfig = true;

			// Staham z internetu pres Ion
			final Future<Response<String>> future = Ion.with(application)
					.load(application.buildConfigUrl())
					.asString()
					.withResponse();

			// Runs when the request finishes. A network error or a Gson failure both leave the
			// configuration null and end in the parse_error toast.
			FutureCallback<Response<String>> callback = new FutureCallback<Response<String>>() {
				@Override
				public void onCompleted(Exception e, Response<String> result) {
					if (e == null) {
						try {
							final String json = result.getResult();

							MyApplication.logDebug("Got json: " + json);
							application.setConfig(application.getGson().fromJson(json,
									ConfigResponse.class));
						} catch (Exception e1) {
							// Error

						}
					}

					// The configuration is still missing. The toast is posted through the handler
					// instead of being shown here.
					if (application.getConfig() == null) {
						// Nemuzem se bavit
						// Toast!
						Message msg1 = Message.obtain(messageHandler, MyApplication.SHOW_TOAST);
						msg1.arg1 = R.string.parse_error;
						msg1.arg2 = Toast.LENGTH_SHORT;
						messageHandler.sendMessage(msg1);
					}

					// Refreshing network info here re-evaluates the start button now that the
					// fetch is over.
					getNetworkInfo();
					// Auto start runs after the fetch whether or not it worked. Without a
					// configuration, startMeasuring stops at loadConfigIfNeeded.
					handleAutoStart();
					// Cleared last, so an auto start triggered just above still sees a fetch as
					// running if the configuration is null.
					loadingConfig = false;
				}
			};

			future.setCallback(callback);

			// Network info is refreshed at once, so the button stays disabled while the
			// configuration is missing.
			getNetworkInfo();
			return true;
		} else {
			// Nothing to do here
			getNetworkInfo();
			// With a configuration already loaded, a pending restart request starts measuring
			// straight away.
			handleAutoStart();
			return false;
		}
	}

	/**
	 * Starts a measurement once when the fragment arguments carry restart = true.
	 */
	private void handleAutoStart() {
		// Handle the "restart" parameter
		final Bundle b = getArguments();
		if (b != null) {
			boolean restart = b.getBoolean("restart", false);
			if (restart) {
				MyApplication.logDebug("Auto start!");
				// The flag is cleared in the arguments before startMeasuring. startMeasuring calls
				// loadConfigIfNeeded, which calls this method again, and must find no restart
				// request then.
				b.putBoolean("restart", false);
				startMeasuring();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		adView.resume();

		// Each resume also reloads the configuration if it was cleared, for example by a
		// connectivity change.
		loadConfigIfNeeded();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		adView.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		adView.destroy();
	}
	
	/**
	 * Sets up the screen and starts the download stage. Later stages are started from the
	 * handler's COMPLETED case.
	 */
	private void startMeasuring() {
		try {
			vMainLayout.setBackgroundResource(R.drawable.split_background_dark);
			application.setRecommendedProducts(null);
			
			// The button stays disabled for the rest of this screen's test, and is then hidden
			// below.
			btnStart.setEnabled(false);

			// A false result means the configuration is present. If it is missing, this tap only
			// triggered the fetch.
			if (!loadConfigIfNeeded()) {
				application.networkInfo = application.connectivityManager
						.getActiveNetworkInfo();

				application.trackEvent(activity, "start", "start", 1);

				// Vse v poradku? Muzem ridit?
				getNetworkInfo();

				// Without a connected network, nothing starts and a connection_error toast is
				// posted.
				if (application.networkInfo != null && application.networkInfo.isConnected()) {
					// A zero rate keeps showDownResult silent until the first real reading.
					application.getGatheredData().bps = 0L;
					tvDownload.setText(application.getText(R.string.preparation));
					totalBytes = 0;

					// Initialize main view
					activity.actionBar.show();
					ivLogo.setVisibility(View.GONE);
					btnStart.setVisibility(View.GONE);
					tvUndertitle.setVisibility(View.GONE);
					vInfoContainer.setVisibility(View.VISIBLE);
					vResultsContainer.setVisibility(View.VISIBLE);
					ivMeter.setVisibility(View.VISIBLE);

					dynamicView.setVisibility(View.VISIBLE);
					
					chart.setVisibility(View.VISIBLE);
					ivChartBackground.setVisibility(View.VISIBLE);
					tvMinDownload.setVisibility(View.VISIBLE);
					tvMaxDownload.setVisibility(View.VISIBLE);
					tvMinUpload.setVisibility(View.VISIBLE);
					tvMaxUpload.setVisibility(View.VISIBLE);

					try {
						// Plot chart graphs. Note that data may not be ready now - plots
						// lower values in such case.
						plotTimer = new Timer();
						// The first plot fires after IGNORE_DELAY and then every PLOT_INTERVAL.
						// The timer's task posts PLOT_GRAPH to the handler.
						plotTimer.scheduleAtFixedRate(plotChartGraph, MyApplication.IGNORE_DELAY, MyApplication.PLOT_INTERVAL);
					} catch (Exception e) {

					}

					// The handler's UPDATE and COMPLETED cases branch on this stage value, so it
					// must be set before any thread reports.
					MyApplication.currentMetric = MyApplication.SpeedMetric.DOWNLOAD;
					Message msg1 = Message.obtain(messageHandler, MyApplication.SHOW_TOAST);
					msg1.arg1 = R.string.starting_download;
					msg1.arg2 = 0;
					messageHandler.sendMessage(msg1);

					dynamicView.reset();

					// runningThreads must end up equal to the number of threads started, because
					// the handler counts COMPLETED messages down from it.
					runningThreads = 0;
					minTick = Long.MAX_VALUE;
					maxTick = Long.MIN_VALUE;
					for (int i = 0; i < threadCount; i++) {
						tMeasures[i] = new Thread(new MeasureRunnable(i));
						tMeasures[i].start();
						runningThreads++;
					}

					activity.disableTabs();
					// Start ticking...
					startTick = System.currentTimeMillis();
					downloadFinished = false;
					uploadFinished = false;

					// Restarts the download chart at slot 0.
					downloadPlotCount = 0;

					// New arrays clear the previous test's points. The LineSets still hold the old
					// arrays, so updateValues below hands them the new ones.
					realDownloadChartValues = new float[MyApplication.CHART_SIZE];
					displayDownloadChartValues = new float[MyApplication.CHART_SIZE];
					realUploadChartValues = new float[MyApplication.CHART_SIZE];
					displayUploadChartValues = new float[MyApplication.CHART_SIZE];

					downloadDataSet.updateValues(displayDownloadChartValues);
					uploadDataSet.updateValues(displayUploadChartValues);

					tvDownload.setText(activity.getString(R.string.unknown));
					tvUpload.setText(activity.getString(R.string.unknown));
					tvPing.setText(activity.getString(R.string.unknown));

					// Placeholder axis labels. plotChart replaces them with the real padded
					// minimum and maximum.
					tvMinDownload.setText("10");
					tvMinUpload.setText("10");
					tvMaxDownload.setText("50");
					tvMaxUpload.setText("50");

					// Redraws the chart with the emptied data sets.
					chart.notifyDataUpdate();
				} else {
					// Ooops - connection failed
					Message msg1 = Message.obtain(messageHandler, MyApplication.SHOW_TOAST);
					msg1.arg1 = R.string.connection_error;
					msg1.arg2 = Toast.LENGTH_LONG;
					messageHandler.sendMessage(msg1);
				}
			}
		} catch (Exception e) {
			// Any failure while starting ends in a connection_error toast.
			Message msg1 = Message.obtain(messageHandler, MyApplication.SHOW_TOAST);
			msg1.arg1 = R.string.connection_error;
			msg1.arg2 = Toast.LENGTH_LONG;
			messageHandler.sendMessage(msg1);
		}
	}

	/**
	 * Sends the finished results by requesting the given URL, and stores any recommended products
	 * from the JSON reply.
	 */
	private void sendResults(final String url) {
		// Staham z internetu pres Ion
		final Future<Response<String>> future = Ion.with(application)
				.load(url)
				.asString()
				.withResponse();

		FutureCallback<Response<String>> callback = new FutureCallback<Response<String>>() {
			@Override
			public void onCompleted(Exception e, Response<String> result) {
				if (e == null) {
					try {
						final String json = result.getResult();
						MyApplication.logDebug("Got json: " + json);

						ResultResponse resultResponse = application.getGson().fromJson(json,
								ResultResponse.class);
				 		// A reply that cannot be parsed is only logged, and recommended products
				 		// stay as they were.
				 		application.setRecommendedProducts(resultResponse.getData().getRecommendedProducts());
					} catch (Exception e1) {
						MyApplication.logError(e1);

					}

					// The result_sent toast appears whenever the request itself succeeded, even if
					// parsing the reply failed.
					Message msg1 = Message.obtain(messageHandler, MyApplication.SHOW_TOAST);
					msg1.arg1 = R.string.result_sent;
					msg1.arg2 = Toast.LENGTH_SHORT;
					messageHandler.sendMessage(msg1);
				} else {
					MyApplication.logError(e);
				}
			}
		};

		future.setCallback(callback);
	}


	/**
	 * Determine the result of the measurement.
	 *
	 * @return Bits per second over the measured interval, 0 if the interval is too short.
	 */
	private long scoreValues() {
		// minTick and maxTick are the earliest and latest reported timestamps in milliseconds, so
		// span is the counted time window.
		long span = maxTick - minTick;
		// Spans up to one second give 0, which the show methods treat as "no result yet".
		if (span <= 1000) return 0;

		// Bytes per second times 8 gives bits per second. For example, 2,000,000 bytes over a 2000
		// ms span gives 2,000,000 / 2 × 8 = 8,000,000 bps.
		return Math.round(totalBytes / (span / 1000F) * 8);
	}

	/**
	 * Maps a Mbps value to a pointer angle. Each band between adjacent METER_THRESHOLDS gets an
	 * equal share of the arc, and the value is placed linearly inside its band.
	 */
	private float calcAngle(double mbps) {
		float angle;
		// Start from the bottom, ascending
		final int thresholdCount = MyApplication.METER_THRESHOLDS.length;
		// Every band between two neighbouring thresholds gets the same angular step, however wide
		// the band is in Mbps.
		final float step = (MyApplication.MAX_ANGLE - MyApplication.MIN_ANGLE) / (thresholdCount - 1);

		// Values at or beyond either end threshold are pinned to MIN_ANGLE or MAX_ANGLE.
		if (mbps <= MyApplication.METER_THRESHOLDS[0]) {
			angle = MyApplication.MIN_ANGLE;
		} else if (mbps >= MyApplication.METER_THRESHOLDS[thresholdCount - 1]) {
			angle = MyApplication.MAX_ANGLE;
		} else {
			angle = MyApplication.MIN_ANGLE;
			// We have to find where are we sandwiched
			for (int i = 0; i < thresholdCount - 1; i++) {
				// Finds the first band that contains the value. A value exactly on a threshold
				// matches the lower band, at that band's upper edge.
				if (mbps >= MyApplication.METER_THRESHOLDS[i]
						&& mbps <= MyApplication.METER_THRESHOLDS[i + 1]) {
					// Difference from the lower threshold
					double mbpsRange = MyApplication.METER_THRESHOLDS[i + 1]
							- MyApplication.METER_THRESHOLDS[i];
					double difference = mbps - MyApplication.METER_THRESHOLDS[i];
					// The angle is the band's start plus the fraction of the band covered. With
					// four thresholds there are three steps, and a value halfway through the
					// second band lands at MIN_ANGLE + 1.5 steps.
					angle = (float) (MyApplication.MIN_ANGLE + i * step + (difference
							/ mbpsRange) * step);
					break;
				}
			}
		}

		return angle;
	}

	/**
	 * A rate of 0 or less means no result yet, and the previous text stays.
	 */
	private void showDownResult() {
		if (application.getGatheredData().bps <= 0) return;

		tvDownload.setText(application.getGatheredData().getDownloadForDisplay());
	}

	private void showUpResult() {
		if (application.getGatheredData().upload <= 0) return;

		tvUpload.setText(application.getGatheredData().getUploadForDisplay());
	}

	/** Plot values in graph DOWNLOAD. */
	private void plotDownload() {
		// The returned count is stored back, because plotChart leaves it unchanged when there is
		// nothing to plot.
		downloadPlotCount = plotChart(
				downloadPlotCount,
				downloadFinished,
				realDownloadChartValues,
				displayDownloadChartValues,
				tvMinDownload,
				tvMaxDownload,
				downloadDataSet,
				(float) application.getGatheredData().getMbps());
	}

	/** Plot values in graph UPLOAD. */
	private void plotUpload() {
		uploadPlotCount = plotChart(
				uploadPlotCount,
				uploadFinished,
				realUploadChartValues,
				displayUploadChartValues,
				tvMinUpload,
				tvMaxUpload,
				uploadDataSet,
				(float) application.getGatheredData().getUploadMbps());
	}

	/**
	 * Appends displayableValue as the next chart point, rescales every point to 0..100 between a
	 * padded minimum and maximum, and returns the new count. It returns the count unchanged for
	 * non-positive values or a full chart.
	 */
	private int plotChart(
			int plotCount,
			boolean finished,
			float[] realValues,
			float[] visibleValues,
			TextView textviewMin,
			TextView textviewMax,
			LineSet data,
			float displayableValue) {
		// Non-positive values are skipped without using a slot, so a chart only holds real
		// readings.
		if (displayableValue <= 0) return plotCount;
		if (plotCount >= MyApplication.CHART_SIZE) return plotCount;

		// Set next value
		realValues[plotCount] = displayableValue;
		plotCount++;

		// Calculate minimum and maximum
		float minimum = Float.MAX_VALUE;
		// Float.MIN_VALUE is the smallest positive float. Only positive values are scanned, so any
		// real reading replaces it.
		float maximum = Float.MIN_VALUE;

		for (float value : realValues) {
			if (value <= 0) {
				continue;
			}

			if (value < minimum) {
				minimum = value;
			}

			if (value > maximum) {
				maximum = value;
			}
		}

		// No values? No maximum?
		if (minimum == Float.MAX_VALUE) {
			minimum = 0;
		} else {
			// The minimum is padded by 10% and the maximum by 10%, so the extreme points do not
			// sit on the chart's edges.
			minimum *= 0.9F;
		}

		if (maximum == Float.MIN_VALUE) {
			maximum = 100;
		} else {
			maximum *= 1.1F;
		}

		// Example: readings 10 and 20 give a minimum of 9, a maximum of 22 and a range of 13. The
		// point 10 plots at (1/13)×100 ≈ 7.7 and 20 at (11/13)×100 ≈ 84.6, and the labels read "9"
		// and "22".
		final float maxMinusMin = maximum - minimum;

		textviewMin.setText(String.valueOf(Math.round(minimum)));
		textviewMax.setText(String.valueOf(Math.round(maximum)));

		// Percentage conversion
		for (int i = 0; i < realValues.length; i++) {
			final float value = realValues[i];

			// Unfilled slots hold 0, which is below the padded minimum, so they plot at 0.
			if (value < minimum) {
				visibleValues[i] = 0;
			} else {
				if (maxMinusMin == 0) {
					// Set half
					visibleValues[i] = 50;
				} else {
					visibleValues[i] = (((value - minimum) / maxMinusMin) * 100);
				}
			}
		}

		// The set gets the percentages, which match the fixed 0..100 y axis set in initChart.
		data.updateValues(visibleValues);

		chart.notifyDataUpdate();

		return plotCount;
	}

	/**
	 * Builds both line sets over the shared labels, orange for download and blue for upload, and
	 * fixes the y axis to 0..100 to match the percentages plotChart produces.
	 */
	private void initChart() {
		for (int i = 0; i < chartLabels.length; i++) {
			chartLabels[i] = String.valueOf(i);
		}

		// The sets start bound to the display arrays. startMeasuring later swaps in new arrays
		// with updateValues.
		downloadDataSet = new LineSet(chartLabels, displayDownloadChartValues);
		downloadDataSet.setColor(getResources().getColor(R.color.orange))
				.setDotsColor(getResources().getColor(R.color.orange))
				.setDotsRadius(Tools.fromDpToPx(3f))
		        .setThickness(Tools.fromDpToPx(1f));
		chart.addData(downloadDataSet);

		uploadDataSet = new LineSet(chartLabels, displayUploadChartValues);
		uploadDataSet.setColor(getResources().getColor(R.color.blue))
				.setDotsColor(getResources().getColor(R.color.blue))
				.setDotsRadius(Tools.fromDpToPx(3f))
		        .setThickness(Tools.fromDpToPx(1f));
		chart.addData(uploadDataSet);

		// The y range is fixed, because plotChart already scales every value into 0..100.
		final float yMin = 0;
		final float yMax = 100;
		
		chart.setXLabels(AxisRenderer.LabelPosition.NONE)
			.setYLabels(AxisRenderer.LabelPosition.NONE)
			.setBorderSpacing((int) Tools.fromDpToPx(8))
			.setAxisBorderValues(yMin, yMax)
			.setXAxis(false)
			.setYAxis(false);

		final Animation animation = new Animation(200);
		animation.setInterpolator(new DecelerateInterpolator());

		chart.show(animation);
	}

	/** Gets current network type (mobile/WiFi). */
	private int getNetworkType() {
		// Uses its own ConnectivityManager lookup rather than the one stored on the application.
		final ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		final NetworkInfo info = cm.getActiveNetworkInfo();
		// WiFi is checked first, so the mobile network type is ignored while on WiFi. G3 covers
		// UMTS and the HSPA family.
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
			return MyApplication.WIFI;
		} else {
			// The telephony network type is mapped to MyApplication's connection codes. Any type
			// not listed gives UNKNOWN.
			int type = application.telephonyManager.getNetworkType();
			switch (type) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
					return MyApplication.GPRS;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					return MyApplication.EDGE;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					return MyApplication.CDMA;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					return MyApplication.G3;
				case TelephonyManager.NETWORK_TYPE_LTE:
					return MyApplication.LTE;
				default:
					return MyApplication.UNKNOWN;
			}
		}
	}

	/**
	 * Counts CPU entries under /sys/devices/system/cpu whose names are "cpu" followed by digits.
	 */
	private int getNumCores() {
		class CpuFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				//Check if filename is "cpu", followed by a number
				if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
					return true;
				}
				return false;
			}      
		}

		// If the directory cannot be listed, listFiles returns null and files.length throws, so
		// the catch returns 1.
		try {
			//Get directory containing CPU info
			File dir = new File("/sys/devices/system/cpu/");
			//Filter to only list the devices we care about
			File[] files = dir.listFiles(new CpuFilter());

			//Return the number of cores (virtual CPU devices)
			return files.length;
		} catch(Exception e) {
			// One core, at least
			return 1;
		}
	}

	/**
	 * Pings the ping_target address PING_PACKETS times and stores the rounded average time. Either
	 * way it posts one COMPLETED, which ends the test.
	 */
	private void measurePing() {
		// Start measuring ping
		tvPing.setText(application.getString(R.string.preparation));

		application.showToast(application.getText(R.string.starting_ping), Toast.LENGTH_SHORT);
		MyApplication.logDebug("Starting ping at " + System.currentTimeMillis());
		try {
			// Relaxes StrictMode for the calling thread, so the calls below raise no policy
			// violation.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			// Each ping waits up to 2500 ms, with 250 ms between pings.
			Ping.onAddress(application.getString(R.string.ping_target))
					.setTimeOutMillis(2500)
					.setDelayMillis(250)
					.setTimes(MyApplication.PING_PACKETS)
					.doPing(new Ping.PingListener() {
						@Override
						public void onResult(PingResult pingResult) {
							MyApplication.logDebug("Ping result in: " + pingResult);
						}

						@Override
						public void onFinished(final PingStats pingStats) {
							// onFinished runs on the ping library's thread, so the text update and
							// message posting are moved to the UI thread.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MyApplication.logDebug("Finished ping at " + System.currentTimeMillis()
											+ " (" + pingStats + ")");
									// The average time taken is rounded to a whole number and
									// stored as the ping result.
									application.getGatheredData().ping = Math
											.round(pingStats.getAverageTimeTaken());
									tvPing.setText(application.getGatheredData().getPingForDisplay());
									// COMPLETED reaches the handler while currentMetric is PING,
									// which opens the results and sends them.
									Message msg1 = Message.obtain(messageHandler, MyApplication.COMPLETED);
									messageHandler.sendMessage(msg1);
								}
							});
						}
					});
		} catch (Exception e1) {
			MyApplication.logError(e1);

			// Couldn't measure ping
			application.getGatheredData().ping = 0;
			// A failed ping is stored as 0 and still posts COMPLETED, so the results step runs
			// anyway.
			tvPing.setText(application.getGatheredData().getPingForDisplay());

			Message msg1 = Message.obtain(messageHandler, MyApplication.COMPLETED);
			messageHandler.sendMessage(msg1);
		}
	}

	/**
	 * Measures the upload speed.
	 */
	private class MeasureUploadRunnable implements Runnable {

		// Tick for progress updates
		long startTick = 0;
		// Thread number
		int threadNumber = 0;

		private MeasureUploadRunnable(int threadNumber) {
			this.threadNumber = threadNumber;
		}

		/**
		 * Repeatedly POSTs one generated payload until DURATION has passed since this thread
		 * started. It counts the bytes of each request that began after IGNORE_DELAY and reports
		 * them to the handler.
		 */
		@Override
		public void run() {
			// Create some "random" data for upload
			// Not entirely random but faster than a full random...
			Random r = new Random();
			StringBuilder uploadData = new StringBuilder();
			// Payload size follows the download result: with a download of 2.5 Mbps the loop
			// appends BUFFER_SIZE × 2.5 digits, rounded up. Each digit is one byte, so
			// bytesPerTurn below equals the character count.
			for (int i = 0; i < MyApplication.BUFFER_SIZE * application.getGatheredData().getMbps(); i++) {
				uploadData.append(r.nextInt(10));
			}
			String uploadDataString = uploadData.toString();

			// Upload data
			HttpClient httpClient = new DefaultHttpClient();
			// The client is set to HTTP/1.1. Its connection manager is shut down on both the
			// normal and the error path.
			httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
					HttpVersion.HTTP_1_1);

			long lastTick;
			startTick = System.currentTimeMillis();
			lastTick = startTick;

			// Any failure here, including a missing configuration, ends in NOT_COMPLETED.
			try {
				// Inside the try: a connectivity change may have dropped the configuration.
				HttpPost post = new HttpPost(application.getConfig().getUploadUrl());
				StringEntity entity = new StringEntity(uploadDataString);
				post.setEntity(entity);
				entity.setContentType("binary/octet-stream");

				// Each completed request is credited with the full payload length, whatever the
				// server replies.
				int bytesPerTurn = uploadDataString.length();

				long tick, tickBytesSent;
				long lastTickBytesSent = 0;
				long totalBytesSent = 0;

				// The loop condition is checked after each request, so the last request may run
				// past DURATION.
				do {
					tick = System.currentTimeMillis();
					// Timeout (for speed)
					long intervalTick = System.currentTimeMillis();
					// Blocks until the server answers, so each pass covers one full upload of the
					// payload.
					httpClient.execute(post);
					// The window is judged by when the request started. A request that started
					// inside the ignore delay is not counted, even if it finished after it.
					boolean timeOk = intervalTick - startTick > MyApplication.IGNORE_DELAY;
					// Jen kdyz jsme v casovem slotu
					if (timeOk) {
						totalBytesSent += bytesPerTurn;
					}

					tickBytesSent = totalBytesSent;
					// Reports go out at most once per UPDATE_DELAY. arg1 carries the bytes counted
					// since the last report, and arg2 holds only the low 32 bits of the start
					// timestamp.
					if (timeOk && tick - lastTick > MyApplication.UPDATE_DELAY) {
						// K nam se data donesla!
						Message msg = Message.obtain(messageHandler, MyApplication.UPDATE);
						// The delta fits an int as long as one report interval covers less than
						// about 2 GB.
						msg.arg1 = (int) (tickBytesSent - lastTickBytesSent);
						msg.arg2 = (int) intervalTick;
						messageHandler.sendMessage(msg);

						lastTick = tick;
						lastTickBytesSent = tickBytesSent;
					}

					// Do this for 10 seconds
				} while (tick - startTick < MyApplication.DURATION);
				httpClient.getConnectionManager().shutdown();

				// Poslem fakt vsechno
				long intervalTick = System.currentTimeMillis();
				// Each upload thread sends exactly one COMPLETED, which the handler counts down
				// against runningThreads.
				Message msg = Message.obtain(messageHandler, MyApplication.COMPLETED);
				msg.arg1 = (int) (tickBytesSent - lastTickBytesSent);
				msg.arg2 = (int) intervalTick;
				messageHandler.sendMessage(msg);
			} catch (Exception e) {
				// Any failure, including one inside the loop, leads to NOT_COMPLETED instead of
				// COMPLETED.
				httpClient.getConnectionManager().shutdown();
				Message msg = Message.obtain(messageHandler, MyApplication.NOT_COMPLETED);
				messageHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Measures the download speed.
	 */
	private class MeasureRunnable implements Runnable {

		// Tick for progress updates
		long startTick = 0;
		// Thread number
		int threadNumber = 0;

		/**
		 * Creates a new Measure Runnable.
		 *
		 * @param threadNumber number of this measuring thread
		 */
		private MeasureRunnable(int threadNumber) {
			this.threadNumber = threadNumber;
		}

		@Override
		public void run() {
			// Reads the configured download URL in BUFFER_SIZE chunks until DURATION passes or the
			// stream ends. It counts bytes after IGNORE_DELAY, reports them every UPDATE_DELAY,
			// and ends with one COMPLETED or, on failure, NOT_COMPLETED.
			try {
				// Each read fills at most BUFFER_SIZE bytes.
				byte[] buffer = new byte[MyApplication.BUFFER_SIZE];
				InputStream is = null;

				// A missing configuration throws here, which the outer catch turns into
				// NOT_COMPLETED.
				URLConnection urlc = new URL(application.getConfig().getDownloadUrl())
						.openConnection();
				// Only http and https URLs yield an HttpURLConnection. Anything else ends in
				// NOT_COMPLETED.
				if (!(urlc instanceof HttpURLConnection)) {
					throw new Exception("Neplatné připojení HTTP");
				}

				try {
					HttpURLConnection httpurlc = (HttpURLConnection) urlc;
					httpurlc.setAllowUserInteraction(false);
					// Redirects are followed within the same connection, so the final target's
					// body is what gets measured.
					httpurlc.setInstanceFollowRedirects(true);
					httpurlc.setRequestProperty("Accept-Charset", "utf-8");
					httpurlc.setRequestProperty("Content-Type", "text/html; charset=utf-8");
					httpurlc.setRequestMethod("GET");
					httpurlc.connect();

					// On any other status, or if connecting throws, is stays null. The first read
					// on the BufferedInputStream then throws IOException, and the outer catch
					// posts NOT_COMPLETED.
					if (httpurlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
						is = httpurlc.getInputStream();
					}
				} catch (Exception e) {
					// Error message
					Message msg1 = Message.obtain(messageHandler, MyApplication.SHOW_TOAST);
					msg1.arg1 = R.string.connection_error;
					msg1.arg2 = Toast.LENGTH_LONG;
					messageHandler.sendMessage(msg1);
				}

				long bytesReceived, lastTickBytesReceived;
				// This runnable's startTick shadows the fragment field and marks when this thread
				// began, not when the fragment's stage began.
				startTick = System.currentTimeMillis();
				long lastTick = startTick;

				int readBytes = 0;
				// obtains buffered input stream
				BufferedInputStream bis = new BufferedInputStream(is);

				bytesReceived = 0;
				lastTickBytesReceived = 0;

				long tick;
				long intervalTick;
				do {
					//read from socket into buffer
					tick = System.currentTimeMillis();
					// Timeout (for speed)
					intervalTick = System.currentTimeMillis();
					// The window is checked before the read, so a read that blocks across the
					// boundary is not counted.
					boolean timeOk = intervalTick - startTick > MyApplication.IGNORE_DELAY;
					// read returns -1 at the end of the stream, and the break then ends the
					// measurement before DURATION.
					readBytes = bis.read(buffer);

					// End of download?
					if (readBytes <= 0) break;

					// Jen kdyz jsme v casovem slotu
					if (timeOk) {
						bytesReceived += readBytes;
					}

					// Every update interval - send to message handler
					if (timeOk && tick - lastTick > MyApplication.UPDATE_DELAY) {
						// K nam se data donesla!
						Message msg = Message.obtain(messageHandler, MyApplication.UPDATE);
						// arg1 carries the bytes since the last report. arg2 holds the low 32 bits
						// of the timestamp, and the handler only compares and subtracts such
						// values.
						msg.arg1 = (int) (bytesReceived - lastTickBytesReceived);
						msg.arg2 = (int) intervalTick;
						messageHandler.sendMessage(msg);

						lastTick = tick;
						lastTickBytesReceived = bytesReceived;
					}

					// Do this for 10 seconds
				} while (tick - startTick < MyApplication.DURATION);

				// The stream is closed and the connection disconnected before COMPLETED is posted.
				bis.close();

				((HttpURLConnection) urlc).disconnect();

				// Send the rest and signal the finish
				long finishTick = System.currentTimeMillis();
				// The final message carries bytes read since the last report, with the finish time
				// as arg2.
				Message msg = Message.obtain(messageHandler, MyApplication.COMPLETED);
				msg.arg1 = (int) (bytesReceived - lastTickBytesReceived);
				msg.arg2 = (int) finishTick;
				messageHandler.sendMessage(msg);
			} catch (Exception e) {
				// Any failure from connecting, reading or a null stream sends NOT_COMPLETED.
				Message msg = Message.obtain(messageHandler, MyApplication.NOT_COMPLETED);
				messageHandler.sendMessage(msg);
			}
		}
	}
}
