package com.zalrilio.android.feedback;

public final class R {
    public static final class string {
        public static final int sendfeedback_cancel=0x7f060069;
        public static final int sendfeedback_send=0x7f06006e;
        public static final int sendfeedback_header=0x7f06006a;
        public static final int sendfeedback_result_error=0x7f06006b;
        public static final int sendfeedback_result_ok=0x7f06006c;
        public static final int sendfeedback_result_pending=0x7f06006d;
    }
    public static final class layout {
        public static final int sendfeedback_confirm=0x7f03000c;
        public static final int sendfeedback_pending=0x7f03000d;
        public static final int sendfeedback_result=0x7f03000e;
    }
    public static final class id {
        public static final int sendfeedback_btncancel=0x7f080039;
        public static final int sendfeedback_btnsend=0x7f08003a;
        public static final int sendfeedback_confirm_payload_readonly=0x7f080037;
        public static final int sendfeedback_confirm_payload_readwrite=0x7f080038;
        public static final int sendfeedback_confirmation=0x7f080035;
        public static final int sendfeedback_header=0x7f080036;
        public static final int sendfeedback_pending_bottom=0x7f08003d;
        public static final int sendfeedback_pending_progressbar=0x7f08003c;
        public static final int sendfeedback_pending_top=0x7f08003b;
        public static final int sendfeedback_result=0x7f08003e;
    }
    public static final class drawable {
        public static final int icon=0x7f0201e0;
    }
}
