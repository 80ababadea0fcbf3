/*
 * Shows the user's measurement history as a list. onCreateView hides both the list and the empty
 * view, clears the shared row list and binds it to a SimpleAdapter, then requests the history URL
 * asynchronously with Ion. The callback parses the JSON with the application's Gson, has
 * populateList rebuild the rows newest first, and refreshes the adapter. On a request or parse
 * failure it shows a connection error and the empty view. Either way it then calls hideLoading on
 * the activity.
 */
package cz.galveto.dsl.fragments;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import cz.galveto.dsl.R;
import cz.galveto.dsl.entities.HistoryEntry;
import cz.galveto.dsl.entities.HistoryResponse;
import cz.galveto.dsl.tools.MyApplication;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends BaseFragment {
    private static final int MAX_ITEMS = 25;

    /**
     * Local formatters with zero, one and two decimals, using the default locale's decimal
     * separator.
     */
    DecimalFormat df0 = new DecimalFormat("0");
    DecimalFormat df1 = new DecimalFormat("0.0");
    DecimalFormat df2 = new DecimalFormat("0.00");

    private ListView lv = null;

    private View empty = null;

    /**
     * The list is static, so every instance shares one row list. The adapter keeps a reference to
     * it, which is why it is cleared and refilled in place rather than replaced.
     */
    static final ArrayList<HashMap<String, String>> list
            = new ArrayList<HashMap<String, String>>();

    private SimpleAdapter adapter = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        this.fragmentView = inflater.inflate(R.layout.history_list, null);

        this.activity.actionBar.setSubtitle(R.string.history);

        this.lv = (ListView) this.fragmentView.findViewById(android.R.id.list);
        this.empty = this.fragmentView.findViewById(android.R.id.empty);

        // Both views stay hidden until the request finishes and one of them is shown.
        this.lv.setVisibility(View.GONE);
        this.empty.setVisibility(View.GONE);
        list.clear();

        // Each key in the first array fills the view with the id at the same position in the
        // second. The two arrays must stay in step with each other and with the keys put in
        // populateList.
        this.adapter = new SimpleAdapter(
                this.activity, list,
                R.layout.history_list_item,
                new String[] {
                        "timestamp",
                        "network",
                        "download_speed",
                        "upload_speed",
                        "ping_speed",
                        "location" },
                new int[] {
                        R.id.timestamp,
                        R.id.network,
                        R.id.download_speed,
                        R.id.upload_speed,
                        R.id.ping_speed,
                        R.id.location });

        this.lv.setAdapter(this.adapter);

        Ion.with(this.application)
                .load(this.application.buildHistoryUrl())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        HistoryResponse response = null;
                        // An exception thrown by fromJson leaves response null, so the error
                        // branch below runs. populateList handles its own failures.
                        if (e == null) {
                            try {
                                // read response
                                String json = result.getResult();
                                MyApplication.logDebug("Got json: " + json);

                                response = application.getGson().fromJson(json, HistoryResponse.class);

                                populateList(response);
                                adapter.notifyDataSetChanged();
                            } catch (Exception ex) {
                                MyApplication.logError(ex);
                            }
                        } else {
                            MyApplication.logError(e);
                        }

                        // response is null after a failed request, after a parse exception, or
                        // when Gson maps the JSON to null, as it does for an empty body.
                        if (response == null) {
                            application.showToast(application.getText(R.string.connection_error), Toast.LENGTH_LONG);
                            lv.setVisibility(View.GONE);
                            empty.setVisibility(View.VISIBLE);
                        }

                        // Runs on every path, so the loading indicator is removed whatever the
                        // result.
                        activity.hideLoading();
                    }
                });

        this.application.trackPage(this.application, "/Historie");

        return this.fragmentView;
    }

    private void populateList(HistoryResponse response)
    {
        try {
            // A missing or empty data list shows the empty view and leaves the row list as it was
            // cleared in onCreateView.
            if (response == null || response.getData() == null || response.getData().size() <= 0) {
                lv.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);

                return;
            }

            lv.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);

            list.clear();

            // kk gives the hour as 1 to 24, so midnight prints as 24:00.
            SimpleDateFormat sdf = new SimpleDateFormat("d. M. yyyy, kk:mm");

            Geocoder gc;
            // Builds a Geocoder for Czech addresses, falling back to the default locale if that
            // construction throws.
            try {
                gc = new Geocoder(activity, new Locale("cs", "CZ"));
            } catch (Exception ex) {
                gc = new Geocoder(activity, Locale.getDefault());
            }

            // Add to list
            HashMap<String, String> map;
            final ArrayList<HistoryEntry> data = response.getData();

            // Walks from the end, so rows appear in reverse of the response order: data A, B, C
            // gives rows C, B, A.
            for (int i = data.size() - 1; i >= 0; i--) {
                HistoryEntry entry = data.get(i);
                map = new HashMap<String, String>();
                // time is in seconds, and multiplying by 1000 gives the milliseconds the formatter
                // expects; for example, 1,000,000,000 becomes 1,000,000,000,000.
                map.put("timestamp", sdf.format(entry.getTime() * 1000));

                // With both a provider and a connection id, the text joins them with a space. With
                // only the id, it is the id. Otherwise it is the provider as is, possibly empty or
                // null.
                String network = entry.getProvider();
                if(!(TextUtils.isEmpty(network)) && !(TextUtils.isEmpty(entry.getConnectionIdentifier())))
                {
                    network += " " + entry.getConnectionIdentifier();
                }
                else if(TextUtils.isEmpty(network) && !(TextUtils.isEmpty(entry.getConnectionIdentifier())))
                {
                    network = entry.getConnectionIdentifier();
                }
                map.put("network", network);

                double download;
                long bps = entry.getDownload();
                String speedString = "";
                // Uses the same thresholds as GatheredData's display text. For example, 2,500,000
                // bps becomes 2.5 and prints with two decimals as 2.50 followed by the mbits
                // string. 850,000 bps becomes 850 and prints with no decimals, followed by the
                // kbps string.
                if(bps >= 1000000)
                {
                    download = bps / 1000000D;
                    if(bps >= 100000000)
                    {
                        speedString = df0.format(download) + " " + application.getText(R.string.mbits);
                    }
                    else if(bps >= 10000000)
                    {
                        speedString = df1.format(download) + " " + application.getText(R.string.mbits);
                    }
                    else
                    {
                        speedString = df2.format(download) + " " + application.getText(R.string.mbits);
                    }
                }
                else
                {
                    download = bps / 1000D;
                    if(bps >= 100000)
                    {
                        speedString = df0.format(download) + " " + application.getText(R.string.kbps);
                    }
                    else if(bps >= 10000)
                    {
                        speedString = df1.format(download) + " " + application.getText(R.string.kbps);
                    }
                    else
                    {
                        speedString = df2.format(download) + " " + application.getText(R.string.kbps);
                    }
                }
                map.put("download_speed", speedString);

                double upload;

                // bps is reused for the upload value. speedString is rebuilt even when the upload
                // is then shown as unknown.
                bps = entry.getUpload();
                if(bps >= 1000000)
                {
                    upload = bps / 1000000D;
                    if(bps >= 100000000)
                    {
                        speedString = df0.format(upload) + " " + application.getText(R.string.mbits);
                    }
                    else if(bps >= 10000000)
                    {
                        speedString = df1.format(upload) + " " + application.getText(R.string.mbits);
                    }
                    else
                    {
                        speedString = df2.format(upload) + " " + application.getText(R.string.mbits);
                    }
                }
                else
                {
                    upload = bps / 1000D;
                    if(bps >= 100000)
                    {
                        speedString = df0.format(upload) + " " + application.getText(R.string.kbps);
                    }
                    else if(bps >= 10000)
                    {
                        speedString = df1.format(upload) + " " + application.getText(R.string.kbps);
                    }
                    else
                    {
                        speedString = df2.format(upload) + " " + application.getText(R.string.kbps);
                    }
                }

                // An upload of zero or less is shown as the unknown string instead of a formatted
                // zero.
                if(entry.getUpload() > 0) {
                    map.put("upload_speed", speedString);
                }
                else {
                    map.put("upload_speed", (String)application.getText(R.string.unknown));
                }

                // Ping follows the same rule, but with a literal ms suffix rather than the string
                // resource used elsewhere.
                if(entry.getPing() > 0)
                {
                    map.put("ping_speed", String.valueOf(entry.getPing()) + " ms");
                }
                else
                {
                    map.put("ping_speed", (String)application.getText(R.string.unknown));
                }

                // get location
                String city = application.getString(R.string.unknown);
                try {
                    double locationLon = entry.getLongitude();
                    double locationLat = entry.getLatitude();

                    try {
                        // Asks the geocoder for at most one address, once for every row.
                        List<Address> addressList = gc.getFromLocation(locationLat, locationLon, 1);
                        if (!addressList.isEmpty()) {
                            // get selected address
                            city = addressList.get(0).getSubAdminArea();
                        }
                    } catch (Exception ex2) {

                    }
                } catch (Exception ex) {

                }
                map.put("location", city);

                list.add(map);
            }
        }
        catch(Exception ex)
        {
            // Any failure while building rows is logged and shows a parse error, then switches to
            // the empty view. Rows added before the failure remain in the list.
            MyApplication.logError(ex);
            application.showToast(application.getText(R.string.parse_error),Toast.LENGTH_LONG);
            // hide list, show empty
            lv.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }
    }
}
