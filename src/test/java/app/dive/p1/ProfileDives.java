package app.dive.p1;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.Place;

import app.dialogs.ActionModeManager;
import app.dive.DiveDatabase;
import app.dive.DiveRecord2;
import app.dive.LogbookState;
import app.dive.TankInfo;

/** Test logbook: a diver and dives with a depth/temperature/pressure profile, stored as the importers store them. */
public class ProfileDives {

    /** Depth (0.1 m) and tank pressure (bar) of one sample a minute; water 24.0 °C; a 12 l tank. */
    public static final int[] DEPTH = {60, 150, 180, 180, 180, 170, 150, 120, 90, 50, 50, 20};
    public static final int[] BAR = {200, 195, 190, 185, 180, 175, 170, 165, 160, 155, 152, 150};

    /** Dive i: 30 + 10 i minutes, 15 + 3 i m deep, gas used i times as fast as in BAR. */
    static String profile(int i, boolean pressure) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < DEPTH.length; k++)
            sb.append(pressure ? String.format("240%04d0000", (200 - (200 - BAR[k]) * i) * 10) : String.format("%04d00000000", DEPTH[k]));
        return sb.toString();
    }

    /** A diver with emergency data becomes the active diver; n dives (July 1st, 2nd, ... 2020) at one site. */
    public static DiveRecord2 seed(int n) {
        LogbookState state = LogbookState.getInstance();
        DiveRecord2 diver = new DiveRecord2();
        diver.name = "Anna"; diver.subtitle = "Berg"; diver.dateString = "1990-05-04";
        diver.partner = "sos@example.org"; diver.operator = "Please help"; diver.comment = "A+"; diver.location = "DAN 42";
        DiveDatabase.getInstance().saveDiver(diver);
        state.diverList.add(diver);
        state.selectDive(diver.timestamp);
        Place place = new Place();
        place.site = "Blue Hole"; place.region = "Dahab"; place.country = "Egypt";
        DiveDatabase.getInstance().savePlaceId(place);
        for (int i = 1; i <= n; i++) {
            Dive d = new Dive(diver, true, false);
            d.year = 2020; d.month = 6; d.day = i; d.hour = 10; d.minute = 0;
            d.date = String.format("2020-07-%02d", i); d.time = "10:00";
            d.maxDepth = 15f + 3 * i; d.avgDepth = 8f + i; d.duration = 30f + 10 * i; d.tempBottom = 24f;
            d.setPlace(place);
            d.profileInterval = 60;
            d.profile = profile(i, false);
            d.profile2 = profile(i, true);
            TankInfo t = new TankInfo();
            t.volume = 12f; t.startPressure = 200f; t.endPressure = 200 - 50 * i;
            d.tanks.add(t);
            DiveDatabase.getInstance().upsertDive(d, false, null, false);
            DiveDatabase.getInstance().getDiveStatus(d); // the profile columns
        }
        state.refreshLists();
        state.diverList.setCurrent(state.diverList.findById(diver.timestamp)); // picked in the divers tab
        state.onUpdate(null);
        return diver;
    }

    /** The tick of a dive row in the list: selects it and starts the action mode. */
    public static void select(Dive dive) {
        dive.selected = true;
        ActionModeManager.getInstance().addSelection(1048576, 1);
    }
}
