package hu.quanodex.hangya;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int hangya_cream = 0x7f05005d;
        public static int hangya_error = 0x7f05005e;
        public static int hangya_gold = 0x7f05005f;
        public static int hangya_ink = 0x7f050060;
        public static int hangya_line = 0x7f050061;
        public static int hangya_muted = 0x7f050062;
        public static int hangya_navy = 0x7f050063;
        public static int hangya_navy_dark = 0x7f050064;
        public static int hangya_surface = 0x7f050065;
        public static int hangya_white = 0x7f050066;
    }
    public static final class drawable {
        private drawable() {}
        public static int hangya_mark = 0x7f070086;
        public static int ic_launcher_foreground = 0x7f070091;
    }
    public static final class id {
        private id() {}
        public static int advancedPanel = 0x7f080044;
        public static int advancedToggle = 0x7f080045;
        public static int caFingerprint = 0x7f08005b;
        public static int caPanel = 0x7f08005c;
        public static int caStatus = 0x7f08005d;
        public static int changeServerBtn = 0x7f080066;
        public static int connectBtn = 0x7f080072;
        public static int errorPanel = 0x7f0800a3;
        public static int errorText = 0x7f0800a4;
        public static int hostInput = 0x7f0800c6;
        public static int hostLayout = 0x7f0800c7;
        public static int httpsSwitch = 0x7f0800c8;
        public static int loadCaBtn = 0x7f0800e1;
        public static int portInput = 0x7f080149;
        public static int portLayout = 0x7f08014a;
        public static int progressBar = 0x7f08014e;
        public static int retryBtn = 0x7f080155;
        public static int trustCaCheck = 0x7f0801c5;
        public static int webView = 0x7f0801d2;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_setup = 0x7f0b001d;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int error_change_server = 0x7f0f0030;
        public static int error_load = 0x7f0f0032;
        public static int error_retry = 0x7f0f0033;
        public static int perm_rationale = 0x7f0f00a3;
        public static int setup_advanced = 0x7f0f00a8;
        public static int setup_ca_compare = 0x7f0f00a9;
        public static int setup_ca_fail = 0x7f0f00aa;
        public static int setup_ca_fail_detail = 0x7f0f00ab;
        public static int setup_ca_help = 0x7f0f00ac;
        public static int setup_ca_load = 0x7f0f00ad;
        public static int setup_ca_loaded = 0x7f0f00ae;
        public static int setup_ca_loading = 0x7f0f00af;
        public static int setup_ca_must_trust = 0x7f0f00b0;
        public static int setup_ca_none = 0x7f0f00b1;
        public static int setup_ca_pinned = 0x7f0f00b2;
        public static int setup_ca_title = 0x7f0f00b3;
        public static int setup_ca_trust = 0x7f0f00b4;
        public static int setup_connect = 0x7f0f00b5;
        public static int setup_connecting = 0x7f0f00b6;
        public static int setup_host = 0x7f0f00b7;
        public static int setup_host_hint = 0x7f0f00b8;
        public static int setup_host_required = 0x7f0f00b9;
        public static int setup_https = 0x7f0f00ba;
        public static int setup_port = 0x7f0f00bb;
        public static int setup_port_invalid = 0x7f0f00bc;
        public static int setup_subtitle = 0x7f0f00bd;
        public static int setup_title = 0x7f0f00be;
        public static int ssl_expired = 0x7f0f00c1;
        public static int ssl_kind_ca = 0x7f0f00c2;
        public static int ssl_kind_leaf = 0x7f0f00c3;
        public static int ssl_mismatch = 0x7f0f00c4;
        public static int ssl_reject = 0x7f0f00c5;
        public static int ssl_rejected = 0x7f0f00c6;
        public static int ssl_tofu_body = 0x7f0f00c7;
        public static int ssl_tofu_title = 0x7f0f00c8;
        public static int ssl_trust = 0x7f0f00c9;
        public static int ssl_unreadable = 0x7f0f00ca;
        public static int ssl_wrong_host = 0x7f0f00cb;
    }
    public static final class style {
        private style() {}
        public static int Theme_Hangya = 0x7f100227;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f120000;
    }
}
