package com.elrator.vira;

public final class R {
    private R() {
    }

    public static final class style {
        public static int ViraTheme = 2131624213;

        private style() {
        }
    }

    public static final class drawable {
        public static int vira_icon = 2131230866;

        private drawable() {
        }
    }
}
