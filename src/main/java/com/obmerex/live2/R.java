package com.obmerex.live2;

/**
 * Resource IDs for the application.
 */
public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}

        public static int app_icon_your_company = 2131165303;
        public static int baseline_close_fullscreen_24 = 2131165306;
        public static int baseline_fullscreen_24 = 2131165307;
        public static int baseline_fullscreen_exit_24 = 2131165308;
        public static int baseline_menu_24 = 2131165309;
        public static int baseline_play_circle_24 = 2131165310;
        public static int bg_play_button = 2131165311;
        public static int bg_progress_bar = 2131165312;
        public static int button_selector = 2131165321;
        public static int default_background = 2131165341;
        public static int h24 = 2131165349;
        public static int icon_tv = 2131165369;
        public static int live_icon = 2131165421;
        public static int loading = 2131165422;
        public static int logo = 2131165423;
        public static int logo1 = 2131165424;
        public static int mdp_logo = 2131165446;
        public static int movie = 2131165447;
        public static int playerview_default_bg = 2131165499;
        public static int playerview_focus = 2131165500;
        public static int playerview_focused_bg = 2131165501;
        public static int tab_background_selector = 2131165502;
        public static int textview_selector = 2131165504;
        public static int toast_background = 2131165505;
        public static int valid = 2131165508;
    }
    public static final class color {
        private color() {}

        public static int background_gradient_end = 2131034143;
        public static int background_gradient_start = 2131034144;
        public static int colorAccent = 2131034166;
        public static int colorDateLevel3 = 2131034167;
        public static int colorLevel1 = 2131034168;
        public static int colorLevel2 = 2131034169;
        public static int colorPrimary = 2131034170;
        public static int colorPrimaryDark = 2131034171;
        public static int default_background = 2131034183;
        public static int fastlane_background = 2131034228;
        public static int ic_banner_background = 2131034233;
        public static int ic_launcher_background = 2131034234;
        public static int search_opaque = 2131034955;
        public static int selected_background = 2131034960;
    }
    public static final class id {
        private id() {}

        public static int action_link = 2131296329;
        public static int action_logout = 2131296330;
        public static int action_privacy = 2131296336;
        public static int action_tnc = 2131296338;
        public static int appBarLayout = 2131296355;
        public static int appLogo = 2131296356;
        public static int appName = 2131296357;
        public static int backgroundImage = 2131296367;
        public static int blur_overlay = 2131296381;
        public static int browse_fragment = 2131296390;
        public static int btnLinkDevice = 2131296403;
        public static int btnLogin = 2131296404;
        public static int btnRegister = 2131296405;
        public static int btn_fullscreen = 2131296406;
        public static int btn_play = 2131296407;
        public static int cardView = 2131296415;
        public static int cardView2 = 2131296416;
        public static int card_description = 2131296417;
        public static int card_image = 2131296418;
        public static int card_start_date = 2131296419;
        public static int card_title = 2131296420;
        public static int cp_bg_view = 2131296463;
        public static int cp_cardview = 2131296464;
        public static int cp_title = 2131296465;
        public static int cp_view = 2131296466;
        public static int details_fragment = 2131296490;
        public static int etEmail = 2131296535;
        public static int etName = 2131296536;
        public static int etPassword = 2131296537;
        public static int etSecret = 2131296538;
        public static int fNodePlayer = 2131296544;
        public static int headerLayout = 2131296602;
        public static int iLoading = 2131296612;
        public static int imageView = 2131296620;
        public static int imageView2 = 2131296621;
        public static int imageView3 = 2131296622;
        public static int ivQrPlaystore = 2131296636;
        public static int llLevel1 = 2131296683;
        public static int llLevel2 = 2131296684;
        public static int main_browse_fragment = 2131296691;
        public static int progress = 2131296840;
        public static int recyclerView24Hour = 2131296846;
        public static int recyclerViewInPlay = 2131296847;
        public static int recyclerViewNextUp = 2131296848;
        public static int refresh24Hour = 2131296849;
        public static int refreshInPlay = 2131296850;
        public static int refreshNextUp = 2131296851;
        public static int tab_layout = 2131296941;
        public static int textView = 2131296962;
        public static int textView2 = 2131296963;
        public static int textView3 = 2131296964;
        public static int tilEmail = 2131296978;
        public static int tilName = 2131296979;
        public static int tilPassword = 2131296980;
        public static int tilSecret = 2131296981;
        public static int toast_text = 2131296989;
        public static int toolbar = 2131296991;
        public static int tv24HourEmpty = 2131297009;
        public static int tvAppName = 2131297010;
        public static int tvChannel = 2131297011;
        public static int tvCode = 2131297012;
        public static int tvExpired = 2131297013;
        public static int tvExpiredTitle = 2131297014;
        public static int tvInPlayEmpty = 2131297015;
        public static int tvLevel1 = 2131297016;
        public static int tvLevel2 = 2131297017;
        public static int tvLevel3Date = 2131297018;
        public static int tvLevel3Match = 2131297019;
        public static int tvLevel3Time = 2131297020;
        public static int tvNextUpEmpty = 2131297021;
        public static int tvOffline = 2131297022;
        public static int tvPolicy = 2131297023;
        public static int tvTerm = 2131297024;
        public static int tvVersion = 2131297025;
        public static int video_layout = 2131297033;
        public static int view_pager = 2131297037;
        public static int webrtc_webview = 2131297045;
        public static int webview = 2131297046;
    }
    public static final class layout {
        private layout() {}

        public static int activity_details = 2131492892;
        public static int activity_home = 2131492893;
        public static int activity_link_devices = 2131492894;
        public static int activity_live = 2131492895;
        public static int activity_login = 2131492896;
        public static int activity_main = 2131492897;
        public static int activity_register = 2131492898;
        public static int activity_splash = 2131492899;
        public static int activity_subscription = 2131492900;
        public static int activity_webview = 2131492901;
        public static int custom_card_tv = 2131492904;
        public static int custom_card_tv_live = 2131492905;
        public static int custom_toast = 2131492907;
        public static int dialog_loading = 2131492923;
        public static int fragment_home1 = 2131492924;
        public static int fragment_home2 = 2131492925;
        public static int fragment_home3 = 2131492926;
        public static int fragment_node_player = 2131492927;
        public static int fragment_oven_player = 2131492928;
        public static int fragment_rtmp = 2131492929;
        public static int item_level1 = 2131492932;
        public static int item_level2 = 2131492933;
        public static int item_level3 = 2131492934;
        public static int item_list_24hour = 2131492935;
        public static int play_button = 2131493062;
    }
    public static final class menu {
        private menu() {}

        public static int main_menu = 2131623936;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_banner = 2131689472;
        public static int ic_banner_foreground = 2131689473;
        public static int ic_launcher = 2131689474;
        public static int ic_launcher_foreground = 2131689475;
        public static int ic_launcher_round = 2131689476;
        public static int icon_tv = 2131689477;
    }
    public static final class string {
        private string() {}

        public static int app_name = 2131886108;
        public static int browse_title = 2131886116;
        public static int buy_1 = 2131886119;
        public static int buy_2 = 2131886120;
        public static int default_notification_channel_id = 2131886151;
        public static int dismiss_error = 2131886153;
        public static int error_fragment = 2131886155;
        public static int error_fragment_message = 2131886156;
        public static int error_message = 2131886158;
        public static int first_fragment_label = 2131886166;
        public static int grid_view = 2131886167;
        public static int hello_blank_fragment = 2131886168;
        public static int link_device = 2131886210;
        public static int logout = 2131886215;
        public static int lorem_ipsum = 2131886216;
        public static int message_logout = 2131886255;
        public static int movie = 2131886256;
        public static int next = 2131886321;
        public static int personal_settings = 2131886333;
        public static int previous = 2131886334;
        public static int privacy_policy = 2131886335;
        public static int related_movies = 2131886336;
        public static int rent_1 = 2131886337;
        public static int rent_2 = 2131886338;
        public static int second_fragment_label = 2131886343;
        public static int terms_conditions = 2131886347;
        public static int title_activity_login = 2131886348;
        public static int title_activity_main = 2131886349;
        public static int watch_trailer_1 = 2131886350;
        public static int watch_trailer_2 = 2131886351;
    }
    public static final class style {
        private style() {}

        public static int CustomBrowseTitle = 2131951906;
        public static int CustomButtonMobileStyle = 2131951907;
        public static int CustomButtonStyle = 2131951908;
        public static int CustomTabText = 2131951909;
        public static int CustomTextViewStyle = 2131951910;
        public static int Theme_App_leanback = 2131952173;
        public static int Theme_App_material = 2131952174;
        public static int Theme_App_normal = 2131952175;
    }
    public static final class xml {
        private xml() {}

        public static int network_security_config = 2132148225;
    }
}
