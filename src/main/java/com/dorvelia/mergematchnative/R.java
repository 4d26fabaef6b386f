package com.dorvelia.mergematchnative;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int game_viewport_border = 2131165464;
        public static final int game_viewport_pattern = 2131165465;

        private drawable() {}
    }

    public static final class string {
        public static final int game_services_project_id = 2131755244;
        public static final int google_signin_web_client_id = 2131755250;
        public static final int pgs_game_server_web_client_id = 2131755256;

        private string() {}
    }
}
