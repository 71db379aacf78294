/*
 * Builds the app's menu screen: five tappable rows, all routed to one click listener that switches
 * on view id. About and Settings each replace the activity's container with a new fragment on the
 * back stack, clear the bottom navigation selection and retitle the action bar. The rate row
 * reuses FragmentAbout.rateApp, the night-mode row opens FragmentSettings' dialog, and the
 * other-apps row forces the OtherApps prompt. The night-mode label is held in a field so that both
 * the initial update and the dialog can write its current state.
 */
package ru.milario.apps.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.milario.apps.App;
import ru.milario.apps.R;
import ru.milario.apps.activity.MainActivity;
import ru.milario.apps.utils.OtherApps;

public class FragmentAppMenu extends Fragment {

    private TextView tvNightModeLabel;
    public FragmentAppMenu() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_menu, container, false);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        tvNightModeLabel = view.findViewById(R.id.tvNightModeLabel);

        View vItemRateUs = view.findViewById(R.id.itemSectionRateUs);
        View vItemAbout = view.findViewById(R.id.itemSectionAbout);
        View vItemNightMode = view.findViewById(R.id.itemSectionNightMode);
        View vItemSettings = view.findViewById(R.id.itemSectionSettings);
        View vItemOtherApps = view.findViewById(R.id.itemOtherApps);

        vItemRateUs.setOnClickListener(onClick);
        vItemAbout.setOnClickListener(onClick);
        vItemNightMode.setOnClickListener(onClick);
        vItemSettings.setOnClickListener(onClick);
        vItemOtherApps.setOnClickListener(onClick);

        // On the first run the other-apps row is hidden, so it can't be tapped then.
        if (App.isFirstRun)
            vItemOtherApps.setVisibility(View.GONE);

        // Fills the label with the current night-mode state before any dialog is opened.
        FragmentSettings.updateNightModeStateTitle(tvNightModeLabel);
    }

    private final View.OnClickListener onClick = v -> {
        switch (v.getId()){
            case R.id.itemSectionRateUs:
                FragmentAbout.rateApp(getActivity());
                break;

            case R.id.itemSectionAbout:
                // Replacing the fragment, with the tag also used as the back-stack name, lets Back
                // pop this transaction and return to the menu.
                getFragmentManager().beginTransaction().replace(R.id.container, new FragmentAbout(), FragmentAbout.getFragmentTag()).addToBackStack(FragmentAbout.getFragmentTag()).commit();
                ((MainActivity)getActivity()).setBottomNavNoneSelected();

                ((MainActivity)getActivity()).getSupportActionBar()
                        .setTitle(R.string.title_section_about);

                break;

            case R.id.itemSectionNightMode:
                // The label view is passed in so that the dialog can refresh its text after a
                // choice.
                FragmentSettings.showNightModeDialog(getActivity(), tvNightModeLabel);
                break;

            case R.id.itemSectionSettings:
                getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, new FragmentSettings(), FragmentSettings.getFragmentTag())
                    .addToBackStack(FragmentSettings.getFragmentTag())
                    .commit();

                ((MainActivity)getActivity()).setBottomNavNoneSelected();

                ((MainActivity)getActivity()).getSupportActionBar()
                        .setTitle(R.string.title_section_settings);

                break;

            case R.id.itemOtherApps:
                (new OtherApps(getActivity())).showForce();
                break;
        }
    };
}
