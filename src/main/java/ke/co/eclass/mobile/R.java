package ke.co.eclass.mobile;

/** Resource IDs for the bundled icons, text, styles and XML. */
public final class R {
    private R() { }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() { }
    }

    public static final class drawable {
        public static int eclass_mark = 0x7f040013;
        public static int eclass_wordmark = 0x7f040014;
        public static int ic_brand_foreground = 0x7f040017;
        public static int ic_ui_categories = 0x7f04002b;
        public static int ic_ui_settings = 0x7f040044;
        public static int ic_ui_close = 0x7f040030;
        public static int ic_ui_focus = 0x7f040036;
        public static int ic_ui_download = 0x7f040033;
        public static int ic_ui_open = 0x7f04003e;
        public static int ic_ui_institutions = 0x7f04003a;
        public static int ic_ui_account = 0x7f040026;
        public static int ic_ui_lock = 0x7f04003c;
        public static int ic_ui_cloud_off = 0x7f040031;
        public static int ic_ui_info = 0x7f040039;
        public static int ic_ui_search = 0x7f040043;
        public static int ic_ui_forward = 0x7f040037;
        public static int ic_ui_heart = 0x7f040038;
        public static int ic_ui_cart_favourites = 0x7f04002a;
        public static int ic_ui_chevron_right = 0x7f04002f;
        public static int ic_ui_chevron_left = 0x7f04002e;
        public static int ic_ui_chevron_down = 0x7f04002d;
        public static int ic_ui_restore = 0x7f040041;
        public static int ic_ui_play = 0x7f040040;
        public static int ic_ui_pause = 0x7f04003f;
        public static int ic_ui_delete = 0x7f040032;
        public static int ic_ui_moon = 0x7f04003d;
        public static int ic_ui_sun = 0x7f040045;
        public static int ic_ui_text = 0x7f040046;
        public static int ic_ui_check = 0x7f04002c;
        public static int ic_ui_books = 0x7f040028;
        public static int ic_ui_cart = 0x7f040029;
        public static int ic_ui_file = 0x7f040035;
        public static int ic_ui_events = 0x7f040034;
        public static int ic_ui_list = 0x7f04003b;
        public static int ic_ui_rewind = 0x7f040042;
        public static int ic_ui_back = 0x7f040027;
        public static int ic_home = 0x7f040020;
        public static int ic_courses = 0x7f04001f;
        public static int ic_learning = 0x7f040021;
        public static int ic_cart = 0x7f04001e;
        public static int ic_more = 0x7f040023;
        public static int ic_share = 0x7f040025;
        public static int ic_refresh = 0x7f040024;
        public static int ic_mark = 0x7f040022;

        private drawable() { }
    }

    public static final class string {
        public static int app_name = 0x7f0a0002;
        public static int refresh = 0x7f0a002e;
        public static int retry = 0x7f0a002f;
        public static int share = 0x7f0a0032;
        public static int choose_file = 0x7f0a000c;
        public static int home = 0x7f0a0027;
        public static int courses = 0x7f0a0021;
        public static int learning = 0x7f0a0028;
        public static int cart = 0x7f0a000a;
        public static int more = 0x7f0a002a;
        public static int connection_message = 0x7f0a0020;
        public static int timeout_message = 0x7f0a0034;
        public static int server_message = 0x7f0a0031;
        public static int missing_message = 0x7f0a0029;
        public static int access_message = 0x7f0a0000;
        public static int secure_message = 0x7f0a0030;
        public static int go_home = 0x7f0a0026;
        public static int post_retry_title = 0x7f0a002d;
        public static int post_retry_message = 0x7f0a002c;
        public static int download_title = 0x7f0a0025;
        public static int download = 0x7f0a0022;
        public static int download_failed = 0x7f0a0023;
        public static int download_started = 0x7f0a0024;
        public static int no_link_app = 0x7f0a002b;
        public static int unsupported_link = 0x7f0a0036;
        public static int check_account = 0x7f0a000b;
        public static int unavailable = 0x7f0a0035;
        public static int close_video = 0x7f0a000d;

        private string() { }
    }

    public static final class style {
        public static int Base_Theme_Eclass = 0x7f0b0000;
        public static int Theme_Eclass = 0x7f0b0006;

        private style() { }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0002;
        public static int network_security_config = 0x7f0d0003;

        private xml() { }
    }
}
