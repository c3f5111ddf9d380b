package io.lorlenex.timemachine.prototype;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int time_machine_archive = 2130968599;
        public static int ic_impulsion = 2130968582;
        public static int ic_retour    = 2130968583;
        public static int ic_sentinelle = 2130968584;
        public static int ic_time_machine = 2130968585;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131230721;
    }

    public static final class style {
        private style() {}
        public static int Theme_TimeMachine = 2131296266;
    }
}
