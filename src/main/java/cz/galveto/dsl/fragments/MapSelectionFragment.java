/*
 * Collects operator, network and area choices and turns them into the query of a KML coverage URL.
 * A click on the show-map button rebuilds filterString, computes a latitude/longitude box either
 * for a fixed default area or for about 0.3 degrees around the gathered position, stores the URL
 * in application.kmlUrl and switches to MapDisplayFragment, which downloads it. The URL is
 * therefore set before the display fragment is created.
 */
package cz.galveto.dsl.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import cz.galveto.dsl.R;
import cz.galveto.dsl.tools.MyApplication;

import java.util.Random;

/**
 * Map filters selection fragment.
 */
public class MapSelectionFragment extends BaseFragment {
    /**
     * Operators checkboxes.
     */
    private CheckBox o2;
    private CheckBox tmobile;
    private CheckBox vodafone;

    /**
     * Networks checkboxes.
     */
    private CheckBox lte;
    private CheckBox g3;
    private CheckBox edge;
    private CheckBox gprs;

    /**
     * Selection area.
     */
    private RadioButton country;
    private RadioButton local;

    /**
     * Determine filter string in web interface format.
     */
    private StringBuilder filterString = new StringBuilder();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.map_select, null);

        // bind controls
        activity.actionBar.setSubtitle(R.string.map);
        o2 = (CheckBox) fragmentView.findViewById(R.id.operator_o2);
        tmobile = (CheckBox) fragmentView.findViewById(R.id.operator_tmobile);
        vodafone = (CheckBox) fragmentView.findViewById(R.id.operator_vodafone);
        lte = (CheckBox) fragmentView.findViewById(R.id.network_lte);
        g3 = (CheckBox) fragmentView.findViewById(R.id.network_3g);
        edge = (CheckBox) fragmentView.findViewById(R.id.network_edge);
        gprs = (CheckBox) fragmentView.findViewById(R.id.network_gprs);
        country = (RadioButton) fragmentView.findViewById(R.id.country);
        local = (RadioButton) fragmentView.findViewById(R.id.local);

        Button showMap = (Button) fragmentView.findViewById(R.id.show_map);
        // If the layout has no show_map button, no listener is attached and the screen cannot open
        // a map.
        if (showMap != null) {
            showMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Random random = new Random(); // cache fix
                    // Rebuilt on every click so filters from an earlier click are not carried
                    // over.
                    filterString = new StringBuilder();

                    // filter by operator
                    if (o2.isChecked() || tmobile.isChecked() || vodafone.isChecked()) {
                        // The operator part is added only when at least one operator is checked;
                        // with none checked the URL has no t parameter.
                        filterString.append("&t=");

                        String operatorFilter = "";
                        if (o2.isChecked()) {
                            operatorFilter += application.getString(R.string.o2_id);
                        }

                        if (tmobile.isChecked()) {
                            // A dash goes in only after an earlier value, so O2 and Vodafone
                            // checked give "&t=" + o2_id + "-" + vodafone_id, with no leading or
                            // trailing dash.
                            if (operatorFilter.length() > 0) {
                                operatorFilter += "-";
                            }

                            operatorFilter += application.getString(R.string.tmobile_id);
                        }

                        if (vodafone.isChecked()) {
                            if (operatorFilter.length() > 0) {
                                operatorFilter += "-";
                            }

                            operatorFilter += application.getString(R.string.vodafone_id);
                        }

                        filterString.append(operatorFilter);
                    }

                    // network
                    if (gprs.isChecked() || edge.isChecked() || g3.isChecked() || lte.isChecked()) {
                        // Checkboxes map to codes as GPRS 0, EDGE 1, 3G 3, LTE 5, always in that
                        // order; for example GPRS and LTE checked give "&p=0-5".
                        filterString.append("&p=");

                        String speedFilter = "";
                        if (gprs.isChecked()) {
                            speedFilter += "0";
                        }

                        if (edge.isChecked()) {
                            if (speedFilter.length() > 0) {
                                speedFilter += "-";
                            }

                            speedFilter += "1";
                        }

                        if (g3.isChecked()) {
                            if (speedFilter.length() > 0) {
                                speedFilter += "-";
                            }

                            speedFilter += "3";
                        }

                        if (lte.isChecked()) {
                            if (speedFilter.length() > 0) {
                                speedFilter += "-";
                            }

                            speedFilter += "5";
                        }

                        filterString.append(speedFilter);
                    }

                    // country or immediate surroundings
                    double maxLat = 52.0;
                    // These bounds apply unless local is checked; checking country changes nothing
                    // beyond the tracking event.
                    double minLat = 47.0;
                    double maxLon = 23.0;
                    double minLon = 12.0;

                    if (local.isChecked()) {
                        // The box extends 0.3 degrees each way from the gathered position; for
                        // example, lat 50.0 gives roughly n=50.3 and s=49.7.
                        maxLat = application.getGatheredData().lat + 0.3f;
                        minLat = application.getGatheredData().lat - 0.3f;
                        maxLon = application.getGatheredData().lon + 0.3f;
                        minLon = application.getGatheredData().lon - 0.3f;

                        application.trackEvent(application, "mapa", "okoli", 0);
                    } else {
                        application.trackEvent(application, "mapa", "nejnovejsi", 0);
                    }

                    // open
                    String url = "http://speedmap.example/mapa-pokryti-kml/?n=" + maxLat + "&s=" + minLat + "&w=" + minLon
                            + "&e=" + maxLon + "&l=100" + filterString.toString() + "&cachefix=" + random.nextInt();
                    // MapDisplayFragment reads kmlUrl when its map becomes ready, so it must be
                    // set before switching.
                    application.kmlUrl = url;
                    MyApplication.logDebug("kmlUrl: " + url);
                    activity.switchToFragment(new MapDisplayFragment());
                }
            });
        }

        application.trackPage(application, "/VyberMapy");

        return fragmentView;
    }
}
