package com.calrono.sounds;

public final class R {
    private R() {
    }

    public static final class array {
        public static int timer_labels = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131099743;
        public static int ssound_black = 2131100414;
        public static int ssound_copper = 2131100415;
        public static int ssound_copper_deep = 2131100416;
        public static int ssound_on_copper = 2131100417;
        public static int ssound_surface = 2131100418;
        public static int ssound_surface_variant = 2131100419;
        public static int ssound_text_dim = 2131100420;
        public static int ssound_text_high = 2131100421;
        public static int ssound_text_low = 2131100422;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230864;
        public static int ic_noti_moon = 2131230872;

        private drawable() {
        }
    }

    public static final class font {
        public static int crimson_text_italic = 2131296256;
        public static int crimson_text_regular = 2131296257;
        public static int jetbrains_mono_regular = 2131296258;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int color_blue = 2131820593;
        public static int color_brown = 2131820594;
        public static int color_pink = 2131820595;
        public static int color_violet = 2131820596;
        public static int color_white = 2131820597;
        public static int dark_screen = 2131820598;
        public static int dark_tap_to_exit = 2131820599;
        public static int play = 2131820777;
        public static int section_noise = 2131820784;
        public static int section_timer = 2131820785;
        public static int section_volume = 2131820786;
        public static int status_idle = 2131820794;
        public static int status_playing = 2131820795;
        public static int status_playing_timed = 2131820796;
        public static int stop = 2131820797;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CalroNoSounds = 2131886713;

        private style() {
        }
    }
}
