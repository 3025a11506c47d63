/*
 * Shows the app's about screen: a layout with version text, HTML contact text and three buttons
 * that open the store listing and two social pages. On each resume it asks the host activity to
 * change the title, then logs a screen view to Google Analytics and to Localytics. The Localytics
 * session comes from the host through AboutFragInterface, captured in onAttach, so onAttach must
 * run before onResume. Each social link prefers the installed native app and otherwise falls back
 * to a web address.
 */
package com.ixnera.android.app.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.localytics.android.LocalyticsSession;
import com.ixnera.android.app.R;

public class AboutFragment extends Fragment {


	private TextView versionText, contactText;
    private Button rateBtn, fbBtn, twitterBtn;

    // Container Activity must implement this interface
	public interface AboutFragInterface {
        public LocalyticsSession getLocalyticsSession();
    }

    private AboutFragInterface mListener;

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Logs if the container activity has not implemented
        // the callback interface
        try {
            // This cast is the only place mListener is assigned; onResume reads it.
            mListener = (AboutFragInterface) activity;
        } catch (Exception e) {
            Log.e("case", "AboutFragment onAttach", e);
        }

    }

	@Override
	public void onResume() {
		super.onResume();
        // tell the Activity a new fragment has resumed using the interface
        try {
            ((FragmentChangeInterface)getActivity()).changeTitle("About");
        } catch (Exception e) {
            Log.e("case", "AboutFragment Fragment onAttach", e);
        }


		// Takes the analytics singleton from the application context and uses its default tracker;
		// "&cd" is the screen-name parameter, so the hit records an app view named About.
		com.google.analytics.tracking.android.GoogleAnalytics ga = GoogleAnalytics
				.getInstance(getActivity().getApplicationContext());
        com.google.analytics.tracking.android.Tracker tracker = ga.getDefaultTracker();

		tracker.send(MapBuilder.createAppView()
				.set("&cd", "About")
				.build());

        //localytics
        LocalyticsSession session = mListener.getLocalyticsSession();
        session.tagScreen("About");

	}
	@Override
	public void onStart() {
		super.onStart();

	}
	@Override
	public void onStop() {
		super.onStop();

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.about_frag, container, false);
		versionText = (TextView) v.findViewById(R.id.about_frag_version_text);
		contactText = (TextView) v.findViewById(R.id.about_frag_web_text);

        rateBtn = (Button) v.findViewById(R.id.about_frag_review_app_btn);
        fbBtn = (Button) v.findViewById(R.id.about_frag_facebook_btn);
        twitterBtn = (Button) v.findViewById(R.id.about_frag_twitter_btn);

		// The resource text is passed through Html.fromHtml, so its markup is rendered as styled
		// text rather than shown raw.
		String text = getResources().getString(R.string.about_content_info);

		contactText.setText(Html.fromHtml(text));

		// If the version lookup fails, getAppVersionName returns an empty string and the label
		// ends in just "v".
		versionText.setText("ExampleApp Android v" + this.getAppVersionName());


        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore();
            }
        });

        fbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFacebookPage();
            }
        });

        twitterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTwitterPage();
            }
        });

		return v;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }


    private void openFacebookPage() {
        Intent i;
        try{
            // getPackageInfo throws when the Facebook app is not installed, which sends control to
            // the catch and the web URL; otherwise the fb: profile link opens in the app.
            getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/1000000000000001"));
        }catch(Exception e){
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleApp"));
        }
        // NEW_TASK starts the target activity in its own task, separate from this app's back
        // stack.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
    private void openTwitterPage(){
        Intent i;
        try{
            // Same installed-app probe as openFacebookPage, here for the Twitter client.
            getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=1000000001"));
        }catch(Exception e){
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/exampleapp"));
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
    private void openPlayStore(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market: scheme is handled by an installed store app; appending this activity's own
        // package name points it at this app's listing.
        intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
        try{
            startActivity(intent);
        }catch(ActivityNotFoundException e){
            // No app-store app: the store's web page opens instead, like the social pages' fallback.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }
	private String getAppVersionName() {
        String versionName = "";
        try {
            // Looks up this app's own package, so the version shown is the one declared for the
            // running build.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is reported to Crashlytics instead of crashing, and the empty
            // default is returned.
            Crashlytics.logException(e);
        }
        return versionName;
    }

}
