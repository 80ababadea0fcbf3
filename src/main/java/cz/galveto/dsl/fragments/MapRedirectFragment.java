/*
 * Shows a screen with two choices: open the speed map web page in an app that handles ACTION_VIEW,
 * or switch to MapSelectionFragment to build a map inside the app. It also sets the action bar
 * subtitle to the map title and records the page view.
 */
package cz.galveto.dsl.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.galveto.dsl.R;

/**
 * Redirects user to the web map interface.
 */
public class MapRedirectFragment extends BaseFragment {
    private TextView versionNumber;
    private View linkWeb;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.map_redirect, null);

        activity.actionBar.setSubtitle(R.string.map);
        linkWeb = fragmentView.findViewById(R.id.link_web);
        linkWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address is fixed; the click only starts the viewer, and this fragment stays
                // unchanged behind it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.speedmap.example/mapa-rychlosti-mobilniho-internetu"));
                activity.startActivity(intent);
            }
        });
        fragmentView.findViewById(R.id.link_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new selection fragment is created on each click, so filter choices start from
                // the layout defaults.
                activity.switchToFragment(new MapSelectionFragment());
            }
        });

        application.trackPage(application, "/WebovaMapa");

        return fragmentView;
    }
}
