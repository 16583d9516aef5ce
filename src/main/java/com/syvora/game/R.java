package com.syvora.game;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int life_export_paths = 2131820547;

        private xml() {
        }
    }

    public static final class drawable {
        public static int splash_icon = 2131165331;

        private drawable() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131624005;
        public static int godot_project_name_string = 2131624006;
        public static int google_api_key = 2131624007;
        public static int google_app_id = 2131624008;
        public static int google_storage_bucket = 2131624009;
        public static int project_id = 2131624019;

        private string() {
        }
    }

    public static final class style {
        public static int GodotAppMainTheme = 2131689640;
        public static int GodotAppSplashTheme = 2131689641;

        private style() {
        }
    }

    public static final class mipmap {
        public static int icon = 2131492864;
        public static int icon_foreground = 2131492866;

        private mipmap() {
        }
    }
}
