package com.velnenor.xperiatransfer;

/**
 * Resource
 */
public final class R {
    /**
     * Resource style
     */
    public static final class style {
        public static final int Text = 0x7f090000;
        public static final int Text_Margin = 0x7f090001;
        public static final int Title = 0x7f090002;
        public static final int Button = 0x7f090003;
        public static final int DialogText = 0x7f090004;
    }

    /**
     * Resource integer
     */
    public static final class integer {
        public static final int delete_files_timer_wait_milliseconds = 0x7f060001;
        /** 
         * For googleAnalyticsDispatchPeriod. Returns the dispatch period in seconds.
         * This period is used to specify the interval (in seconds) between dispatches.
         */
        public static final int ga_dispatchPeriod = 0x7f060000;
    }

    /**
     * Resource attr
     */
    public static final class attr {
    }

    /**
     * Resource string
     */
    public static final class string {
        /** Google Analytics API key */
        public static final int ga_api_key = 0x7f040000;
        /** 
         * For googleAnalyticsSampleFrequency. Returns the sample frequency in percentage terms.
         * This frequency is used to specify what percentage of client IDs should be tracked.
         */
        public static final int ga_sampleFrequency = 0x7f040001;
        public static final int com_velnenor_xperiatransfer_ui_LaunchActivity = 0x7f040002;
        public static final int com_velnenor_xperiatransfer_ui_DeviceConnectedActivity = 0x7f040003;
        public static final int com_velnenor_xperiatransfer_ui_ExtractionCompletedActivity = 0x7f040004;
        public static final int com_velnenor_xperiatransfer_ui_ExtractionProgressActivity = 0x7f040005;
        public static final int app_name = 0x7f040006;
        public static final int xt_continue_button = 0x7f040007;
        public static final int xt_yes_button = 0x7f040009;
        public static final int xt_no_button = 0x7f040008;
        public static final int xt_start_body = 0x7f04000a;
        public static final int xt_start_body_2 = 0x7f04000b;
        public static final int xt_start_body_3 = 0x7f04000c;
        public static final int xt_start_extraction_button = 0x7f04000d;
        public static final int xt_extract_title = 0x7f04000e;
        public static final int xt_extract_body_1 = 0x7f04000f;
        public static final int xt_extract_body_2 = 0x7f040010;
        public static final int xt_extract_body_3 = 0x7f040011;
        public static final int xt_extract_cancel_button = 0x7f040012;
        public static final int xt_extract_extraction_cancelled = 0x7f040013;
        public static final int xt_extract_extracting = 0x7f040014;
        public static final int xt_extract_extracting_content = 0x7f040015;
        public static final int xt_extract_extracting_media = 0x7f040016;
        public static final int xt_extract_extracting_messages = 0x7f040017;
        public static final int xt_extract_extracting_contacts = 0x7f040018;
        public static final int xt_extract_extracting_calendar = 0x7f040019;
        public static final int xt_extract_extracting_call_log = 0x7f04001a;
        public static final int xt_extract_extracting_notes = 0x7f04001b;
        public static final int xt_extract_extracting_bookmarks = 0x7f04001c;
        public static final int xt_extract_extracting_photos = 0x7f04001d;
        public static final int xt_extract_extracting_videos = 0x7f04001e;
        public static final int xt_extract_extracting_music = 0x7f04001f;
        public static final int xt_extract_compressing_files = 0x7f040020;
        public static final int xt_extract_extracting_sucessful = 0x7f040021;
        public static final int xt_extract_complete_title = 0x7f040022;
        public static final int xt_extract_complete_body_1 = 0x7f040023;
        public static final int xt_extract_complete_body_2 = 0x7f040024;
        public static final int xt_extract_connected_title = 0x7f040025;
        public static final int xt_extract_connected_body = 0x7f040026;
        public static final int xt_extract_alert_not_supported_title = 0x7f040027;
        public static final int xt_extract_alert_not_supported_body = 0x7f040028;
        public static final int xt_extract_alert_not_supported_body_2 = 0x7f040029;
        public static final int xt_extract_alert_encrypted_title = 0x7f04002a;
        public static final int xt_extract_alert_encrypted_body = 0x7f04002b;
        public static final int xt_disconnect_device_alert_title = 0x7f04002c;
        public static final int xt_disconnect_device_alert_body = 0x7f04002d;
        public static final int xt_no_sd_card_alert_title = 0x7f04002e;
        public static final int xt_no_sd_card_alert_body = 0x7f04002f;
        public static final int xt_extract_alert_memory_error_title = 0x7f040030;
        public static final int xt_extract_alert_memory_error_body = 0x7f040031;
        public static final int xt_extract_alert_battery_error_title = 0x7f040032;
        public static final int xt_extract_alert_battery_error_body = 0x7f040033;
        public static final int xt_extract_alert_general_error_title = 0x7f040034;
        public static final int xt_extract_alert_general_error_body = 0x7f040035;
        public static final int xt_extract_alert_general_error_body_2 = 0x7f040036;
        public static final int xt_extract_alert_cancel_warning_title = 0x7f040037;
        public static final int xt_extract_alert_cancel_warning_body = 0x7f040038;
        public static final int xt_extract_alert_cancel_warning_body_2 = 0x7f040039;
        public static final int label_open_source_label = 0x7f04003a;
        public static final int title_disclaimer = 0x7f04003b;
        public static final int label_accept = 0x7f04003c;
        public static final int label_agree = 0x7f04003d;
        public static final int label_decline = 0x7f04003e;
        public static final int label_disagree = 0x7f04003f;
        public static final int label_terms_and_conditions = 0x7f040040;
        public static final int disclaimer_data_charges = 0x7f040041;
        public static final int disclaimer_terms = 0x7f040042;
        public static final int disclaimer_terms_consent = 0x7f040043;
        public static final int disclaimer_terms_and_privacy_consent = 0x7f040044;
        public static final int disclaimer_privacy_consent = 0x7f040045;
    }

    /**
     * Resource drawable
     */
    public static final class drawable {
        public static final int background = 0x7f020000;
        public static final int connect_device = 0x7f020001;
        public static final int disconnect_device = 0x7f020002;
        public static final int extraction_completed = 0x7f020003;
        public static final int ic_launcher = 0x7f020004;
        public static final int no_sd_card = 0x7f020005;
        public static final int sd_card_encrypted = 0x7f020006;
        public static final int start_view = 0x7f020007;
    }

    /**
     * Resource dimen
     */
    public static final class dimen {
        public static final int view_padding = 0x7f080000;
        public static final int view_margin_bottom = 0x7f080001;
        public static final int image_margin = 0x7f080002;
        public static final int title_text_padding_bottom = 0x7f080003;
        public static final int information_text_padding_top_bottom = 0x7f080004;
        public static final int information_text_padding_right_left = 0x7f080005;
        public static final int dialog_text_padding_top_bottom = 0x7f080006;
        public static final int dialog_text_padding_right_left = 0x7f080007;
        public static final int button_text_margin = 0x7f080008;
        public static final int button_padding = 0x7f080009;
    }

    /**
     * Resource layout
     */
    public static final class layout {
        public static final int device_connected = 0x7f030000;
        public static final int dialog_cancel_extraction = 0x7f030001;
        public static final int dialog_device_not_supported = 0x7f030002;
        public static final int dialog_disconnect_device = 0x7f030003;
        public static final int dialog_general_error = 0x7f030004;
        public static final int dialog_memory_error = 0x7f030005;
        public static final int dialog_no_sd_card = 0x7f030006;
        public static final int dialog_sd_card_encrypted = 0x7f030007;
        public static final int extraction_completed = 0x7f030008;
        public static final int extraction_progress = 0x7f030009;
        public static final int legal_disclaimer_scrollview = 0x7f03000a;
        public static final int start_screen = 0x7f03000b;
    }

    /**
     * Resource id
     */
    public static final class id {
        public static final int xt_extract_alert_general_error_text = 0x7f0a0000;
        public static final int extract_data_information2 = 0x7f0a0001;
        public static final int extract_data_title = 0x7f0a0002;
        public static final int progressBar = 0x7f0a0003;
        public static final int extract_data_progress_information_text = 0x7f0a0004;
        public static final int cancelExtraction = 0x7f0a0005;
        public static final int scrollview1 = 0x7f0a0006;
        public static final int textView = 0x7f0a0007;
        public static final int chkbox = 0x7f0a0008;
        public static final int first_information = 0x7f0a000a;
        public static final int textView2 = 0x7f0a0009;
        public static final int second_information = 0x7f0a000b;
        public static final int third_information = 0x7f0a000c;
        public static final int extractData = 0x7f0a000d;
    }

    /**
     * Resource array
     */
    public static final class array {
        public static final int whitelist = 0x7f070000;
    }

    /**
     * Resource bool
     */
    public static final class bool {
        /** For debug. Returns true if this build is for debug. */
        public static final int ga_debug = 0x7f050000;
        /** For reportUncaughtExceptions. Returns true if uncaught exceptions should be sent to Google Analytics. */
        public static final int ga_reportUncaughtExceptions = 0x7f050001;
        /** For autoActivityTracking. Returns true if activities should be tracked automatically. */
        public static final int ga_autoActivityTracking = 0x7f050002;
        /** For anonymizeIp. Returns true if the last octet of the IP address should be anonymized. */
        public static final int ga_anonymizeIp = 0x7f050003;
    }
}
