package android.support.compat;

public final class R
{
    public static final class styleable
    {
        public static final int ColorStateListItem_alpha;
        public static final int ColorStateListItem_android_alpha;
        public static final int ColorStateListItem_android_color;
        public static final int FontFamilyFont_android_font;
        public static final int FontFamilyFont_android_fontStyle;
        public static final int FontFamilyFont_android_fontVariationSettings;
        public static final int FontFamilyFont_android_fontWeight;
        public static final int FontFamilyFont_android_ttcIndex;
        public static final int FontFamilyFont_font;
        public static final int FontFamilyFont_fontStyle;
        public static final int FontFamilyFont_fontVariationSettings;
        public static final int FontFamilyFont_fontWeight;
        public static final int FontFamilyFont_ttcIndex;
        public static final int FontFamily_fontProviderAuthority;
        public static final int FontFamily_fontProviderCerts;
        public static final int FontFamily_fontProviderFetchStrategy;
        public static final int FontFamily_fontProviderFetchTimeout;
        public static final int FontFamily_fontProviderPackage;
        public static final int FontFamily_fontProviderQuery;
        public static final int GradientColorItem_android_color;
        public static final int GradientColorItem_android_offset;
        public static final int GradientColor_android_centerColor;
        public static final int GradientColor_android_centerX;
        public static final int GradientColor_android_centerY;
        public static final int GradientColor_android_endColor;
        public static final int GradientColor_android_endX;
        public static final int GradientColor_android_endY;
        public static final int GradientColor_android_gradientRadius;
        public static final int GradientColor_android_startColor;
        public static final int GradientColor_android_startX;
        public static final int GradientColor_android_startY;
        public static final int GradientColor_android_tileMode;
        public static final int GradientColor_android_type;
        public static final int[] ColorStateListItem;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        public static final int[] GradientColor;
        public static final int[] GradientColorItem;

        static
        {
            ColorStateListItem_alpha = 2;
            ColorStateListItem_android_alpha = 1;
            ColorStateListItem_android_color = 0;
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_fontVariationSettings = 4;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_android_ttcIndex = 3;
            FontFamilyFont_font = 6;
            FontFamilyFont_fontStyle = 5;
            FontFamilyFont_fontVariationSettings = 8;
            FontFamilyFont_fontWeight = 7;
            FontFamilyFont_ttcIndex = 9;
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 3;
            FontFamily_fontProviderFetchStrategy = 4;
            FontFamily_fontProviderFetchTimeout = 5;
            FontFamily_fontProviderPackage = 1;
            FontFamily_fontProviderQuery = 2;
            GradientColorItem_android_color = 0;
            GradientColorItem_android_offset = 1;
            GradientColor_android_centerColor = 7;
            GradientColor_android_centerX = 3;
            GradientColor_android_centerY = 4;
            GradientColor_android_endColor = 1;
            GradientColor_android_endX = 10;
            GradientColor_android_endY = 11;
            GradientColor_android_gradientRadius = 5;
            GradientColor_android_startColor = 0;
            GradientColor_android_startX = 8;
            GradientColor_android_startY = 9;
            GradientColor_android_tileMode = 6;
            GradientColor_android_type = 2;
            final int[] colorStateListItem = new int[3];
            colorStateListItem[0] = 16843173;
            colorStateListItem[1] = 16843551;
            colorStateListItem[2] = 2130772145;
            ColorStateListItem = colorStateListItem;
            final int[] fontFamily = new int[6];
            fontFamily[0] = 2130772164;
            fontFamily[1] = 2130772165;
            fontFamily[2] = 2130772166;
            fontFamily[3] = 2130772167;
            fontFamily[4] = 2130772168;
            fontFamily[5] = 2130772169;
            FontFamily = fontFamily;
            final int[] fontFamilyFont = new int[10];
            fontFamilyFont[0] = 16844082;
            fontFamilyFont[1] = 16844083;
            fontFamilyFont[2] = 16844095;
            fontFamilyFont[3] = 16844143;
            fontFamilyFont[4] = 16844144;
            fontFamilyFont[5] = 2130772170;
            fontFamilyFont[6] = 2130772171;
            fontFamilyFont[7] = 2130772172;
            fontFamilyFont[8] = 2130772173;
            fontFamilyFont[9] = 2130772174;
            FontFamilyFont = fontFamilyFont;
            final int[] gradientColor = new int[12];
            gradientColor[0] = 16843165;
            gradientColor[1] = 16843166;
            gradientColor[2] = 16843169;
            gradientColor[3] = 16843170;
            gradientColor[4] = 16843171;
            gradientColor[5] = 16843172;
            gradientColor[6] = 16843265;
            gradientColor[7] = 16843275;
            gradientColor[8] = 16844048;
            gradientColor[9] = 16844049;
            gradientColor[10] = 16844050;
            gradientColor[11] = 16844051;
            GradientColor = gradientColor;
            final int[] gradientColorItem = new int[2];
            gradientColorItem[0] = 16843173;
            gradientColorItem[1] = 16844052;
            GradientColorItem = gradientColorItem;
        }
    }

    public static final class id
    {
        public static final int action_container = 2131493062;
        public static final int action_divider = 2131493069;
        public static final int action_image = 2131493063;
        public static final int action_text = 2131493064;
        public static final int actions = 2131493078;
        public static final int async = 2131492914;
        public static final int blocking = 2131492915;
        public static final int chronometer = 2131493074;
        public static final int forever = 2131492916;
        public static final int icon = 2131492941;
        public static final int icon_group = 2131493079;
        public static final int info = 2131493075;
        public static final int italic = 2131492917;
        public static final int line1 = 2131492869;
        public static final int line3 = 2131492870;
        public static final int normal = 2131492882;
        public static final int notification_background = 2131493077;
        public static final int notification_main_column = 2131493071;
        public static final int notification_main_column_container = 2131493070;
        public static final int right_icon = 2131493076;
        public static final int right_side = 2131493072;
        public static final int tag_transition_group;
        public static final int tag_unhandled_key_event_manager;
        public static final int tag_unhandled_key_listeners;
        public static final int text = 2131492877;
        public static final int text2 = 2131492878;
        public static final int time = 2131493073;
        public static final int title = 2131492879;

        static
        {
            tag_transition_group = 2131492874;
            tag_unhandled_key_event_manager = 2131492875;
            tag_unhandled_key_listeners = 2131492876;
        }
    }

    public static final class dimen
    {
        public static final int compat_button_inset_horizontal_material = 2131230799;
        public static final int compat_button_inset_vertical_material = 2131230800;
        public static final int compat_button_padding_horizontal_material = 2131230801;
        public static final int compat_button_padding_vertical_material = 2131230802;
        public static final int compat_control_corner_material = 2131230803;
        public static final int compat_notification_large_icon_max_height;
        public static final int compat_notification_large_icon_max_width;
        public static final int notification_action_icon_size = 2131230815;
        public static final int notification_action_text_size = 2131230816;
        public static final int notification_big_circle_margin = 2131230817;
        public static final int notification_content_margin_start = 2131230737;
        public static final int notification_large_icon_height = 2131230818;
        public static final int notification_large_icon_width = 2131230819;
        public static final int notification_main_column_padding_top = 2131230738;
        public static final int notification_media_narrow_margin = 2131230739;
        public static final int notification_right_icon_size = 2131230820;
        public static final int notification_right_side_padding_top = 2131230735;
        public static final int notification_small_icon_background_padding = 2131230821;
        public static final int notification_small_icon_size_as_large = 2131230822;
        public static final int notification_subtext_size = 2131230823;
        public static final int notification_top_pad = 2131230824;
        public static final int notification_top_pad_large_text = 2131230825;

        static
        {
            compat_notification_large_icon_max_height = 2131230804;
            compat_notification_large_icon_max_width = 2131230805;
        }
    }

    public static final class attr
    {
        public static final int alpha;
        public static final int font = 2130772171;
        public static final int fontProviderAuthority = 2130772164;
        public static final int fontProviderCerts = 2130772167;
        public static final int fontProviderFetchStrategy = 2130772168;
        public static final int fontProviderFetchTimeout = 2130772169;
        public static final int fontProviderPackage = 2130772165;
        public static final int fontProviderQuery = 2130772166;
        public static final int fontStyle = 2130772170;
        public static final int fontVariationSettings = 2130772173;
        public static final int fontWeight = 2130772172;
        public static final int ttcIndex = 2130772174;

        static
        {
            alpha = 2130772145;
        }
    }
}
