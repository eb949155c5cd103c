package com.priveren.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130903044;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background_layer = 2131034119;
        public static int ic_launcher_foreground = 2131034120;
        public static int ic_notification = 2131034121;
        public static int ic_arrow_back_line = 2131034136;
        public static int ic_edit_2_line = 2131034137;
        public static int ic_arrow_go_back_line = 2131034138;
        public static int ic_arrow_go_forward_line = 2131034139;
        public static int sillytavern_logo = 2131034135;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
    }

    public static final class string {
        private string() {}

        public static int action_hide = 2131361792;
        public static int action_open = 2131361793;
        public static int action_pause = 2131361794;
        public static int action_retry = 2131361795;
        public static int app_name = 2131361797;
        public static int battery_optimization_msg = 2131361798;
        public static int battery_optimization_title = 2131361799;
        public static int btn_goto_settings = 2131361800;
        public static int btn_skip = 2131361801;
        public static int error_node_start = 2131361814;
        public static int error_webview_timeout = 2131361815;
        public static int label_loading = 2131361818;
        public static int label_port = 2131361819;
        public static int label_start_failed = 2131361820;
        public static int notification_channel_desc = 2131361879;
        public static int notification_channel_name = 2131361880;
        public static int notification_listening = 2131361881;
        public static int notification_running = 2131361882;
    }

    public static final class style {
        private style() {}

        public static int Theme_TavernApp = 2131427336;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131558400;
    }
}
