/*
 * Shows the about screen: the build's version string, a rate button, a share button and, depending
 * on Flavor.isAds(), either a clickable privacy-policy link or a paid-version message with the
 * rate button hidden. onCreateView wires both buttons to one shared listener that dispatches on
 * view id. rateApp is a static helper that FragmentAppMenu also calls with its own activity.
 */
package ru.milario.apps.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ru.milario.apps.BuildConfig;
import ru.milario.apps.R;
import ru.milario.apps.activity.MainActivity;
import ru.milario.apps.utils.Flavor;

public class FragmentAbout extends Fragment {

    /**
     * FragmentAppMenu uses this same string as both the transaction tag and the back-stack name
     * when it opens this screen.
     */
    public static String getFragmentTag(){
        return "tag_about";
    }

    /**
     * One listener serves both buttons, and both actions get the hosting activity as their
     * context: the rate button goes through rateApp and the share button through
     * MainActivity.shareApp.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
         switch (v.getId()){
             case R.id.btDonat: rateApp(getActivity()); break;
             case R.id.btShare: MainActivity.shareApp(getActivity());
         }
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
       View view = inflater.inflate(R.layout.fragment_about, container, false);
       // App Version
       TextView tvAppVersion = view.findViewById(R.id.textViewVersion);
       tvAppVersion.setText(getVersion());

       // Buttons
       Button btnDonat = view.findViewById(R.id.btDonat);
       Button btnShare = (Button) view.findViewById(R.id.btShare);
       btnDonat.setOnClickListener(click);
       btnShare.setOnClickListener(click);

       // Privacy Policy
       TextView tvPrivacyPolicy = view.findViewById(R.id.textViewTextOfPrivacyPolicy);

       // Without ads, the rate button and the privacy link are set to GONE so they take no space,
       // and the full-version label gets a thank-you text instead.
       if(!Flavor.isAds()){
           view.findViewById(R.id.btDonat).setVisibility(View.GONE);
           TextView tvFullVersion = view.findViewById(R.id.textViewFullversion);
           tvFullVersion.setText(
                   "Вы используете оплаченную версию.\n" +
                   "Спасибо за покупку приложения!");

           tvPrivacyPolicy.setVisibility(View.GONE);
       } else {
           String url = "https://policy.example/privacy";
           tvPrivacyPolicy.setText(Html.fromHtml("<a href='" + url + "'>Privacy Policy</a>"));
           // Html.fromHtml only styles the anchor, and this movement method is what makes a tap on
           // it open the URL.
           tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
           // The underline flag is OR'ed into the existing paint flags so that any flags already
           // set on the view are kept.
           tvPrivacyPolicy.setPaintFlags(tvPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
       }

          return view;
    }

    /**
     * Tries the market: scheme first, which needs an installed store app to handle it. If no
     * activity handles it, it retries with the store's web page, and only when that also fails
     * does it show a short error toast. It is static and takes a Context so other screens can
     * reuse it.
     */
    public static void rateApp(Context context){
        try {

            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            try {

                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            } catch (ActivityNotFoundException anfe2) {
                Toast.makeText(context, "Ошибка при открытии ссылки", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private String getVersion(){
        // for example "2.7 (build 2141)", or "2.7 (build 2141) Donat Version" without ads
        String temp = BuildConfig.VERSION_NAME + " (build " + BuildConfig.VERSION_CODE + ")";
        if(!Flavor.isAds()) temp += " Donat Version";
        return temp;
    }
}
