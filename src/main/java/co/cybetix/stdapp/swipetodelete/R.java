package co.cybetix.stdapp.swipetodelete;

public final class R {
    public static final class attr {
        public static final int fastScrollEnabled = 2130968714;
        public static final int fastScrollHorizontalThumbDrawable = 2130968715;
        public static final int fastScrollHorizontalTrackDrawable = 2130968716;
        public static final int fastScrollVerticalThumbDrawable = 2130968717;
        public static final int fastScrollVerticalTrackDrawable = 2130968718;
        public static final int font = 2130968719;
        public static final int fontProviderAuthority = 2130968722;
        public static final int fontProviderCerts = 2130968723;
        public static final int fontProviderFetchStrategy = 2130968724;
        public static final int fontProviderFetchTimeout = 2130968725;
        public static final int fontProviderPackage = 2130968726;
        public static final int fontProviderQuery = 2130968727;
        public static final int fontStyle = 2130968728;
        public static final int fontWeight = 2130968729;
        public static final int layoutManager = 2130968757;
        public static final int reverseLayout = 2130968859;
        public static final int spanCount = 2130968874;
        public static final int stackFromEnd = 2130968880;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }
    public static final class color {
        public static final int notification_action_color_filter = 2131099746;
        public static final int notification_icon_bg_color = 2131099747;
        public static final int ripple_material_light = 2131099759;
        public static final int secondary_text_default_material_light = 2131099761;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165260;
        public static final int compat_button_inset_vertical_material = 2131165261;
        public static final int compat_button_padding_horizontal_material = 2131165262;
        public static final int compat_button_padding_vertical_material = 2131165263;
        public static final int compat_control_corner_material = 2131165264;
        public static final int fastscroll_default_thickness = 2131165306;
        public static final int fastscroll_margin = 2131165307;
        public static final int fastscroll_minimum_range = 2131165308;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165316;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165317;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165318;
        public static final int notification_action_icon_size = 2131165320;
        public static final int notification_action_text_size = 2131165321;
        public static final int notification_big_circle_margin = 2131165322;
        public static final int notification_content_margin_start = 2131165323;
        public static final int notification_large_icon_height = 2131165324;
        public static final int notification_large_icon_width = 2131165325;
        public static final int notification_main_column_padding_top = 2131165326;
        public static final int notification_media_narrow_margin = 2131165327;
        public static final int notification_right_icon_size = 2131165328;
        public static final int notification_right_side_padding_top = 2131165329;
        public static final int notification_small_icon_background_padding = 2131165330;
        public static final int notification_small_icon_size_as_large = 2131165331;
        public static final int notification_subtext_size = 2131165332;
        public static final int notification_top_pad = 2131165333;
        public static final int notification_top_pad_large_text = 2131165334;
    }
    public static final class drawable {
        public static final int notification_action_background = 2131230868;
        public static final int notification_bg = 2131230869;
        public static final int notification_bg_low = 2131230870;
        public static final int notification_bg_low_normal = 2131230871;
        public static final int notification_bg_low_pressed = 2131230872;
        public static final int notification_bg_normal = 2131230873;
        public static final int notification_bg_normal_pressed = 2131230874;
        public static final int notification_icon_background = 2131230875;
        public static final int notification_template_icon_bg = 2131230876;
        public static final int notification_template_icon_low_bg = 2131230877;
        public static final int notification_tile_bg = 2131230878;
        public static final int notify_panel_notification_icon_bg = 2131230879;
    }
    public static final class id {
        public static final int action_container = 2131296271;
        public static final int action_divider = 2131296273;
        public static final int action_image = 2131296275;
        public static final int action_text = 2131296284;
        public static final int actions = 2131296285;
        public static final int async = 2131296291;
        public static final int blocking = 2131296295;
        public static final int chronometer = 2131296332;
        public static final int forever = 2131296387;
        public static final int icon = 2131296403;
        public static final int icon_group = 2131296404;
        public static final int info = 2131296423;
        public static final int italic = 2131296433;
        public static final int item_touch_helper_previous_elevation = 2131296436;
        public static final int line1 = 2131296464;
        public static final int line3 = 2131296465;
        public static final int normal = 2131296501;
        public static final int notification_background = 2131296502;
        public static final int notification_main_column = 2131296503;
        public static final int notification_main_column_container = 2131296504;
        public static final int right_icon = 2131296526;
        public static final int right_side = 2131296527;
        public static final int text = 2131296576;
        public static final int text2 = 2131296577;
        public static final int time = 2131296635;
        public static final int title = 2131296636;
    }
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361802;
    }
    public static final class layout {
        public static final int notification_action = 2131427424;
        public static final int notification_action_tombstone = 2131427425;
        public static final int notification_template_custom_big = 2131427432;
        public static final int notification_template_icon_group = 2131427433;
        public static final int notification_template_part_chronometer = 2131427437;
        public static final int notification_template_part_time = 2131427438;
    }
    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131624276;
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689749;
        public static final int TextAppearance_Compat_Notification_Info = 2131689750;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689752;
        public static final int TextAppearance_Compat_Notification_Time = 2131689755;
        public static final int TextAppearance_Compat_Notification_Title = 2131689757;
        public static final int Widget_Compat_NotificationActionContainer = 2131689875;
        public static final int Widget_Compat_NotificationActionText = 2131689876;
    }
    public static final class styleable {
        /**  Attributes that can be used with a FontFamily. &lt;p&gt;Includes the following declarations: &lt;ul&gt; &lt;li&gt;{@link #FontFamily_fontProviderAuthority co.cybetix.stdapp.swipetodelete:fontProviderAuthority}&lt;/li&gt; &lt;li&gt;{@link #FontFamily_fontProviderCerts co.cybetix.stdapp.swipetodelete:fontProviderCerts}&lt;/li&gt; &lt;li&gt;{@link #FontFamily_fontProviderFetchStrategy co.cybetix.stdapp.swipetodelete:fontProviderFetchStrategy}&lt;/li&gt; &lt;li&gt;{@link #FontFamily_fontProviderFetchTimeout co.cybetix.stdapp.swipetodelete:fontProviderFetchTimeout}&lt;/li&gt; &lt;li&gt;{@link #FontFamily_fontProviderPackage co.cybetix.stdapp.swipetodelete:fontProviderPackage}&lt;/li&gt; &lt;li&gt;{@link #FontFamily_fontProviderQuery co.cybetix.stdapp.swipetodelete:fontProviderQuery}&lt;/li&gt; &lt;/ul&gt; 
         */
        public static final int[] FontFamily = {2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**  Attributes that can be used with a FontFamilyFont. &lt;p&gt;Includes the following declarations: &lt;ul&gt; &lt;li&gt;{@link #FontFamilyFont_font co.cybetix.stdapp.swipetodelete:font}&lt;/li&gt; &lt;li&gt;{@link #FontFamilyFont_fontStyle co.cybetix.stdapp.swipetodelete:fontStyle}&lt;/li&gt; &lt;li&gt;{@link #FontFamilyFont_fontWeight co.cybetix.stdapp.swipetodelete:fontWeight}&lt;/li&gt; &lt;/ul&gt; 
         */
        public static final int[] FontFamilyFont = {2130968719, 2130968728, 2130968729};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        /**  Attributes that can be used with a RecyclerView. &lt;p&gt;Includes the following declarations: &lt;ul&gt; &lt;li&gt;{@link #RecyclerView_android_descendantFocusability android:descendantFocusability}&lt;/li&gt; &lt;li&gt;{@link #RecyclerView_android_orientation android:orientation}&lt;/li&gt; &lt;li&gt;{@link #RecyclerView_fastScrollEnabled co.cybetix.stdapp.swipetodelete:fastScrollEnabled}&lt;/li&gt; &lt;li&gt;{@link #RecyclerView_fastScrollHorizontalThumbDrawable co.cybetix.stdapp.swipetodelete:fastScrollHorizontalThumbDrawable}&lt;/li&gt; &lt;li&gt;{@link #RecyclerView_fastScrollHorizontalTrackDrawable co.cybetix.stdapp.swipetodelete:fastScrollHorizontalTrackDrawable}&lt;/li&gt; &lt;li&gt;{@link #RecyclerView_fastScrollVerticalThumbDrawable co.cybetix.stdapp.swipetodelete:fastScrollVerticalThumbDrawable}&lt;/li&gt; &lt;li&gt;{@link #RecyclerView_fastScrollVerticalTrackDrawable co.cybetix.stdapp.swipetodelete:fastScrollVerticalTrackDrawable}&lt;/li&gt; &lt;li&gt;{@link #RecyclerView_layoutManager co.cybetix.stdapp.swipetodelete:layoutManager}&lt;/li&gt; &lt;li&gt;{@link #RecyclerView_reverseLayout co.cybetix.stdapp.swipetodelete:reverseLayout}&lt;/li&gt; &lt;li&gt;{@link #RecyclerView_spanCount co.cybetix.stdapp.swipetodelete:spanCount}&lt;/li&gt; &lt;li&gt;{@link #RecyclerView_stackFromEnd co.cybetix.stdapp.swipetodelete:stackFromEnd}&lt;/li&gt; &lt;/ul&gt; 
         */
        public static final int[] RecyclerView = {16842948, 16842993, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968757, 2130968859, 2130968874, 2130968880};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
    }
}
