package at.norratix.messenger;

/**
 * Auto-generated resource IDs.
 */
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_call = 0x7f0c001c;
        public static int activity_chat = 0x7f0c001d;
        public static int activity_conversations = 0x7f0c001e;
        public static int activity_incoming_call = 0x7f0c001f;
        public static int activity_lock = 0x7f0c0020;
        public static int activity_login = 0x7f0c0021;
        public static int activity_register = 0x7f0c0022;
        public static int activity_settings = 0x7f0c0023;
        public static int item_conversation = 0x7f0c0037;
        public static int item_message = 0x7f0c0038;
    }

    public static final class id {
        private id() {}
        public static int btn0 = 0x7f090062;
        public static int btn1 = 0x7f090063;
        public static int btn2 = 0x7f090064;
        public static int btn3 = 0x7f090065;
        public static int btn4 = 0x7f090066;
        public static int btn5 = 0x7f090067;
        public static int btn6 = 0x7f090068;
        public static int btn7 = 0x7f090069;
        public static int btn8 = 0x7f09006a;
        public static int btn9 = 0x7f09006b;
        public static int btnAccept = 0x7f09006c;
        public static int btnAttachImage = 0x7f09006d;
        public static int btnBiometric = 0x7f09006e;
        public static int btnCancelSelection = 0x7f09006f;
        public static int btnDecline = 0x7f090070;
        public static int btnDel = 0x7f090071;
        public static int btnDestruct = 0x7f090072;
        public static int btnEnd = 0x7f090073;
        public static int btnGoLogin = 0x7f090074;
        public static int btnGoRegister = 0x7f090075;
        public static int btnLogin = 0x7f090076;
        public static int btnMute = 0x7f090077;
        public static int btnPlayAudio = 0x7f090078;
        public static int btnRecordAudio = 0x7f090079;
        public static int btnRegister = 0x7f09007a;
        public static int btnSend = 0x7f09007b;
        public static int btnSpeaker = 0x7f09007c;
        public static int cardMessage = 0x7f090081;
        public static int dot1 = 0x7f0900b9;
        public static int dot2 = 0x7f0900ba;
        public static int dot3 = 0x7f0900bb;
        public static int dot4 = 0x7f0900bc;
        public static int dot5 = 0x7f0900bd;
        public static int dot6 = 0x7f0900be;
        public static int etMessage = 0x7f0900d5;
        public static int etPassword = 0x7f0900d6;
        public static int etPasswordConfirm = 0x7f0900d7;
        public static int etUsername = 0x7f0900d8;
        public static int fabNewChat = 0x7f0900dc;
        public static int inputBar = 0x7f09010b;
        public static int ivMessage = 0x7f090111;
        public static int llAudio = 0x7f09011e;
        public static int llBiometric = 0x7f09011f;
        public static int llPinDots = 0x7f090120;
        public static int rvConversations = 0x7f0901a0;
        public static int rvMessages = 0x7f0901a1;
        public static int selectionBar = 0x7f0901b8;
        public static int swipeRefresh = 0x7f0901e0;
        public static int switchBiometric = 0x7f0901e1;
        public static int switchPin = 0x7f0901e2;
        public static int tvAudioDuration = 0x7f090211;
        public static int tvAvatar = 0x7f090212;
        public static int tvCaller = 0x7f090213;
        public static int tvLastMessage = 0x7f090214;
        public static int tvLockSubtitle = 0x7f090215;
        public static int tvLockTitle = 0x7f090216;
        public static int tvMessage = 0x7f090217;
        public static int tvPeerName = 0x7f090218;
        public static int tvPinError = 0x7f090219;
        public static int tvSelectionCount = 0x7f09021a;
        public static int tvStatus = 0x7f09021b;
        public static int tvTime = 0x7f09021c;
        public static int tvUsername = 0x7f09021d;
        public static int tvVersion = 0x7f09021e;
    }

    public static final class drawable {
        private drawable() {}
        public static int avatar_circle = 0x7f080077;
        public static int ic_copy = 0x7f080092;
        public static int ic_delete = 0x7f080093;
        public static int ic_send = 0x7f08009d;
        public static int pin_dot_empty = 0x7f0800e6;
        public static int pin_dot_filled = 0x7f0800e7;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class raw {
        private raw() {}
        public static int note = 0x7f100000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
    }

    public static final class color {
        private color() {}
        public static int background = 0x7f06001d;
        public static int message_received = 0x7f0602b5;
        public static int message_sent = 0x7f0602b6;
        public static int on_primary = 0x7f0602f0;
        public static int primary = 0x7f0602f1;
        public static int primary_dark = 0x7f0602f2;
        public static int secondary = 0x7f0602fd;
        public static int surface = 0x7f060302;
    }

    public static final class style {
        private style() {}
        public static int PinButton = 0x7f120136;
        public static int Theme_Messenger = 0x7f120272;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f140000;
    }
}
