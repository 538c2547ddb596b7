// Stand-in for the app store's in-app update component; f.a() gives its one update manager.
package c.c.a.e.a.a;

public class v {
    public final Provider f;

    public v(g_2 module) {
        f = new Provider() {
            b_2 manager;

            @Override
            public synchronized b_2 a() {
                if (manager == null) manager = new b_2();
                return manager;
            }
        };
    }

    public interface Provider {
        b_2 a();
    }
}
