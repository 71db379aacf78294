package org.acra.dialog;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int font = 2130968863;
        public static final int fontProviderAuthority = 2130968865;
        public static final int fontProviderCerts = 2130968866;
        public static final int fontProviderFetchStrategy = 2130968867;
        public static final int fontProviderFetchTimeout = 2130968868;
        public static final int fontProviderPackage = 2130968869;
        public static final int fontProviderQuery = 2130968870;
        public static final int fontStyle = 2130968871;
        public static final int fontWeight = 2130968873;
    }
    public static final class bool {
        private bool() {}

        public static final int abc_action_bar_embed_tabs = 2131034112;
    }
    public static final class color {
        private color() {}

        public static final int notification_action_color_filter = 2131100135;
        public static final int notification_icon_bg_color = 2131100136;
        public static final int ripple_material_light = 2131100147;
        public static final int secondary_text_default_material_light = 2131100149;
    }
    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 2131165271;
        public static final int compat_button_inset_vertical_material = 2131165272;
        public static final int compat_button_padding_horizontal_material = 2131165273;
        public static final int compat_button_padding_vertical_material = 2131165274;
        public static final int compat_control_corner_material = 2131165275;
        public static final int notification_action_icon_size = 2131165499;
        public static final int notification_action_text_size = 2131165500;
        public static final int notification_big_circle_margin = 2131165501;
        public static final int notification_content_margin_start = 2131165502;
        public static final int notification_large_icon_height = 2131165503;
        public static final int notification_large_icon_width = 2131165504;
        public static final int notification_main_column_padding_top = 2131165505;
        public static final int notification_media_narrow_margin = 2131165506;
        public static final int notification_right_icon_size = 2131165507;
        public static final int notification_right_side_padding_top = 2131165508;
        public static final int notification_small_icon_background_padding = 2131165509;
        public static final int notification_small_icon_size_as_large = 2131165510;
        public static final int notification_subtext_size = 2131165511;
        public static final int notification_top_pad = 2131165512;
        public static final int notification_top_pad_large_text = 2131165513;
    }
    public static final class drawable {
        private drawable() {}

        public static final int notification_action_background = 2131230904;
        public static final int notification_bg = 2131230905;
        public static final int notification_bg_low = 2131230906;
        public static final int notification_bg_low_normal = 2131230907;
        public static final int notification_bg_low_pressed = 2131230908;
        public static final int notification_bg_normal = 2131230909;
        public static final int notification_bg_normal_pressed = 2131230910;
        public static final int notification_icon_background = 2131230911;
        public static final int notification_template_icon_bg = 2131230912;
        public static final int notification_template_icon_low_bg = 2131230913;
        public static final int notification_tile_bg = 2131230914;
        public static final int notify_panel_notification_icon_bg = 2131230915;
    }
    public static final class id {
        private id() {}

        public static final int action_container = 2131296318;
        public static final int action_divider = 2131296321;
        public static final int action_image = 2131296323;
        public static final int action_text = 2131296335;
        public static final int actions = 2131296337;
        public static final int async = 2131296349;
        public static final int blocking = 2131296352;
        public static final int chronometer = 2131296392;
        public static final int forever = 2131296446;
        public static final int icon = 2131296458;
        public static final int icon_group = 2131296459;
        public static final int info = 2131296469;
        public static final int italic = 2131296471;
        public static final int line1 = 2131296495;
        public static final int line3 = 2131296496;
        public static final int normal = 2131296563;
        public static final int notification_background = 2131296564;
        public static final int notification_main_column = 2131296565;
        public static final int notification_main_column_container = 2131296566;
        public static final int right_icon = 2131296594;
        public static final int right_side = 2131296595;
        public static final int tag_transition_group = 2131296671;
        public static final int text = 2131296676;
        public static final int text2 = 2131296677;
        public static final int time = 2131296702;
        public static final int title = 2131296703;
    }
    public static final class integer {
        private integer() {}

        public static final int status_bar_notification_info_maxnum = 2131361814;
    }
    public static final class layout {
        private layout() {}

        public static final int notification_action = 2131492967;
        public static final int notification_action_tombstone = 2131492968;
        public static final int notification_template_custom_big = 2131492975;
        public static final int notification_template_icon_group = 2131492976;
        public static final int notification_template_part_chronometer = 2131492980;
        public static final int notification_template_part_time = 2131492981;
    }
    public static final class string {
        private string() {}

        public static final int status_bar_notification_info_overflow = 2131689698;
    }
    public static final class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification = 2131755351;
        public static final int TextAppearance_Compat_Notification_Info = 2131755352;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755354;
        public static final int TextAppearance_Compat_Notification_Time = 2131755357;
        public static final int TextAppearance_Compat_Notification_Title = 2131755359;
        public static final int Widget_Compat_NotificationActionContainer = 2131755584;
        public static final int Widget_Compat_NotificationActionText = 2131755585;
    }
    public static final class styleable {
        private styleable() {}

        public static final int[] FontFamily = { 2130968865, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870 };
        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968863, 2130968871, 2130968872, 2130968873, 2130969186 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
