package com.zenbeTia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int custom_logo=0x7f030007;
        public static int custom_toggle_checkbox=0x7f030006;
        public static int save_green=0x7f030008;
        public static int save_red=0x7f030009;
    }

    public static final class id {
        private id() {}

        public static int mrrobot_archive1CheckBox=0x7f04000c;
        public static int mrrobot_archive1Text=0x7f04000d;
        public static int mrrobot_archive2CheckBox=0x7f04000e;
        public static int mrrobot_archive2Text=0x7f04000f;
        public static int mrrobot_archive3CheckBox=0x7f040010;
        public static int mrrobot_archive3Text=0x7f040011;
        public static int mrrobot_archiveContainer=0x7f040012;
        public static int mrrobot_cancelButton=0x7f040013;
        public static int mrrobot_currentArchiveText=0x7f040014;
        public static int mrrobot_extractButton=0x7f040015;
        public static int mrrobot_hide_menu_checkbox=0x7f040016;
        public static int mrrobot_launch_button=0x7f040017;
        public static int mrrobot_minimizeButton=0x7f040018;
        public static int mrrobot_pauseButton=0x7f040019;
        public static int mrrobot_progressBar=0x7f04001a;
        public static int mrrobot_progressText=0x7f04001b;
        public static int mrrobot_sizeText=0x7f04001c;
        public static int mrrobot_versionText=0x7f04001d;
    }

    public static final class layout {
        private layout() {}

        public static int main_activity_extraction=0x7f050005;
        public static int main_activity_extraction_progress_dialog=0x7f050006;
    }

    public static final class style {
        private style() {}

        public static int custom_theme=0x7f070004;
    }
}
