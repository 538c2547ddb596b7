// Stand-in for the app store's in-app update info as the update manager stand-in makes it.
package c.c.a.e.a.a;

public class s extends a_2 {
    /** Version code of the offered update. */
    public final int b;
    /** Availability: 1 no update, 2 update available. */
    public final int c;

    s(int versionCode, int availability) {
        b = versionCode;
        c = availability;
    }

    @Override
    public Object a(c_2 options) {
        // An available update allows both types, 0 (flexible) and 1 (immediate).
        return c == 2 && (options.type == 0 || options.type == 1) ? options : null;
    }
}
