package com.velnetix.merchant;

/**
 * 资源映射仓库。全局唯一
 */
public final class R {
    private R() {
    }

    /**
     * string
     */
    public static final class string {
        /**
         * app_name
         */
        public static int app_name = 2131623964;
        /**
         * upload_url
         */
        public static int upload_url = 2131623965;

        private string() {
        }
    }

    /**
     * id
     */
    public static final class id {
        /**
         * barcode_view
         */
        public static int barcode_view = 2131230782;

        private id() {
        }
    }

    /**
     * layout
     */
    public static final class layout {
        /**
         * activity_qr_code_scanner
         */
        public static int activity_qr_code_scanner = 2131427356;
        private layout() {
        }
    }
    /**
     * style
     */
    public static final class style {
        /**
         * AppTheme
         */
        public static int AppTheme = 2131689477;
        private style() {
        }
    }

    /**
     * xml
     */
    public static final class xml {
        /**
         * filepaths
         */
        public static int filepaths = 2131820544;
        private xml() {
        }
    }
    /**
     * drawable
     */
    public static final class drawable {
        /**
         * arkuix
         */
        public static int arkuix = 2131165263;
        /**
         * ic_payment
         */
        public static int ic_payment = 2131165272;
        /**
         * logo
         */
        public static int logo = 2131165273;
        private drawable() {
        }
    }
}
