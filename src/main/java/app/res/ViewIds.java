/*
 * Holds compile-time int constants in letter-named groups, each with a base name plus the suffixes
 * 0, 1 and, for most groups, 2, and has no methods or other state. Each field is a static final
 * int set from a literal, so javac copies its value into every class that reads it, and a changed
 * value reaches those classes only after they are recompiled. No two values are equal, and each
 * suffix forms its own ascending band: every base is below every 0 suffix, every 0 suffix is below
 * every 1 suffix, and every 1 suffix is below every 2 suffix.
 */
package app.res;

/**
 * The ResourceType suppression sits on the class here, so it covers every field below, unlike the
 * per-field annotations in the sibling constant classes; being abstract blocks direct
 * instantiation but not subclassing.
 */
@SuppressWarnings("ResourceType")
public abstract class ViewIds {

    /**
     * Each viewSmall group from A to Y has four names, and within a band the values rise in
     * declaration order: the bases of viewSmallA through viewSmallG run from 2131296353 to
     * 2131296359, one apart, while gaps appear elsewhere.
     */
    public static final int viewSmallA = 2131296353;
    public static final int viewSmallA0 = 2131296759;
    public static final int viewSmallA1 = 2131297075;
    public static final int viewSmallA2 = 2131297241;

    public static final int viewSmallB = 2131296354;
    public static final int viewSmallB0 = 2131296760;
    public static final int viewSmallB1 = 2131297076;
    public static final int viewSmallB2 = 2131297242;

    public static final int viewSmallC = 2131296355;
    /**
     * In the 0 band the values jump here, from 2131296760 for viewSmallB0 to 2131296806 for
     * viewSmallC0, yet the order still rises.
     */
    public static final int viewSmallC0 = 2131296806;
    public static final int viewSmallC1 = 2131297077;
    public static final int viewSmallC2 = 2131297243;

    public static final int viewSmallD = 2131296356;
    public static final int viewSmallD0 = 2131296807;
    public static final int viewSmallD1 = 2131297079;
    public static final int viewSmallD2 = 2131297244;

    public static final int viewSmallE = 2131296357;
    public static final int viewSmallE0 = 2131296808;
    public static final int viewSmallE1 = 2131297080;
    public static final int viewSmallE2 = 2131297245;

    public static final int viewSmallF = 2131296358;
    public static final int viewSmallF0 = 2131296969;
    public static final int viewSmallF1 = 2131297081;
    public static final int viewSmallF2 = 2131297246;

    public static final int viewSmallG = 2131296359;
    public static final int viewSmallG0 = 2131296978;
    public static final int viewSmallG1 = 2131297082;
    public static final int viewSmallG2 = 2131297247;

    public static final int viewSmallH = 2131296365;
    public static final int viewSmallH0 = 2131296980;
    public static final int viewSmallH1 = 2131297083;
    public static final int viewSmallH2 = 2131297248;

    public static final int viewSmallI = 2131296366;
    public static final int viewSmallI0 = 2131296981;
    public static final int viewSmallI1 = 2131297084;
    public static final int viewSmallI2 = 2131297265;

    public static final int viewSmallJ = 2131296368;
    public static final int viewSmallJ0 = 2131297032;
    public static final int viewSmallJ1 = 2131297085;
    public static final int viewSmallJ2 = 2131297266;

    /**
     * Every value is a constant expression, so any of them can serve as a switch case label, and
     * since no two are equal, several of them can share one switch without a duplicate-label
     * error.
     */
    public static final int viewSmallK = 2131296369;
    public static final int viewSmallK0 = 2131297033;
    public static final int viewSmallK1 = 2131297086;
    public static final int viewSmallK2 = 2131297297;

    /**
     * The base band jumps from 2131296369 for viewSmallK to 2131296485 for viewSmallL, so
     * neighbouring names do not imply neighbouring values.
     */
    public static final int viewSmallL = 2131296485;
    public static final int viewSmallL0 = 2131297034;
    public static final int viewSmallL1 = 2131297087;
    public static final int viewSmallL2 = 2131297298;

    public static final int viewSmallM = 2131296526;
    public static final int viewSmallM0 = 2131297035;
    public static final int viewSmallM1 = 2131297089;
    public static final int viewSmallM2 = 2131297300;

    public static final int viewSmallN = 2131296527;
    public static final int viewSmallN0 = 2131297036;
    public static final int viewSmallN1 = 2131297091;
    public static final int viewSmallN2 = 2131297301;

    public static final int viewSmallO = 2131296528;
    public static final int viewSmallO0 = 2131297037;
    public static final int viewSmallO1 = 2131297092;
    public static final int viewSmallO2 = 2131297302;

    public static final int viewSmallP = 2131296529;
    public static final int viewSmallP0 = 2131297038;
    public static final int viewSmallP1 = 2131297094;
    public static final int viewSmallP2 = 2131297303;

    public static final int viewSmallQ = 2131296530;
    public static final int viewSmallQ0 = 2131297039;
    public static final int viewSmallQ1 = 2131297095;
    public static final int viewSmallQ2 = 2131297304;

    public static final int viewSmallR = 2131296531;
    public static final int viewSmallR0 = 2131297040;
    public static final int viewSmallR1 = 2131297096;
    public static final int viewSmallR2 = 2131297309;

    public static final int viewSmallS = 2131296532;
    public static final int viewSmallS0 = 2131297041;
    public static final int viewSmallS1 = 2131297097;
    public static final int viewSmallS2 = 2131297310;

    public static final int viewSmallT = 2131296533;
    public static final int viewSmallT0 = 2131297042;
    public static final int viewSmallT1 = 2131297099;
    public static final int viewSmallT2 = 2131297311;

    public static final int viewSmallU = 2131296534;
    public static final int viewSmallU0 = 2131297043;
    public static final int viewSmallU1 = 2131297100;
    public static final int viewSmallU2 = 2131297313;

    public static final int viewSmallV = 2131296535;
    public static final int viewSmallV0 = 2131297044;
    public static final int viewSmallV1 = 2131297101;
    public static final int viewSmallV2 = 2131297315;

    public static final int viewSmallW = 2131296536;
    public static final int viewSmallW0 = 2131297045;
    public static final int viewSmallW1 = 2131297102;
    public static final int viewSmallW2 = 2131297321;

    public static final int viewSmallX = 2131296537;
    public static final int viewSmallX0 = 2131297046;
    public static final int viewSmallX1 = 2131297103;
    public static final int viewSmallX2 = 2131297326;

    public static final int viewSmallY = 2131296538;
    public static final int viewSmallY0 = 2131297047;
    public static final int viewSmallY1 = 2131297104;
    /**
     * At 2131297353, viewSmallY2 is the highest value in the class and closes the 2 band that
     * starts at viewSmallA2 = 2131297241.
     */
    public static final int viewSmallY2 = 2131297353;

    /**
     * viewSmallZ stops at the 1 suffix, so unlike groups A through Y it has no viewSmallZ2
     * counterpart.
     */
    public static final int viewSmallZ = 2131296539;
    public static final int viewSmallZ0 = 2131297048;
    public static final int viewSmallZ1 = 2131297105;

    /**
     * The view groups A to Z each have only a base, a 0 suffix and a 1 suffix; their bases
     * continue above the viewSmall ones, with viewA at 2131296631 following viewSmallZ at
     * 2131296539.
     */
    public static final int viewA = 2131296631;
    /**
     * At 2131297049, viewA0 follows directly after viewSmallZ0 at 2131297048, so both families
     * share one ascending 0 band.
     */
    public static final int viewA0 = 2131297049;
    public static final int viewA1 = 2131297106;

    public static final int viewB = 2131296709;
    public static final int viewB0 = 2131297050;
    public static final int viewB1 = 2131297107;

    public static final int viewC = 2131296710;
    public static final int viewC0 = 2131297051;
    public static final int viewC1 = 2131297108;

    public static final int viewD = 2131296711;
    public static final int viewD0 = 2131297052;
    public static final int viewD1 = 2131297109;

    public static final int viewE = 2131296712;
    public static final int viewE0 = 2131297053;
    public static final int viewE1 = 2131297110;

    public static final int viewF = 2131296713;
    public static final int viewF0 = 2131297054;
    public static final int viewF1 = 2131297111;

    public static final int viewG = 2131296714;
    public static final int viewG0 = 2131297055;
    public static final int viewG1 = 2131297112;

    public static final int viewH = 2131296715;
    public static final int viewH0 = 2131297056;
    public static final int viewH1 = 2131297113;

    public static final int viewI = 2131296716;
    public static final int viewI0 = 2131297057;
    public static final int viewI1 = 2131297114;

    public static final int viewJ = 2131296717;
    public static final int viewJ0 = 2131297058;
    public static final int viewJ1 = 2131297115;

    public static final int viewK = 2131296718;
    public static final int viewK0 = 2131297059;
    public static final int viewK1 = 2131297116;

    public static final int viewL = 2131296719;
    public static final int viewL0 = 2131297060;
    public static final int viewL1 = 2131297117;

    public static final int viewM = 2131296720;
    public static final int viewM0 = 2131297061;
    public static final int viewM1 = 2131297118;

    public static final int viewN = 2131296721;
    public static final int viewN0 = 2131297062;
    public static final int viewN1 = 2131297119;

    public static final int viewO = 2131296722;
    public static final int viewO0 = 2131297063;
    public static final int viewO1 = 2131297120;

    public static final int viewP = 2131296723;
    public static final int viewP0 = 2131297064;
    public static final int viewP1 = 2131297121;

    /**
     * Another base jump occurs here, from 2131296723 for viewP to 2131296749 for viewQ.
     */
    public static final int viewQ = 2131296749;
    public static final int viewQ0 = 2131297065;
    public static final int viewQ1 = 2131297122;

    public static final int viewR = 2131296750;
    public static final int viewR0 = 2131297066;
    public static final int viewR1 = 2131297123;

    public static final int viewS = 2131296751;
    public static final int viewS0 = 2131297067;
    /**
     * In the 1 band, viewS1 jumps to 2131297191 after viewR1 at 2131297123, and viewX1 later jumps
     * to 2131297237, yet the values keep rising.
     */
    public static final int viewS1 = 2131297191;

    public static final int viewT = 2131296752;
    public static final int viewT0 = 2131297068;
    public static final int viewT1 = 2131297192;

    public static final int viewU = 2131296753;
    public static final int viewU0 = 2131297069;
    public static final int viewU1 = 2131297193;

    public static final int viewV = 2131296754;
    public static final int viewV0 = 2131297070;
    public static final int viewV1 = 2131297194;

    public static final int viewW = 2131296755;
    public static final int viewW0 = 2131297071;
    public static final int viewW1 = 2131297195;

    public static final int viewX = 2131296756;
    public static final int viewX0 = 2131297072;
    public static final int viewX1 = 2131297237;

    public static final int viewY = 2131296757;
    public static final int viewY0 = 2131297073;
    public static final int viewY1 = 2131297238;

    /**
     * At 2131296758, viewZ is the highest base, one below the lowest 0 suffix, viewSmallA0 at
     * 2131296759.
     */
    public static final int viewZ = 2131296758;
    public static final int viewZ0 = 2131297074;
    /**
     * At 2131297240, viewZ1 tops the 1 band and sits one below viewSmallA2 at 2131297241, where
     * the 2 band begins.
     */
    public static final int viewZ1 = 2131297240;

}
