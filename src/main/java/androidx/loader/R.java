package androidx.loader;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 0x7f010002;
        public static int font = 0x7f01000e;
        public static int fontProviderAuthority = 0x7f01000f;
        public static int fontProviderCerts = 0x7f010010;
        public static int fontProviderFetchStrategy = 0x7f010012;
        public static int fontProviderFetchTimeout = 0x7f010013;
        public static int fontProviderPackage = 0x7f010014;
        public static int fontProviderQuery = 0x7f010015;
        public static int fontStyle = 0x7f010017;
        public static int fontVariationSettings = 0x7f010018;
        public static int fontWeight = 0x7f010019;
        public static int ttcIndex = 0x7f01002f;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 0x7f030005;
        public static int notification_icon_bg_color = 0x7f030006;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0x7f040000;
        public static int compat_button_inset_vertical_material = 0x7f040001;
        public static int compat_button_padding_horizontal_material = 0x7f040002;
        public static int compat_button_padding_vertical_material = 0x7f040003;
        public static int compat_control_corner_material = 0x7f040004;
        public static int compat_notification_large_icon_max_height = 0x7f040005;
        public static int compat_notification_large_icon_max_width = 0x7f040006;
        public static int notification_action_icon_size = 0x7f040007;
        public static int notification_action_text_size = 0x7f040008;
        public static int notification_big_circle_margin = 0x7f040009;
        public static int notification_content_margin_start = 0x7f04000a;
        public static int notification_large_icon_height = 0x7f04000b;
        public static int notification_large_icon_width = 0x7f04000c;
        public static int notification_main_column_padding_top = 0x7f04000d;
        public static int notification_media_narrow_margin = 0x7f04000e;
        public static int notification_right_icon_size = 0x7f04000f;
        public static int notification_right_side_padding_top = 0x7f040010;
        public static int notification_small_icon_background_padding = 0x7f040011;
        public static int notification_small_icon_size_as_large = 0x7f040012;
        public static int notification_subtext_size = 0x7f040013;
        public static int notification_top_pad = 0x7f040014;
        public static int notification_top_pad_large_text = 0x7f040015;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 0x7f050013;
        public static int notification_bg = 0x7f050014;
        public static int notification_bg_low = 0x7f050015;
        public static int notification_bg_low_normal = 0x7f050016;
        public static int notification_bg_low_pressed = 0x7f050017;
        public static int notification_bg_normal = 0x7f050018;
        public static int notification_bg_normal_pressed = 0x7f050019;
        public static int notification_icon_background = 0x7f05001a;
        public static int notification_template_icon_bg = 0x7f05001c;
        public static int notification_template_icon_low_bg = 0x7f05001d;
        public static int notification_tile_bg = 0x7f05001e;
        public static int notify_panel_notification_icon_bg = 0x7f05001f;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 0x7f060021;
        public static int action_divider = 0x7f060022;
        public static int action_image = 0x7f060023;
        public static int action_text = 0x7f060024;
        public static int actions = 0x7f060025;
        public static int async = 0x7f06002c;
        public static int blocking = 0x7f06002e;
        public static int chronometer = 0x7f060030;
        public static int forever = 0x7f060038;
        public static int icon = 0x7f06003e;
        public static int icon_group = 0x7f06003f;
        public static int info = 0x7f060040;
        public static int italic = 0x7f060043;
        public static int line1 = 0x7f060045;
        public static int line3 = 0x7f060046;
        public static int normal = 0x7f06004a;
        public static int notification_background = 0x7f06004b;
        public static int notification_main_column = 0x7f06004c;
        public static int notification_main_column_container = 0x7f06004d;
        public static int right_icon = 0x7f060051;
        public static int right_side = 0x7f060052;
        public static int tag_transition_group = 0x7f060062;
        public static int tag_unhandled_key_event_manager = 0x7f060063;
        public static int tag_unhandled_key_listeners = 0x7f060064;
        public static int text = 0x7f060066;
        public static int text2 = 0x7f060067;
        public static int time = 0x7f060068;
        public static int title = 0x7f060069;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 0x7f070001;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 0x7f080003;
        public static int notification_action_tombstone = 0x7f080004;
        public static int notification_template_custom_big = 0x7f080005;
        public static int notification_template_icon_group = 0x7f080006;
        public static int notification_template_part_chronometer = 0x7f080007;
        public static int notification_template_part_time = 0x7f080008;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 0x7f0a00bb;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 0x7f0b0004;
        public static int TextAppearance_Compat_Notification_Info = 0x7f0b0005;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f0b0006;
        public static int TextAppearance_Compat_Notification_Time = 0x7f0b0007;
        public static int TextAppearance_Compat_Notification_Title = 0x7f0b0008;
        public static int Widget_Compat_NotificationActionContainer = 0x7f0b000a;
        public static int Widget_Compat_NotificationActionText = 0x7f0b000b;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 0x00000003;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int ColorStateListItem_android_lStar = 0x00000002;
        public static int ColorStateListItem_lStar = 0x00000004;
        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFallbackQuery = 0x00000002;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000003;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000004;
        public static int FontFamily_fontProviderPackage = 0x00000005;
        public static int FontFamily_fontProviderQuery = 0x00000006;
        public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;
        public static int GradientColorItem_android_color = 0x00000000;
        public static int GradientColorItem_android_offset = 0x00000001;
        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0x00000000;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;
        public static int[] ColorStateListItem = new int[] {16843173, 16843551, 16844359, 2130771970, 2130771995};
        public static int[] FontFamily = new int[] {2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990};
        public static int[] FontFamilyFont = new int[] {16844082, 16844083, 16844095, 16844143, 16844144, 2130771982, 2130771991, 2130771992, 2130771993, 2130772015};
        public static int[] GradientColor = new int[] {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = new int[] {16843173, 16844052};

        private styleable() {
        }
    }
}
