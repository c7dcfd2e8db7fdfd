package uk.co.pelvirel.murtapp;

public final class R {
    private R() {}

    public static final class color {
        public static int murt_blue = 2131034872;
        public static int murt_card = 2131034873;
        public static int murt_card_light = 2131034874;
        public static int murt_cream = 2131034875;
        public static int murt_error = 2131034876;
        public static int murt_ink = 2131034877;
        public static int murt_navy = 2131034878;
        public static int murt_teal = 2131034879;

        private color() {}
    }

    public static final class drawable {
        public static int bg_loading_overlay = 2131165305;
        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;
        public static int ic_launcher_monochrome = 2131165352;
        public static int ic_murt_mark = 2131165360;

        private drawable() {}
    }

    public static final class id {
        public static int contentContainer = 2131230851;
        public static int customViewContainer = 2131230862;
        public static int diagnosticsText = 2131230877;
        public static int errorOverlay = 2131230908;
        public static int errorSettingsButton = 2131230909;
        public static int errorSubtitle = 2131230910;
        public static int errorTitle = 2131230911;
        public static int grantsContainer = 2131230936;
        public static int grantsText = 2131230937;
        public static int loadingOverlay = 2131230979;
        public static int loadingSubtitle = 2131230980;
        public static int openAppSettingsButton = 2131231062;
        public static int originText = 2131231077;
        public static int pageProgress = 2131231082;
        public static int reloadStartUrlButton = 2131231102;
        public static int requestLocationButton = 2131231104;
        public static int requestNotificationButton = 2131231105;
        public static int resetUrlButton = 2131231106;
        public static int retryButton = 2131231107;
        public static int revokeButton = 2131231109;
        public static int root = 2131231114;
        public static int saveUrlButton = 2131231117;
        public static int settingsContainer = 2131231141;
        public static int settingsGestureZone = 2131231142;
        public static int startUrlInput = 2131231173;
        public static int startUrlLayout = 2131231174;
        public static int statusBridge = 2131231178;
        public static int statusKeepAwake = 2131231179;
        public static int statusLocation = 2131231180;
        public static int statusNotifications = 2131231181;
        public static int statusVibration = 2131231182;
        public static int testJsBridgeButton = 2131231202;
        public static int testKeepAwakeButton = 2131231203;
        public static int testLocationButton = 2131231204;
        public static int testNotificationButton = 2131231205;
        public static int testVibrationButton = 2131231206;
        public static int toolbar = 2131231228;
        public static int webView = 2131231258;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int fragment_settings = 2131427373;
        public static int item_origin_grant = 2131427376;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_app_icon = 2131558400;
        public static int ic_app_icon_round = 2131558401;
        public static int ic_launcher = 2131558402;
        public static int ic_launcher_round = 2131558403;

        private mipmap() {}
    }

    public static final class string {
        public static int allow = 2131689499;
        public static int allow_once = 2131689500;
        public static int app_name = 2131689502;
        public static int current_status = 2131689539;
        public static int default_start_url = 2131689540;
        public static int deny = 2131689541;
        public static int error_loading_subtitle = 2131689544;
        public static int error_loading_title = 2131689545;
        public static int grant_dialog_title = 2131689549;
        public static int loading_subtitle = 2131689553;
        public static int loading_title = 2131689554;
        public static int native_bridge_subtitle = 2131689655;
        public static int native_bridge_title = 2131689656;
        public static int notification_channel_alerts_desc = 2131689657;
        public static int notification_channel_alerts_name = 2131689658;
        public static int notification_channel_default_desc = 2131689659;
        public static int notification_channel_default_name = 2131689660;
        public static int open_settings = 2131689661;
        public static int reload_now = 2131689667;
        public static int remember_choice = 2131689668;
        public static int reset_default = 2131689669;
        public static int retry = 2131689670;
        public static int sample_notification_body = 2131689671;
        public static int sample_notification_title = 2131689672;
        public static int save_url = 2131689673;
        public static int settings_hint = 2131689678;
        public static int settings_title = 2131689679;

        private string() {}
    }

    public static final class style {
        public static int Theme_MurtApp = 2131755636;
        public static int Widget_MurtApp_CardView = 2131756134;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;

        private xml() {}
    }
}
