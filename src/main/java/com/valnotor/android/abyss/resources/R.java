package com.valnotor.android.abyss.resources;

/**
 * 资源
 */
@SuppressWarnings("all")
public final class R {

    private R() {

    }

    /**
     * 资源
     */
    public static final class xml {

        private xml() {

        }

        /**
         * 安全策略
         */
        public static final int network_security_config = 0x7f120002;
    }

    /**
     * 图片
     *
     */
    public static final class drawable {
        private drawable() {

        }

        /**
         * 乐变主背景
         */
        public static final int lebian_main_background_normal = 0x7f0700d5;
    }
}
