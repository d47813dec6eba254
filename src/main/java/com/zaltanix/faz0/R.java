package com.zaltanix.faz0;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001e;
        public static int activity_baglanti = 0x7f0b001c;
        public static int activity_konusma = 0x7f0b001d;
        public static int activity_menu = 0x7f0b001f;

        private layout() {}
    }

    public static final class drawable {
        public static int bg_card = 0x7f070079;
        public static int bg_dot = 0x7f07007b;
        public static int bg_card_primary = 0x7f07007a;
        public static int bg_icon_circle = 0x7f07007c;
        public static int bg_pill = 0x7f07007d;
        public static int bg_result_card = 0x7f07007e;
        public static int bg_round_button = 0x7f07007f;
        public static int bg_top_scrim = 0x7f070080;
        public static int ic_back = 0x7f07008f;
        public static int ic_chevron = 0x7f070096;
        public static int ic_data = 0x7f070099;
        public static int ic_hand = 0x7f07009c;
        public static int ic_hearing = 0x7f07009d;
        public static int ic_launcher = 0x7f07009f;
        public static int ic_tune = 0x7f0700a9;
        public static int ic_wifi = 0x7f0700aa;
        public static int recording_border = 0x7f0700f4;

        private drawable() {}
    }

    public static final class id {
        public static int previewView = 0x7f080197;
        public static int overlayView = 0x7f080182;
        public static int resultCard = 0x7f0801a4;
        public static int resultText = 0x7f0801a5;
        public static int debugText = 0x7f08009f;
        public static int debugToggleButton = 0x7f0800a0;
        public static int stateDot = 0x7f0801ed;
        public static int stateText = 0x7f0801ee;
        public static int confidenceText = 0x7f080089;
        public static int qualitySlider = 0x7f08019b;
        public static int qualityLabel = 0x7f08019a;
        public static int labelSpinner = 0x7f080109;
        public static int modeSwitch = 0x7f080134;
        public static int recordButton = 0x7f08019e;
        public static int saveButton = 0x7f0801b0;
        public static int shareButton = 0x7f0801c9;
        public static int countsScroll = 0x7f080095;
        public static int countsText = 0x7f080096;
        public static int switchCameraButton = 0x7f0801fa;
        public static int permissionPanel = 0x7f080191;
        public static int permissionText = 0x7f080192;
        public static int permissionButton = 0x7f080190;
        public static int statusDot = 0x7f0801f1;
        public static int statusText = 0x7f0801f3;
        public static int glassesPreview = 0x7f0800e6;
        public static int glassesSettingsButton = 0x7f0800e7;
        public static int hostInput = 0x7f0800f7;
        public static int mirrorCheck = 0x7f080133;
        public static int rotationSpinner = 0x7f0801ad;
        public static int sourceButton = 0x7f0801da;
        public static int backButton = 0x7f08005d;
        public static int badgeDot = 0x7f08005e;
        public static int badgeText = 0x7f08005f;
        public static int baglantiCard = 0x7f080060;
        public static int bottomStack = 0x7f080069;
        public static int captureBar = 0x7f080072;
        public static int confidenceBar = 0x7f080088;
        public static int countsDetailText = 0x7f080094;
        public static int debugDetailText = 0x7f08009d;
        public static int debugPanel = 0x7f08009e;
        public static int dinlemeCard = 0x7f0800ae;
        public static int konusmaCard = 0x7f080108;
        public static int linkButton = 0x7f080112;
        public static int mdnsCheck = 0x7f08012f;
        public static int oledAyni = 0x7f080169;
        public static int oledAyrik = 0x7f08016a;
        public static int oledGroup = 0x7f08016b;
        public static int oledPanel = 0x7f08016c;
        public static int recordingBorder = 0x7f08019f;
        public static int rejectLabel = 0x7f0801a1;
        public static int rejectSlider = 0x7f0801a2;
        public static int root = 0x7f0801ac;
        public static int screenTestButton = 0x7f0801b6;
        public static int singleFrameButton = 0x7f0801d1;
        public static int sizeSpinner = 0x7f0801d2;
        public static int statusPill = 0x7f0801f2;
        public static int streamPortInput = 0x7f0801f5;
        public static int testButton = 0x7f08020b;
        public static int topButtons = 0x7f080222;
        public static int toplamaCard = 0x7f080225;
        public static int wifiPasswordInput = 0x7f080243;
        public static int wifiSendButton = 0x7f080244;
        public static int wifiSsidInput = 0x7f080245;

        private id() {}
    }

    public static final class style {
        public static int Theme_ZaltanixFaz0 = 0x7f0f0272;
        public static int LinkHeading = 0x7f0f0125;
        public static int MenuCard = 0x7f0f013a;
        public static int MenuCardAlt = 0x7f0f013b;
        public static int MenuCardBody = 0x7f0f013c;
        public static int MenuCardChevron = 0x7f0f013d;
        public static int MenuCardIcon = 0x7f0f013e;
        public static int MenuCardTitle = 0x7f0f013f;

        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int mode_collect = 0x7f0e0091;
        public static int mode_classify = 0x7f0e0090;
        public static int classifier_unavailable = 0x7f0e0031;
        public static int reject_distance_label = 0x7f0e00df;
        public static int switch_camera = 0x7f0e00f0;
        public static int permission_rationale = 0x7f0e00dc;
        public static int permission_retry = 0x7f0e00dd;
        public static int open_settings = 0x7f0e00d6;
        public static int record_hold = 0x7f0e00de;
        public static int csv_empty = 0x7f0e0033;
        public static int share_csv = 0x7f0e00e6;
        public static int share_chooser = 0x7f0e00e5;
        public static int save = 0x7f0e00e0;
        public static int cancel = 0x7f0e002d;
        public static int debug_toggle = 0x7f0e0034;
        public static int source_phone = 0x7f0e00ee;
        public static int source_glasses = 0x7f0e00ed;
        public static int glasses_title = 0x7f0e0044;
        public static int glasses_host_label = 0x7f0e003c;
        public static int glasses_host_hint = 0x7f0e003b;
        public static int glasses_mount_label = 0x7f0e003e;
        public static int glasses_board_label = 0x7f0e003a;
        public static int glasses_saved = 0x7f0e0041;
        public static int glasses_quality = 0x7f0e003f;
        public static int glasses_mirror = 0x7f0e003d;
        public static int glasses_settings = 0x7f0e0042;
        public static int glasses_settings_failed = 0x7f0e0043;
        public static int glasses_rotation_format = 0x7f0e0040;
        public static int tts_missing_turkish = 0x7f0e0100;
        public static int tts_unavailable = 0x7f0e0101;
        public static int badge_offline = 0x7f0e0020;
        public static int badge_checking = 0x7f0e001e;
        public static int badge_connected = 0x7f0e001f;
        public static int link_oled_ayni = 0x7f0e0048;
        public static int link_oled_ayrik = 0x7f0e0049;
        public static int link_oled_label = 0x7f0e004a;
        public static int link_oled_panel = 0x7f0e004b;
        public static int link_screen_test = 0x7f0e004c;
        public static int link_screen_test_failed = 0x7f0e004d;
        public static int link_screen_test_ok = 0x7f0e004e;
        public static int link_stream_port = 0x7f0e004f;
        public static int link_stream_port_note = 0x7f0e0050;
        public static int link_test = 0x7f0e0051;
        public static int link_test_failed = 0x7f0e0052;
        public static int link_testing = 0x7f0e0053;
        public static int link_title = 0x7f0e0054;
        public static int link_use_mdns = 0x7f0e0055;
        public static int link_wifi_failed = 0x7f0e0056;
        public static int link_wifi_label = 0x7f0e0057;
        public static int link_wifi_needs_ssid = 0x7f0e0058;
        public static int link_wifi_note = 0x7f0e0059;
        public static int link_wifi_password = 0x7f0e005a;
        public static int link_wifi_send = 0x7f0e005b;
        public static int link_wifi_sent = 0x7f0e005c;
        public static int link_wifi_ssid = 0x7f0e005d;
        public static int menu_baglanti = 0x7f0e0085;
        public static int menu_baglanti_alt = 0x7f0e0086;
        public static int menu_dinleme = 0x7f0e0087;
        public static int menu_dinleme_alt = 0x7f0e0088;
        public static int menu_konusma = 0x7f0e0089;
        public static int menu_konusma_alt = 0x7f0e008a;
        public static int menu_status_label = 0x7f0e008b;
        public static int menu_subtitle = 0x7f0e008c;
        public static int menu_title = 0x7f0e008d;
        public static int menu_toplama = 0x7f0e008e;
        public static int menu_toplama_alt = 0x7f0e008f;
        public static int single_frame = 0x7f0e00e9;
        public static int single_frame_failed = 0x7f0e00ea;
        public static int single_frame_no_hand = 0x7f0e00eb;
        public static int single_frame_ok = 0x7f0e00ec;
        public static int talk_back = 0x7f0e00f1;
        public static int talk_candidate = 0x7f0e00f2;
        public static int talk_classifier_missing = 0x7f0e00f3;
        public static int talk_debug_hint = 0x7f0e00f4;
        public static int talk_hint_hand = 0x7f0e00f5;
        public static int talk_hint_nohand = 0x7f0e00f6;
        public static int talk_hint_offline = 0x7f0e00f7;
        public static int talk_open_link = 0x7f0e00f8;
        public static int talk_screen_problem = 0x7f0e00f9;
        public static int talk_state_hand = 0x7f0e00fa;
        public static int talk_state_nohand = 0x7f0e00fb;
        public static int talk_state_offline = 0x7f0e00fc;
        public static int talk_state_word = 0x7f0e00fd;
        public static int talk_status_connecting = 0x7f0e00fe;
        public static int talk_title = 0x7f0e00ff;

        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f110005;
        public static int file_paths = 0x7f110000;

        private xml() {}
    }

    public static final class color {
        public static int g_accent = 0x7f05005d;
        public static int g_accent_soft = 0x7f05005e;
        public static int g_bad = 0x7f05005f;
        public static int g_bg = 0x7f050060;
        public static int g_idle = 0x7f050061;
        public static int g_ok = 0x7f050062;
        public static int g_on_accent = 0x7f050063;
        public static int g_outline = 0x7f050064;
        public static int g_scrim = 0x7f050065;
        public static int g_surface = 0x7f050066;
        public static int g_surface_hi = 0x7f050067;
        public static int g_text = 0x7f050068;
        public static int g_text_dim = 0x7f050069;
        public static int g_warn = 0x7f05006a;

        private color() {}
    }
}
