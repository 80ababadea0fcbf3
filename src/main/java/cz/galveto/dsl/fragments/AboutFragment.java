/*
 * Shows the about screen: it fills in the app version and wires four rows to open a store search,
 * a web page, an email and the privacy URL from the loaded configuration. Each click handler
 * builds a VIEW intent and starts it from the host activity. Any exception, such as no app being
 * able to handle the link, is logged and reported with a short toast. The activity and application
 * fields come from BaseFragment.onCreate, which runs before this view is created.
 */
package cz.galveto.dsl.fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cz.galveto.dsl.R;
import cz.galveto.dsl.activities.DSLMereniRychlosti;
import cz.galveto.dsl.tools.MyApplication;

public class AboutFragment extends BaseFragment {

    private TextView versionNumber = null;
    private View linkDeveloper = null;
    private View linkWeb = null;
    private View linkEmail = null;
    private View linkPrivacy = null;
    private TextView textPrivacy= null;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's layout parameters are not resolved
        // against the container.
        this.fragmentView = inflater.inflate(R.layout.about, null);

        this.activity.actionBar.setSubtitle(R.string.menu_about);

        this.versionNumber = (TextView)this.fragmentView.findViewById(R.id.version_number);
        this.linkDeveloper = this.fragmentView.findViewById(R.id.link_developer);
        this.linkWeb= this.fragmentView.findViewById(R.id.link_web);
        this.linkEmail = this.fragmentView.findViewById(R.id.link_email);
        this.linkPrivacy = this.fragmentView.findViewById(R.id.link_privacy);
        this.textPrivacy = (TextView)this.fragmentView.findViewById(R.id.text_privacy);

        // The version name comes from the package that contains the main activity. If the lookup
        // fails, the version view keeps its layout text.
        try {
            ComponentName comp = new ComponentName(this.activity, DSLMereniRychlosti.class);
            PackageInfo pInfo = this.activity.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            versionNumber.setText(pInfo.versionName);
        }
        catch(Exception ex) {
        }

        // Opens a store search. Without a store app, startActivity throws and the catch shows the
        // toast.
        this.linkDeveloper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
                    activity.startActivity(urlIntent);
                } catch (Exception ex) {
                    MyApplication.logError(ex);
                    application.showToast(application.getString(R.string.failed_to_load_url), Toast.LENGTH_SHORT);
                }
            }
        });

        this.linkWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse("http://www.speedtest.example/"));
                    activity.startActivity(urlIntent);
                } catch (Exception ex) {
                    MyApplication.logError(ex);
                    application.showToast(application.getString(R.string.failed_to_load_url), Toast.LENGTH_SHORT);
                }
            }
        });

        this.linkEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    urlIntent.setData(Uri.parse("mailto:info@speedtest.example"));
                    activity.startActivity(urlIntent);
                } catch (Exception ex) {
                    MyApplication.logError(ex);
                    application.showToast(application.getString(R.string.failed_to_load_url), Toast.LENGTH_SHORT);
                }
            }
        });

        // Underlines only the privacy label by adding the flag to the existing paint flags, which
        // keeps the others.
        this.textPrivacy.setPaintFlags(this.textPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        this.linkPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW);
                    // The URL is read at click time, so a config loaded after the screen opened is
                    // used. A null config throws here, and the catch below handles it.
                    urlIntent.setData(Uri.parse(application.getConfig().getPrivacyUrl()));
                    activity.startActivity(urlIntent);
                } catch (Exception ex) {
                    MyApplication.logError(ex);
                    application.showToast(application.getString(R.string.failed_to_load_url), Toast.LENGTH_SHORT);
                }
            }
        });

        // Reports this screen to the application's tracking under its page path.
        this.application.trackPage(this.application, "/OProgramu");

        return this.fragmentView;
    }
}
