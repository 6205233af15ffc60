package com.example.wecf;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f0503b1;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;
        public static int logo = 0x7f07009e;

        private drawable() {}
    }

    public static final class id {
        public static int btnRetry = 0x7f080069;
        public static int errorRoot = 0x7f0800bc;
        public static int errorView = 0x7f0800bd;
        public static int loadingRoot = 0x7f0800fe;
        public static int loadingView = 0x7f0800ff;
        public static int main = 0x7f080101;
        public static int swipeRefresh = 0x7f0801c3;
        public static int topBar = 0x7f0801ea;
        public static int tvErrorMsg = 0x7f0801f9;
        public static int tvErrorTitle = 0x7f0801fa;
        public static int webView = 0x7f08020c;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int view_error = 0x7f0b006e;
        public static int view_loading = 0x7f0b006f;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Wecf = 0x7f100077;
        public static int Theme_Wecf = 0x7f1002b9;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;

        private xml() {}
    }
}
