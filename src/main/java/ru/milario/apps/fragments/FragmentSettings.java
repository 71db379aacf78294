package ru.milario.apps.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ru.milario.apps.Const;
import ru.milario.apps.R;
import ru.milario.apps.activity.ActivitySong;
import ru.milario.apps.utils.CustomToast;
import ru.milario.apps.utils.FileUtils;
import ru.milario.apps.utils.NetUtils;
import ru.milario.apps.utils.NightUtils;
import ru.milario.apps.utils.Sets;
import ru.milario.apps.utils.Utils;

/**
 * Settings screen: view mode, font size, night mode, now playing, images over mobile data, server
 * timeout, keeping song texts, analytics; plus clearing the cache and resetting the settings.
 * The defaults shown are the ones the readers of each setting use.
 */
public class FragmentSettings extends Fragment {

    private static final int[] TIMEOUT_VALUES = {10, 20, 30, 45, 60};
    private static final int[] NIGHT_MODES = {
            AppCompatDelegate.MODE_NIGHT_NO,
            AppCompatDelegate.MODE_NIGHT_YES,
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
    };

    private TextView tvViewModeValue;
    private TextView tvFontSizeValue;
    private TextView tvNightModeValue;
    private TextView tvTimeoutValue;
    private CheckBox cbShowNowPlaying;
    private CheckBox cbDownloadByMobile;
    private CheckBox cbKeepSongCache;
    private CheckBox cbAnalytics;

    public FragmentSettings() {
        // Required empty public constructor
    }

    /**
     * Back stack tag; MainActivity.onBackPressed returns from this screen to the app menu.
     */
    public static String getFragmentTag() {
        return "tag_settings";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        tvViewModeValue = view.findViewById(R.id.tvViewModeValue);
        tvFontSizeValue = view.findViewById(R.id.tvFontSizeValue);
        tvNightModeValue = view.findViewById(R.id.tvNightModeValue);
        tvTimeoutValue = view.findViewById(R.id.tvTimeoutValue);
        cbShowNowPlaying = view.findViewById(R.id.cbShowNowPlaying);
        cbDownloadByMobile = view.findViewById(R.id.cbDownloadByMobile);
        cbKeepSongCache = view.findViewById(R.id.cbKeepSongCache);
        cbAnalytics = view.findViewById(R.id.cbAnalytics);

        view.findViewById(R.id.itemViewMode).setOnClickListener(onClick);
        view.findViewById(R.id.itemFontSize).setOnClickListener(onClick);
        view.findViewById(R.id.itemNightMode).setOnClickListener(onClick);
        view.findViewById(R.id.itemTimeout).setOnClickListener(onClick);
        view.findViewById(R.id.itemClearCache).setOnClickListener(onClick);
        view.findViewById(R.id.itemResetSettings).setOnClickListener(onClick);

        updateViews();
    }

    private final View.OnClickListener onClick = v -> {
        switch (v.getId()) {
            case R.id.itemViewMode:
                // The dialog saves "tableview" itself and calls changeView.
                ActivitySong.showAskTableViewDialog(
                        Sets.getInteger(Const.TAG_VIEW_MODE, Const.TAG_VIEW_MODE_TABLE, getActivity()),
                        getActivity(), this);
                break;
            case R.id.itemFontSize:
                // The dialog saves the size itself and calls updateOnFontSizeChanged.
                new ActivitySong.DialogFontSize().show(getActivity(), this);
                break;
            case R.id.itemNightMode:
                showNightModeDialog(getActivity(), tvNightModeValue);
                break;
            case R.id.itemTimeout:
                showTimeoutDialog();
                break;
            case R.id.itemClearCache:
                clearCache();
                break;
            case R.id.itemResetSettings:
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.settings_reset)
                        .setMessage(R.string.settings_reset_confirm)
                        .setPositiveButton(R.string.settings_btn_reset, (dialog, which) -> resetSettings())
                        .setNegativeButton(R.string.settings_btn_cancel, null)
                        .show();
                break;
        }
    };

    /**
     * Shows every setting as stored, with the defaults its readers use.
     */
    private void updateViews() {
        Context context = getActivity();
        changeView(Sets.getInteger(Const.TAG_VIEW_MODE, Const.TAG_VIEW_MODE_TABLE, context));
        updateOnFontSizeChanged(Sets.getInteger(Const.TAG_FONT_SIZE_PERCENT, 100, context));
        updateNightModeStateTitle(tvNightModeValue);
        tvTimeoutValue.setText(getString(R.string.settings_timeout_value, Sets.getInteger(Const.SET_TIMEOUT, 30, context)));

        bindCheckBox(cbShowNowPlaying, Const.SET_SHOW_NOWPLAY, true);
        bindCheckBox(cbDownloadByMobile, Const.SET_DOWNLOAD_BY_MOBILECONNECTION, Const.DEFAULT_CAN_DOWNLOAD_IMAGES_ON_MOBILE);
        bindCheckBox(cbKeepSongCache, Const.TAG_KEEP_SONG_CACHE_FOREVER, false);
        bindCheckBox(cbAnalytics, Const.ANALYTICS_ENABLED, true);
    }

    /**
     * The listener is attached after the box is set, so showing a value does not write it.
     */
    private void bindCheckBox(CheckBox checkBox, final String key, boolean defValue) {
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(Sets.getBoolean(key, defValue, getActivity()));
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Sets.setSetting(key, isChecked, buttonView.getContext());
            NetUtils.updateNetworkType(buttonView.getContext());
        });
    }

    /**
     * Called by ActivitySong.showAskTableViewDialog after the user picks a view mode.
     */
    public void changeView(int type) {
        if (tvViewModeValue == null)
            return;
        switch (type) {
            case Const.TAG_VIEW_MODE_LINE:
                tvViewModeValue.setText(R.string.settings_view_mode_line);
                break;
            case Const.TAG_VIEW_MODE_SINGLE:
                tvViewModeValue.setText(R.string.settings_view_mode_single);
                break;
            default:
                tvViewModeValue.setText(R.string.settings_view_mode_table);
                break;
        }
    }

    /**
     * Called by ActivitySong.DialogFontSize with the new size in per cent.
     */
    public void updateOnFontSizeChanged(int percent) {
        if (tvFontSizeValue == null)
            return;
        tvFontSizeValue.setText(getString(R.string.settings_font_size_value, percent));
    }

    private void showTimeoutDialog() {
        final Context context = getActivity();
        int current = Sets.getInteger(Const.SET_TIMEOUT, 30, context);
        CharSequence[] items = new CharSequence[TIMEOUT_VALUES.length];
        int checked = -1;
        for (int i = 0; i < TIMEOUT_VALUES.length; i++) {
            items[i] = getString(R.string.settings_timeout_value, TIMEOUT_VALUES[i]);
            if (TIMEOUT_VALUES[i] == current)
                checked = i;
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.settings_timeout)
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    Sets.setSetting(Const.SET_TIMEOUT, TIMEOUT_VALUES[which], context);
                    NetUtils.updateNetworkType(context);
                    tvTimeoutValue.setText(items[which]);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.settings_btn_cancel, null)
                .show();
    }

    /**
     * Empties the cache folder and tells how much was freed. Song texts kept forever live in
     * another folder and stay.
     */
    private void clearCache() {
        Context context = getActivity();
        long freed = FileUtils.ForceRemoveDir(FileUtils.getCachePath(context));
        new CustomToast(context).show(
                getString(R.string.settings_msg_cache_cleared, Utils.convertBytesToReadableSize(freed)), false);
    }

    /**
     * Clears every setting. The install and version marks are kept, so the next start is not
     * taken for a first run. The night mode falls back to its default at once.
     */
    private void resetSettings() {
        Context context = getActivity();
        int version = Sets.getInteger("app_version", 0, context);
        Sets.clearSettings(context);
        Sets.setSetting("app_installed", true, context);
        Sets.setSetting("app_version", version, context);

        NetUtils.updateNetworkType(context);
        updateViews();
        new CustomToast(context).show(R.string.settings_msg_reset, false);
        AppCompatDelegate.setDefaultNightMode(NightUtils.getCurrentNightMode());
    }

    private static int getNightModeName(int mode) {
        switch (mode) {
            case AppCompatDelegate.MODE_NIGHT_YES:
                return R.string.settings_night_mode_on;
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                return R.string.settings_night_mode_system;
            case AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY:
                return R.string.settings_night_mode_battery;
            default:
                return R.string.settings_night_mode_off;
        }
    }

    /**
     * Writes the name of the current night mode into the label.
     */
    public static void updateNightModeStateTitle(TextView label) {
        if (label == null)
            return;
        label.setText(getNightModeName(NightUtils.getCurrentNightMode()));
    }

    /**
     * Offers off, on, follow the system and battery saver; the choice is stored and applied by
     * NightUtils.setNightMode, then the label shows it.
     */
    public static void showNightModeDialog(FragmentActivity activity, final TextView label) {
        CharSequence[] items = new CharSequence[NIGHT_MODES.length];
        int current = NightUtils.getCurrentNightMode();
        int checked = -1;
        for (int i = 0; i < NIGHT_MODES.length; i++) {
            items[i] = activity.getString(getNightModeName(NIGHT_MODES[i]));
            if (NIGHT_MODES[i] == current)
                checked = i;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_night_mode)
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    // Dismissed first: applying the mode may recreate the activity.
                    dialog.dismiss();
                    NightUtils.setNightMode(NIGHT_MODES[which]);
                    updateNightModeStateTitle(label);
                })
                .setNegativeButton(R.string.settings_btn_cancel, null)
                .show();
    }
}
