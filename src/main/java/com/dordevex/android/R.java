package com.dordevex.android;

/**
 * 资源 ID 常量。
 */
public final class R {

    private R() {
        // 禁止实例化
    }

    public static final class color {
        private color() {
        
        }
        public static int ic_launcher_background = 0x7F020004;
    }

    public static final class drawable {
        private drawable() {
        
        }
        public static int ic_brand = 0x7F040001;
    }

    public static final class mipmap {
        private mipmap() {
        
        }
        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_foreground = 0x7F080001;
        public static int ic_launcher_round = 0x7F080002;
    }

    public static final class string {
        private string() {
        
        }
        public static int app_name = 0x7F090001;
    }

    public static final class xml {
        private xml() {
        
        }
        public static int file_paths = 0x7F0C0000;
        public static int network_security_config = 0x7F0C0001;
    }
}
