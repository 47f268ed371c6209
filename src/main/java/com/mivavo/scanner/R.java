package com.mivavo.scanner;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_accent = 0x7f050021;
        public static int brand_background = 0x7f050022;
        public static int brand_muted = 0x7f050023;
        public static int brand_outline = 0x7f050024;
        public static int brand_primary = 0x7f050025;
        public static int brand_primary_dark = 0x7f050026;
        public static int brand_surface = 0x7f050027;
        public static int brand_text = 0x7f050028;
        public static int white = 0x7f050318;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_header = 0x7f070079;
        public static int bg_panel = 0x7f07007a;
        public static int bg_scan_window = 0x7f07007b;
        public static int ic_camera_switch = 0x7f0700a5;
        public static int my_digital_attendance_scanner = 0x7f0700ec;

        private drawable() {
        }
    }

    public static final class id {
        public static int actCamera = 0x7f080030;
        public static int actClass = 0x7f080031;
        public static int barcodeView = 0x7f080055;
        public static int btnFaceRegistration = 0x7f08005d;
        public static int btnFaceTab = 0x7f08005e;
        public static int btnLoad = 0x7f08005f;
        public static int btnPair = 0x7f080060;
        public static int btnQrTab = 0x7f080061;
        public static int btnRefreshFaces = 0x7f080062;
        public static int btnRetake = 0x7f080063;
        public static int btnRetry = 0x7f080064;
        public static int btnSaveFace = 0x7f080065;
        public static int btnSwitchCamera = 0x7f080066;
        public static int cameraPreview = 0x7f080068;
        public static int cropPanel = 0x7f080084;
        public static int etBaseUrl = 0x7f0800af;
        public static int etPairCode = 0x7f0800b0;
        public static int faceCameraPreview = 0x7f0800b4;
        public static int faceResultGroup = 0x7f0800b5;
        public static int faceScannerCard = 0x7f0800b6;
        public static int faceScannerGroup = 0x7f0800b7;
        public static int ivFacePreview = 0x7f0800e2;
        public static int noInternetScreen = 0x7f080133;
        public static int pairScreen = 0x7f08014d;
        public static int progressBar = 0x7f08015c;
        public static int qrScannerGroup = 0x7f08015f;
        public static int root = 0x7f080169;
        public static int scannerCard = 0x7f080170;
        public static int scannerScreen = 0x7f080171;
        public static int studentList = 0x7f0801a3;
        public static int tabRow = 0x7f0801a7;
        public static int toolbar = 0x7f0801ca;
        public static int tvCaptureStatus = 0x7f0801d9;
        public static int tvFaceResultMeta = 0x7f0801da;
        public static int tvFaceResultName = 0x7f0801db;
        public static int tvFaceStatus = 0x7f0801dc;
        public static int tvIstClock = 0x7f0801dd;
        public static int tvPairStatus = 0x7f0801de;
        public static int tvSchoolName = 0x7f0801df;
        public static int tvSelectedStudent = 0x7f0801e0;
        public static int tvSession = 0x7f0801e1;
        public static int tvStatus = 0x7f0801e2;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_auto_face_capture = 0x7f0b001c;
        public static int activity_face_registration = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;

        private layout() {
        }
    }

    public static final class string {
        public static int add_face = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int auto_capture_hold_still = 0x7f0f0020;
        public static int camera = 0x7f0f002e;
        public static int capture_face = 0x7f0f002f;
        public static int class_label = 0x7f0f0033;
        public static int clear_faces = 0x7f0f0034;
        public static int current_session = 0x7f0f0048;
        public static int face_attendance_scanner = 0x7f0f004f;
        public static int face_registration = 0x7f0f0050;
        public static int load_class = 0x7f0f005d;
        public static int pair_device = 0x7f0f00c2;
        public static int qr_attendance_scanner = 0x7f0f00c8;
        public static int re_register_face = 0x7f0f00c9;
        public static int refresh_registered_faces = 0x7f0f00ca;
        public static int register_face = 0x7f0f00cb;
        public static int register_student_face = 0x7f0f00cc;
        public static int retake_photo = 0x7f0f00cd;
        public static int retry = 0x7f0f00ce;
        public static int save_face = 0x7f0f00cf;
        public static int school_secret_code = 0x7f0f00d0;
        public static int server_url = 0x7f0f00d5;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MarkAttendance = 0x7f100227;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;

        private xml() {
        }
    }
}
