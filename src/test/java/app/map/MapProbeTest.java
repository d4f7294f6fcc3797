package app.map;

import org.junit.Test;
import android.view.View;
import android.view.ViewGroup;
import com.brilalix.divemateusb.AppTestBase;
import com.brilalix.divemateusb.R;
import app.dive.settings.AppSettings;

public class MapProbeTest extends AppTestBase {
    static void dump(View v, String ind) {
        System.out.println(ind + v.getClass().getName() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
    @Test
    public void probe() throws Exception {
        start();
        System.out.println("rootPath=" + AppSettings.rootPath + " roots=" + java.util.Arrays.toString(AppSettings.pathRoots));
        System.out.println("maps=" + MapManager.getInstance().getAllMaps(0).size());
        activity.onNavigationItem(2, 0);
        idle();
        View f = activity.findViewById(R.id.map_frag);
        System.out.println("mapfrag=" + f);
        if (f != null) dump(f, "");
    }
}
