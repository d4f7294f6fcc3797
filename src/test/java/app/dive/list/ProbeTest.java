package app.dive.list;

import org.junit.Test;
import com.brilalix.divemateusb.AppTestBase;
import app.dive.LogbookState;
import app.dive.ScreenNavigator;
import app.dialogs.MainScreenController;

public class ProbeTest extends AppTestBase {
    @Test
    public void probe() {
        start();
        LogbookState s = LogbookState.getInstance();
        MainScreenController sc = ScreenNavigator.getInstance().getScreen();
        System.out.println("PROBE dives=" + s.galmeDex.getDiveCount() + " groups=" + s.galmeDex.getGroupCount()
            + " sites=" + s.siteList + " divers=" + s.diverList.count() + " diver=" + s.selectedDiver
            + " content=" + Integer.toHexString(ScreenNavigator.getInstance().screenContent));
        for (int i = 0; i < sc.fragments.length; i++) System.out.println("PROBE frag " + i + " " + sc.fragments[i] + " tab=" + sc.enabledTabs[i]);
        System.out.println("PROBE cur=" + sc.listPager.getCurrentItem() + " mode=" + sc.pageController.currentMode);
    }
}
