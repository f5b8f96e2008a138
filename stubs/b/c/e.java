// Stand-in for JExcelApi's jxl.format.Colour under the shrunk name b.c.e: tokens holding jxl's
// colours (only the ones the app uses; the letters follow the shrunk build's naming).
package b.c;

import jxl.format.Colour;

public final class e {

    /** BLACK */
    public static final e b = new e(Colour.BLACK);
    /** WHITE */
    public static final e c = new e(Colour.WHITE);
    /** GREEN */
    public static final e n = new e(Colour.GREEN);
    /** GREY_25_PERCENT */
    public static final e s = new e(Colour.GREY_25_PERCENT);
    /** GREY_50_PERCENT */
    public static final e t = new e(Colour.GREY_50_PERCENT);
    /** LIGHT_GREEN */
    public static final e M = new e(Colour.LIGHT_GREEN);
    /** DARK_GREEN */
    public static final e ac = new e(Colour.DARK_GREEN);
    /** GREY_80_PERCENT */
    public static final e ah = new e(Colour.GREY_80_PERCENT);
    /** GRAY_50 */
    public static final e ak = new e(Colour.GRAY_50);

    public final Colour value;

    private e(Colour value) {
        this.value = value;
    }
}
