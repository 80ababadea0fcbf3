/*
 * Shows the finished measurement, and offers a restart, sharing and a list of recommended
 * products. onCreateView inflates the layout. initViews then fills every field from the shared
 * application object, so the gathered data must already be set before this fragment is shown. Each
 * view creation raises the stored measurement count, and that count drives a repeating rating
 * prompt. Recommended products can arrive later: onResume registers a callback that rebuilds the
 * list, and onPause removes it.
 */
package cz.galveto.dsl.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cz.galveto.dsl.R;
import cz.galveto.dsl.entities.ProductEntry;
import cz.galveto.dsl.tools.MyApplication;
import cz.galveto.dsl.tools.SimpleCallbackListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ResultsFragment extends BaseFragment {

    private TextView tvInfoLeft, tvInfoRight, tvDebug, tvDownload, tvUpload, tvPing, tvProvider, tvNetwork, tvIp;
    private AppCompatButton btnRestart;
    private View recommendedProductsTitle;
    private ViewGroup recommendedProducts;
    private AppCompatImageButton btnShare;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.results, null);
        // Loads the stored count and rated flag only if they are not loaded yet. The counter and
        // rated checks below depend on those values.
        application.initPrefs();
        activity.actionBar.setSubtitle(R.string.results_title);

        initViews();

        // Runs each time the view is created, so recreating this screen also adds one to the
        // count.
        application.setMeasuresCount(application.getMeasuresCount() + 1);

        // rate
        if (!application.isRated() && (application.getMeasuresCount() == 3 || (application.getMeasuresCount() > 3 && ((application.getMeasuresCount() - 3) % 5) == 0))) {
            // Reached only when not yet rated and the count is 3 or 3 plus a multiple of 5. For
            // example, counts 3, 8 and 13 prompt, while 10 gives (10-3)%5=2 and does not.
            activity.showQuestion(application.getString(R.string.want_to_rate), application.getString(R.string.rate_now), new SimpleCallbackListener() {
                public void callback() {
                    // The rated flag is stored before the store is opened, so the prompt does not
                    // come back.
                    application.setRated(true);

                    // try market
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=cz.galveto.dsl"));
                    activity.startActivity(intent);
                }
            }, application.getString(R.string.later), new SimpleCallbackListener() {
                public void callback() {
                    // Storing false lets the prompt appear again at the next qualifying count.
                    application.setRated(false);
                }
            }, false, false);
        }

        application.trackPage(application, "/Vysledek");
        return fragmentView;
    }

    private void initViews(){
        tvInfoLeft = (TextView) fragmentView.findViewById(R.id.info_left);
        tvInfoRight = (TextView) fragmentView.findViewById(R.id.info_right);
        // Left header shows the current date and time as a numeric date with year, formatted for
        // the device locale.
        tvInfoLeft.setText(DateUtils.formatDateTime(activity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE));
        Geocoder geocoder;
        try {
            // Czech place names are preferred. If that construction throws, the default locale is
            // used instead.
            geocoder = new Geocoder(
                    activity, new Locale("cs", "CZ"));
        } catch (Exception e) {
            geocoder = new Geocoder(
                    activity, Locale.getDefault());
        }
        try {
            // Asks for at most one match. Any failure, such as a null lastLocation or an
            // unavailable geocoder, lands in the catch and shows "unknown". An empty list leaves
            // the layout's own text.
            List<Address> addresses = geocoder.getFromLocation(
                    application.lastLocation.getLatitude(), application.lastLocation.getLongitude(), 1);
            if (!addresses.isEmpty()) {
                tvInfoRight.setText(application.getCityFromAddress(addresses.get(0)));
            }
        } catch (Exception e) {
            tvInfoRight.setText(application.getString(R.string.unknown));
        }
        tvDownload = (TextView) fragmentView.findViewById(R.id.download);
        tvUpload = (TextView) fragmentView.findViewById(R.id.upload);
        tvPing = (TextView) fragmentView.findViewById(R.id.ping);
        tvProvider = (TextView) fragmentView.findViewById(R.id.provider);
        tvNetwork = (TextView) fragmentView.findViewById(R.id.network);
        tvIp = (TextView) fragmentView.findViewById(R.id.ip);
        recommendedProductsTitle = fragmentView.findViewById(R.id.recommended_products_title);
        recommendedProducts = (ViewGroup) fragmentView.findViewById(R.id.recommended_products);


        // Every value here is read from gatheredData, which must be non-null at this point.
        tvDownload.setText(application.getGatheredData().getDownloadForDisplay());
        tvUpload.setText(application.getGatheredData().getUploadForDisplay());
        tvPing.setText(application.getGatheredData().getPingForDisplay());
        tvProvider.setText(application.getGatheredData().getProvider());
        tvNetwork.setText(application.getGatheredData().connectionTypeVerbose);
        final CharSequence ip = application.getGatheredData().ip;
        // A null or empty ip shows "unknown". The ip is filled in by setConfig from the server
        // config.
        tvIp.setText(TextUtils.isEmpty(ip) ? application.getText(R.string.unknown): ip);

        btnRestart = (AppCompatButton) fragmentView.findViewById(R.id.restart);
        btnShare = (AppCompatImageButton) fragmentView.findViewById(R.id.share);
        btnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                application.trackEvent(activity, "start", "restart", 1);
                // Clears the stored server config before the meter screen is shown again.
                application.setConfig(null);
                final Bundle arguments = new Bundle();
                // Tells the meter screen that it was opened by a restart.
                arguments.putBoolean("restart", true);
                activity.switchToFragment(new MeterFragment(), arguments);
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    application.trackEvent(activity, "sdileni", "sdileni", 0);
                    String network;
                    // On Wi-Fi only the type name is shared. On mobile the carrier name is put in
                    // front of it.
                    if (application.getGatheredData().connectionType == MyApplication.WIFI)
                        network = application.getTextNetworkType(application.getGatheredData().connectionType);
                    else
                        network = application.getGatheredData().provider + " " + application.getTextNetworkType(application.getGatheredData().connectionType);
                    String speed;
                    // At or above 1,000,000 bps the Mbit value is shown with two decimals;
                    // otherwise kbps is used. For example, bps 850,000 takes the kbps branch.
                    if (application.getGatheredData().bps >= 1000 * 1000)
                        speed = MyApplication.df2.format(application.getGatheredData().getMbps()) + " " + application.getText(R.string.mbits);
                    else
                        speed = MyApplication.df2.format(application.getGatheredData().getKbps()) + " " + application.getText(R.string.kbps);

                    String device = application.getGatheredData().deviceName;
                    // An empty device name falls back to generic text. A null name throws and ends
                    // in the catch below.
                    if (application.getGatheredData().deviceName.length() <= 0)
                        device = application.getString(R.string.mobile_default);

                    // The comma is added only to a real city; the default text is used as it is.
                    String city = application.getGatheredData().city + ",";
                    if (application.getGatheredData().city.length() <= 0)
                        city = application.getString(R.string.city_default);


                    String hashtag;
                    // Wi-Fi always gets the default hashtag. Mobile results get the hashtag of
                    // whichever of the three known carrier names matches, or the default if none
                    // does.
                    if (application.getGatheredData().connectionType == MyApplication.WIFI)
                        hashtag = application.getString(R.string.dsl_hash);
                    else if (application.getGatheredData().provider.equals(application.getString(R.string.vodafone_name)))
                        hashtag = application.getString(R.string.vodafone_hash);
                    else if (application.getGatheredData().provider.equals(application.getString(R.string.tmobile_name)))
                        hashtag = application.getString(R.string.tmobile_hash);
                    else if (application.getGatheredData().provider.equals(application.getString(R.string.o2_name)))
                        hashtag = application.getString(R.string.o2_hash);
                    else
                        hashtag = application.getString(R.string.dsl_hash);


                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The share_text resource must take five %s arguments in this order: device,
                    // speed, city, network, hashtag.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(application.getString(R.string.share_text), device, speed, city, network, hashtag));
                    startActivity(Intent.createChooser(sendIntent, application.getText(R.string.share_chooser)));
                } catch (Exception e) {
                    // Any exception while building or sending the text shows a short toast and
                    // does not propagate.
                    application.showToast(application.getText(R.string.share_error), Toast.LENGTH_SHORT);
                }
            }
        });


        tvDebug = (TextView) fragmentView.findViewById(R.id.debug);
        // DEBUG is a compile-time false constant, so the debug view stays hidden in this build.
        tvDebug.setVisibility(MyApplication.DEBUG ? View.VISIBLE : View.GONE);


        updateRecommendedProducts();
    }

    /**
     * Rebuilds the product rows. It is called from initViews and again from the products-updated
     * callback. The first child of the container is kept and every other child is removed first,
     * so repeated calls do not duplicate rows. Removal runs from the last index down, so indices
     * still to be removed do not shift.
     */
    private void updateRecommendedProducts(){
        final ArrayList<ProductEntry> products = application.getRecommendedProducts();
        if (products != null && !products.isEmpty()) {
            //remove all children but the first one
            for (int ii = recommendedProducts.getChildCount() - 1; ii >= 1; ii--){
                recommendedProducts.removeViewAt(ii);
            }

            for (final ProductEntry product : products){
                final View productView = getLayoutInflater().inflate(R.layout.product_item, null);
                final TextView tvPlan = (TextView) productView.findViewById(R.id.plan);
                final TextView tvSpeed = (TextView) productView.findViewById(R.id.speed);
                final TextView tvPrice = (TextView) productView.findViewById(R.id.price);

                tvPlan.setText(product.getName());
                tvSpeed.setText(product.getSpeed());
                tvPrice.setText(product.getPrice());
                // Only products with a URL get an underline and a click handler; the other rows
                // are display only.
                if (product.getUrl() != null){
                    tvPlan.setPaintFlags(tvPlan.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    productView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(product.getUrl()));
                                activity.startActivity(browserIntent);
                            } catch (Exception e) {
                                // A URL that cannot be parsed or opened is logged and reported
                                // with a toast.
                                MyApplication.logError(e);
                                application.showToast(application.getString(R.string.url_error), Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
                recommendedProducts.addView(productView);
            }
            // The title and the list are shown together, and both are hidden when the list is null
            // or empty.
            recommendedProductsTitle.setVisibility(View.VISIBLE);
            recommendedProducts.setVisibility(View.VISIBLE);
        } else {
            recommendedProductsTitle.setVisibility(View.GONE);
            recommendedProducts.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // listeners
        application.setOnRecommendedProductsUpdatedListener(new SimpleCallbackListener() {
            @Override
            public void callback() {
                updateRecommendedProducts();
            }
        });
    }

    @Override
    public void onPause() {
        // Cleared before pausing so that setRecommendedProducts does not rebuild views of a paused
        // fragment. The application holds only one listener slot, so this also drops any other
        // listener set there.
        application.setOnRecommendedProductsUpdatedListener(null);
        super.onPause();
    }
}
