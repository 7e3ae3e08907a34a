package br.com.rennolio.iptv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131034194;
        public static int banner = 2131034112;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131427328;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131492864;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131623936;
    }
}
