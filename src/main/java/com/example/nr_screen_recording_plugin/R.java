package com.example.nr_screen_recording_plugin;

public final class R {
    private R() {}

    public static final class attr {
        public static final int activityAction = 2130903081;
        public static final int activityName = 2130903083;
        public static final int alpha = 2130903124;
        public static final int alwaysExpand = 2130903127;
        public static final int clearTop = 2130903324;
        public static final int finishPrimaryWithSecondary = 2130903609;
        public static final int finishSecondaryWithPrimary = 2130903610;
        public static final int font = 2130903647;
        public static final int fontProviderAuthority = 2130903649;
        public static final int fontProviderCerts = 2130903650;
        public static final int fontProviderFetchStrategy = 2130903652;
        public static final int fontProviderFetchTimeout = 2130903653;
        public static final int fontProviderPackage = 2130903654;
        public static final int fontProviderQuery = 2130903655;
        public static final int fontProviderSystemFontFamily = 2130903656;
        public static final int fontStyle = 2130903657;
        public static final int fontVariationSettings = 2130903658;
        public static final int fontWeight = 2130903659;
        public static final int nestedScrollViewStyle = 2130904054;
        public static final int placeholderActivityName = 2130904099;
        public static final int primaryActivityName = 2130904117;
        public static final int queryPatterns = 2130904128;
        public static final int secondaryActivityAction = 2130904201;
        public static final int secondaryActivityName = 2130904202;
        public static final int shortcutMatchRequired = 2130904230;
        public static final int splitLayoutDirection = 2130904276;
        public static final int splitMinSmallestWidth = 2130904277;
        public static final int splitMinWidth = 2130904278;
        public static final int splitRatio = 2130904279;
        public static final int ttcIndex = 2130904516;

        private attr() {}

    }

    public static final class color {
        public static final int androidx_core_ripple_material_light = 2131034179;
        public static final int androidx_core_secondary_text_default_material_light = 2131034180;
        public static final int notification_action_color_filter = 2131034937;
        public static final int notification_icon_bg_color = 2131034938;
        public static final int ripple_material_light = 2131034949;
        public static final int secondary_text_default_material_light = 2131034959;

        private color() {}

    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099742;
        public static final int compat_button_inset_vertical_material = 2131099743;
        public static final int compat_button_padding_horizontal_material = 2131099744;
        public static final int compat_button_padding_vertical_material = 2131099745;
        public static final int compat_control_corner_material = 2131099746;
        public static final int compat_notification_large_icon_max_height = 2131099747;
        public static final int compat_notification_large_icon_max_width = 2131099748;
        public static final int notification_action_icon_size = 2131100465;
        public static final int notification_action_text_size = 2131100466;
        public static final int notification_big_circle_margin = 2131100467;
        public static final int notification_content_margin_start = 2131100468;
        public static final int notification_large_icon_height = 2131100469;
        public static final int notification_large_icon_width = 2131100470;
        public static final int notification_main_column_padding_top = 2131100471;
        public static final int notification_media_narrow_margin = 2131100472;
        public static final int notification_right_icon_size = 2131100473;
        public static final int notification_right_side_padding_top = 2131100474;
        public static final int notification_small_icon_background_padding = 2131100475;
        public static final int notification_small_icon_size_as_large = 2131100476;
        public static final int notification_subtext_size = 2131100477;
        public static final int notification_top_pad = 2131100478;
        public static final int notification_top_pad_large_text = 2131100479;

        private dimen() {}

    }

    public static final class drawable {
        public static final int ic_stat_recording;
        public static final int icon_back_light = 2131165426;
        public static final int launch_background = 2131165435;
        public static final int notification_action_background = 2131165506;
        public static final int notification_bg = 2131165507;
        public static final int notification_bg_low = 2131165508;
        public static final int notification_bg_low_normal = 2131165509;
        public static final int notification_bg_low_pressed = 2131165510;
        public static final int notification_bg_normal = 2131165511;
        public static final int notification_bg_normal_pressed = 2131165512;
        public static final int notification_icon_background = 2131165513;
        public static final int notification_template_icon_bg = 2131165515;
        public static final int notification_template_icon_low_bg = 2131165516;
        public static final int notification_tile_bg = 2131165517;
        public static final int notify_panel_notification_icon_bg = 2131165518;

        static {
            ic_stat_recording = 2131165423;
        }

        private drawable() {}

    }

    public static final class id {
        public static final int accessibility_action_clickable_span = 2131230736;
        public static final int accessibility_custom_action_0 = 2131230740;
        public static final int accessibility_custom_action_1 = 2131230741;
        public static final int accessibility_custom_action_10 = 2131230742;
        public static final int accessibility_custom_action_11 = 2131230743;
        public static final int accessibility_custom_action_12 = 2131230744;
        public static final int accessibility_custom_action_13 = 2131230745;
        public static final int accessibility_custom_action_14 = 2131230746;
        public static final int accessibility_custom_action_15 = 2131230747;
        public static final int accessibility_custom_action_16 = 2131230748;
        public static final int accessibility_custom_action_17 = 2131230749;
        public static final int accessibility_custom_action_18 = 2131230750;
        public static final int accessibility_custom_action_19 = 2131230751;
        public static final int accessibility_custom_action_2 = 2131230752;
        public static final int accessibility_custom_action_20 = 2131230753;
        public static final int accessibility_custom_action_21 = 2131230754;
        public static final int accessibility_custom_action_22 = 2131230755;
        public static final int accessibility_custom_action_23 = 2131230756;
        public static final int accessibility_custom_action_24 = 2131230757;
        public static final int accessibility_custom_action_25 = 2131230758;
        public static final int accessibility_custom_action_26 = 2131230759;
        public static final int accessibility_custom_action_27 = 2131230760;
        public static final int accessibility_custom_action_28 = 2131230761;
        public static final int accessibility_custom_action_29 = 2131230762;
        public static final int accessibility_custom_action_3 = 2131230763;
        public static final int accessibility_custom_action_30 = 2131230764;
        public static final int accessibility_custom_action_31 = 2131230765;
        public static final int accessibility_custom_action_4 = 2131230766;
        public static final int accessibility_custom_action_5 = 2131230767;
        public static final int accessibility_custom_action_6 = 2131230768;
        public static final int accessibility_custom_action_7 = 2131230769;
        public static final int accessibility_custom_action_8 = 2131230770;
        public static final int accessibility_custom_action_9 = 2131230771;
        public static final int action_container = 2131230791;
        public static final int action_divider = 2131230793;
        public static final int action_image = 2131230796;
        public static final int action_text = 2131230804;
        public static final int actions = 2131230805;
        public static final int androidx_window_activity_scope = 2131230863;
        public static final int async = 2131230870;
        public static final int back_button;
        public static final int blocking = 2131230895;
        public static final int chronometer = 2131230939;
        public static final int dialog_button = 2131231002;
        public static final int forever = 2131231064;
        public static final int icon = 2131231092;
        public static final int icon_group = 2131231093;
        public static final int info = 2131231110;
        public static final int italic = 2131231119;
        public static final int line1 = 2131231152;
        public static final int line3 = 2131231153;
        public static final int locale = 2131231177;
        public static final int ltr = 2131231182;
        public static final int normal = 2131231272;
        public static final int notification_background = 2131231274;
        public static final int notification_main_column = 2131231275;
        public static final int notification_main_column_container = 2131231276;
        public static final int path_text;
        public static final int right_icon = 2131231362;
        public static final int right_side = 2131231363;
        public static final int rtl = 2131231380;
        public static final int share_button;
        public static final int tag_accessibility_actions = 2131231475;
        public static final int tag_accessibility_clickable_spans = 2131231476;
        public static final int tag_accessibility_heading = 2131231477;
        public static final int tag_accessibility_pane_title = 2131231478;
        public static final int tag_on_apply_window_listener = 2131231479;
        public static final int tag_on_receive_content_listener = 2131231480;
        public static final int tag_on_receive_content_mime_types = 2131231481;
        public static final int tag_screen_reader_focusable = 2131231482;
        public static final int tag_state_description = 2131231483;
        public static final int tag_transition_group = 2131231484;
        public static final int tag_unhandled_key_event_manager = 2131231485;
        public static final int tag_unhandled_key_listeners = 2131231486;
        public static final int tag_window_insets_animation_callback = 2131231487;
        public static final int text = 2131231489;
        public static final int text2 = 2131231490;
        public static final int time = 2131231515;
        public static final int title = 2131231517;
        public static final int video_view;

        static {
            back_button = 2131230883;
            path_text = 2131231330;
            share_button = 2131231414;
            video_view = 2131231564;
        }

        private id() {}

    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131296328;

        private integer() {}

    }

    public static final class layout {
        public static final int activity_preview;
        public static final int custom_dialog = 2131427417;
        public static final int notification_action = 2131427509;
        public static final int notification_action_tombstone = 2131427510;
        public static final int notification_template_custom_big = 2131427517;
        public static final int notification_template_icon_group = 2131427518;
        public static final int notification_template_part_chronometer = 2131427522;
        public static final int notification_template_part_time = 2131427523;

        static {
            activity_preview = 2131427360;
        }

        private layout() {}

    }

    public static final class string {
        public static final int j3_recorder_saved_file;
        public static final int j3_recorder_saving_file;
        public static final int status_bar_notification_info_overflow = 2131821288;

        static {
            j3_recorder_saved_file = 2131821040;
            j3_recorder_saving_file = 2131821041;
        }

        private string() {}

    }

    public static final class style {
        public static final int LaunchTheme = 2131886392;
        public static final int NormalTheme = 2131886419;
        public static final int TextAppearance_Compat_Notification = 2131886577;
        public static final int TextAppearance_Compat_Notification_Info = 2131886578;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886580;
        public static final int TextAppearance_Compat_Notification_Time = 2131886583;
        public static final int TextAppearance_Compat_Notification_Title = 2131886585;
        public static final int Widget_Compat_NotificationActionContainer = 2131886990;
        public static final int Widget_Compat_NotificationActionText = 2131886991;

        private style() {}

    }

    public static final class styleable {
        public static final int[] ActivityFilter = {2130903081, 2130903083};
        public static final int ActivityFilter_activityAction = 0;
        public static final int ActivityFilter_activityName = 1;
        public static final int[] ActivityRule = {2130903127};
        public static final int ActivityRule_alwaysExpand = 0;
        public static final int[] Capability = {2130904128, 2130904230};
        public static final int Capability_queryPatterns = 0;
        public static final int Capability_shortcutMatchRequired = 1;
        public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130903124, 2130903776};
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int[] FontFamily = {2130903649, 2130903650, 2130903651, 2130903652, 2130903653, 2130903654,
                2130903655, 2130903656};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903647,
                2130903657, 2130903658, 2130903659, 2130904516};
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
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
                16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem = {16843173, 16844052};
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] SplitPairFilter = {2130904117, 2130904201, 2130904202};
        public static final int SplitPairFilter_primaryActivityName = 0;
        public static final int SplitPairFilter_secondaryActivityAction = 1;
        public static final int SplitPairFilter_secondaryActivityName = 2;
        public static final int[] SplitPairRule = {2130903324, 2130903609, 2130903610, 2130904276, 2130904277,
                2130904278, 2130904279};
        public static final int SplitPairRule_clearTop = 0;
        public static final int SplitPairRule_finishPrimaryWithSecondary = 1;
        public static final int SplitPairRule_finishSecondaryWithPrimary = 2;
        public static final int SplitPairRule_splitLayoutDirection = 3;
        public static final int SplitPairRule_splitMinSmallestWidth = 4;
        public static final int SplitPairRule_splitMinWidth = 5;
        public static final int SplitPairRule_splitRatio = 6;
        public static final int[] SplitPlaceholderRule = {2130904099, 2130904276, 2130904277, 2130904278, 2130904279};
        public static final int SplitPlaceholderRule_placeholderActivityName = 0;
        public static final int SplitPlaceholderRule_splitLayoutDirection = 1;
        public static final int SplitPlaceholderRule_splitMinSmallestWidth = 2;
        public static final int SplitPlaceholderRule_splitMinWidth = 3;
        public static final int SplitPlaceholderRule_splitRatio = 4;

        private styleable() {}

    }
}
