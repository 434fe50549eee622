package ellefen;

public final class R {
    private R() {}
    public static final class color {
        public static int accent_color=0x7f060019;
        public static int colorAccent=0x7f060032;
        public static int colorAccentKine=0x7f060033;
        public static int colorAccentTaxi=0x7f060036;
        public static int dark_color=0x7f060047;
        public static int light_color=0x7f06007b;
        public static int primaryText=0x7f060314;
        public static int primary_color=0x7f060315;
        public static int primary_color_dark=0x7f060316;
        public static int secondaryText=0x7f060327;
        private color() {}
    }
    public static final class dimen {
        public static int alphabet_padding=0x7f070053;
        public static int alphabet_width=0x7f070054;
        public static int empty_space=0x7f070094;
        public static int font_large=0x7f070099;
        public static int font_medium=0x7f07009a;
        public static int font_small=0x7f07009b;
        public static int font_x_large=0x7f07009c;
        public static int large_space=0x7f0700a7;
        public static int line_space=0x7f0700a8;
        public static int medium_space=0x7f070252;
        public static int small_space=0x7f070332;
        public static int xlarge_space=0x7f07033f;
        public static int xxlarge_space=0x7f070340;
        private dimen() {}
    }
    public static final class drawable {
        public static int alphabet_background_color=0x7f080077;
        public static int bubble=0x7f080088;
        public static int handle=0x7f0800ad;
        private drawable() {}
    }
    public static final class id {
        public static int alphabet=0x7f0a0057;
        public static int fastscroller_bubble=0x7f0a00eb;
        public static int fastscroller_handle=0x7f0a00ec;
        public static int tv_word=0x7f0a0315;
        private id() {}
    }
    public static final class layout {
        public static int fast_scroller=0x7f0d004c;
        public static int item_alphabet_layout=0x7f0d0056;
        private layout() {}
    }
    public static final class string {
        public static int app_name=0x7f13002f;
        private string() {}
    }
}
