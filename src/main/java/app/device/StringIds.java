package app.device;

import com.fenrotor.client.R;

/**
 * Entries are interleaved from three separate value runs, taken in turn: string1, string4, string7
 * and so on share one run, string2, string5, string8 another, and string3, string6, string9 a
 * third. From string68 on, the lowest run starts with smaller values than string1. Field order
 * therefore says nothing about value order, and neither ascending nor contiguous values can be
 * assumed. The fields are static and not final, so a runtime reassignment is seen by every reader,
 * since the compiler does not inline non-final fields.
 */
public final class StringIds {
    public static int string1 = 2131886118;
    public static int string2 = 2131886230;
    public static int string3 = 2131886289;
    public static int string4 = 2131886119;
    public static int string5 = 2131886231;
    public static int string6 = 2131886290;
    public static int string7 = 2131886120;
    public static int string8 = 2131886232;
    public static int string9 = 2131886291;
    public static int string10 = 2131886121;
    public static int string11 = 2131886233;
    public static int string12 = 2131886292;
    public static int string13 = 2131886122;
    public static int string14 = 2131886234;
    public static int string15 = 2131886293;
    public static int string16 = 2131886124;
    public static int string17 = 2131886235;
    public static int string18 = 2131886294;
    public static int string19 = 2131886125;
    public static int string20 = 2131886236;
    public static int string21 = 2131886295;
    public static int string22 = 2131886126;
    public static int string23 = 2131886237;
    public static int string24 = 2131886296;
    public static int string25 = 2131886128;
    public static int string26 = 2131886238;
    public static int string27 = 2131886298;
    public static int string28 = 2131886130;
    public static int string29 = 2131886240;
    public static int string30 = 2131886299;
    public static int string31 = 2131886131;
    public static int string32 = 2131886241;
    public static int string33 = 2131886300;
    public static int string34 = 2131886132;
    public static int string35 = 2131886242;
    public static int string36 = 2131886301;
    public static int string37 = 2131886134;
    public static int string38 = 2131886245;
    public static int string39 = 2131886302;
    public static int string40 = 2131886135;
    public static int string41 = 2131886246;
    public static int string42 = 2131886307;
    public static int string43 = 2131886137;
    public static int string44 = 2131886247;
    /**
     * Breaks the three-way pattern: this value is far above its neighbours, and from here the
     * remaining fields alternate between two runs.
     */
    public static int string45 = 2131886615;
    public static int string46 = 2131886138;
    public static int string47 = 2131886248;
    public static int string48 = 2131886139;
    public static int string49 = 2131886249;
    public static int string50 = 2131886140;
    public static int string51 = 2131886250;
    public static int string52 = 2131886141;
    public static int string53 = 2131886252;
    public static int string54 = 2131886142;
    public static int string55 = 2131886253;
    public static int string56 = 2131886143;
    public static int string57 = 2131886254;
    public static int string58 = 2131886144;
    public static int string59 = 2131886255;
    public static int string60 = 2131886145;
    public static int string61 = 2131886256;
    public static int string62 = 2131886148;
    public static int string63 = 2131886257;
    public static int string64 = 2131886178;
    public static int string65 = 2131886258;
    public static int string66 = 2131886180;
    public static int string67 = 2131886259;
    /**
     * The lowest run restarts here, below string1, and from here the three-way interleave resumes.
     */
    public static int string68 = 2131886083;
    public static int string69 = 2131886181;
    public static int string70 = 2131886260;
    public static int string71 = 2131886084;
    public static int string72 = 2131886182;
    public static int string73 = 2131886261;
    public static int string74 = 2131886088;
    public static int string75 = 2131886183;
    public static int string76 = 2131886262;
    public static int string77 = 2131886089;
    public static int string78 = 2131886184;
    public static int string79 = 2131886263;
    public static int string80 = 2131886090;
    public static int string81 = 2131886185;
    public static int string82 = 2131886264;
    public static int string83 = 2131886091;
    public static int string84 = 2131886186;
    public static int string85 = 2131886265;
    public static int string86 = 2131886092;
    public static int string87 = 2131886187;
    public static int string88 = 2131886266;
    public static int string89 = 2131886093;
    public static int string90 = 2131886188;
    public static int string91 = 2131886267;
    public static int string92 = 2131886094;
    public static int string93 = 2131886189;
    public static int string94 = 2131886268;
    public static int string95 = 2131886095;
    public static int string96 = 2131886190;
    public static int string97 = 2131886269;
    public static int string98 = 2131886096;
    public static int string99 = 2131886191;
    public static int string100 = 2131886270;
    public static int string101 = 2131886097;
    public static int string102 = 2131886192;
    public static int string103 = 2131886271;
    public static int string104 = 2131886098;
    public static int string105 = 2131886193;
    public static int string106 = 2131886272;
    public static int string107 = 2131886099;
    public static int string108 = 2131886194;
    public static int string109 = 2131886273;
    public static int string110 = 2131886100;
    public static int string111 = 2131886195;
    public static int string112 = 2131886274;
    public static int string113 = 2131886101;
    public static int string114 = 2131886196;
    public static int string115 = 2131886275;
    public static int string116 = 2131886102;
    public static int string117 = 2131886197;
    public static int string118 = 2131886276;
    public static int string119 = 2131886105;
    public static int string120 = 2131886198;
    public static int string121 = 2131886277;
    public static int string122 = 2131886106;
    public static int string123 = 2131886199;
    public static int string124 = 2131886278;
    public static int string125 = 2131886107;
    public static int string126 = 2131886201;
    public static int string127 = 2131886279;
    public static int string128 = 2131886109;
    public static int string129 = 2131886206;
    public static int string130 = 2131886280;
    public static int string131 = 2131886110;
    public static int string132 = 2131886208;
    public static int string133 = 2131886282;
    public static int string134 = 2131886111;
    public static int string135 = 2131886215;
    public static int string136 = 2131886283;
    public static int string137 = 2131886112;
    public static int string138 = 2131886222;
    public static int string139 = 2131886285;
    public static int string140 = 2131886116;
    public static int string141 = 2131886225;
    public static int string142 = 2131886287;
    public static int string143 = 2131886117;
    public static int string144 = 2131886226;
    public static int string145 = 2131886288;

    public static int logoutMessage = R.string.logoutMessage;
    public static int yes = R.string.yes;
    public static int no = R.string.no;
    public static int leaveAppMessage = R.string.leaveAppMessage;
    public static int leaveAppConfirmButton = R.string.leaveAppConfirmButton;
    public static int leaveAppCancelButton = R.string.leaveAppCancelButton;
    public static int callsRingingChannel = R.string.callsRingingChannel;
    public static int callsMissedChannel = R.string.callsMissedChannel;
    public static int missedCallTitle = R.string.missedCallTitle;
    public static int missedCallText = R.string.missedCallText;
    public static int callerUnknown = R.string.callerUnknown;
    public static int load_failed = R.string.load_failed;
    public static int dialog_ok = R.string.dialog_ok;
}
