package com.telbevio.bx11;

/** {@code R.xml} — single resource used as {@code @xml/update_paths}. */
public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int update_paths = 2131689472;
    }
}
