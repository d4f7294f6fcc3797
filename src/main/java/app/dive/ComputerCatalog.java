/*
 * Builds the table of supported dive computers and the driver stack behind them, then answers
 * lookups by table index or by device name. initialize creates one USB transport, layers the
 * driver and connection objects on it, and fills the parser list. The model table refers to those
 * parsers by their position in the list. The model table holds brand headers (null parser), each
 * followed by its models, and ends with sortModels. After sorting, the headers sit at the front
 * with a LAST sentinel right after them, and each header's rank is the index of its brand's first
 * model. Every lookup depends on that layout and on the last element's rank pointing at the
 * sentinel.
 */
package app.dive;

import app.transport.TransferReporter;
import app.transport.UsbTransport;
import device.transport.BluetoothLEConnection;
import device.transport.CombinedDriver;
import device.transport.DeviceProtocol;
import device.transport.FtdiDriver;
import device.transport.MaresDriver;
import device.transport.ModelMatcher;
import device.transport.MscBotTransport;
import device.transport.MtpTransport;
import device.transport.PairedDriver;
import device.transport.Pl2303Driver;
import device.transport.UsbCdcPort;
import device.transport.UsbCobPort;
import device.transport.UsbHidPort;
import app.dive.computers.AladinChromisDriver;
import app.dive.computers.AladinMatrixDriver;
import app.dive.computers.AladinSquareDriver;
import app.dive.computers.AtomicCobaltProtocol;
import app.dive.computers.CressiLeonardoDriver;
import app.dive.computers.CressiNpDriver;
import app.dive.computers.DefaultMemoryDevice;
import app.dive.computers.DiveComputerBase;
import app.dive.computers.DiveComputerInterface;
import app.dive.computers.DiveModeParser;
import app.dive.computers.DiveSystemProtocol;
import app.dive.computers.DivesoftDecoder;
import app.dive.computers.GarminDescentBtLink;
import app.dive.computers.GarminDescentReader;
import app.dive.computers.GenzXDeepDriver;
import app.dive.computers.LargeMemoryDevice;
import app.dive.computers.LiquivisionDownloader;
import app.dive.computers.LiquivisionKaonDownloader;
import app.dive.computers.LiquivisionLynx;
import app.dive.computers.LiquivisionXeo;
import app.dive.computers.MaresAirlab;
import app.dive.computers.MaresDownloader;
import app.dive.computers.MaresIconHd;
import app.dive.computers.MaresM1;
import app.dive.computers.MaresMatrix;
import app.dive.computers.MaresPuckDevice;
import app.dive.computers.MaresPuckWristDownloader;
import app.dive.computers.MaresSmart;
import app.dive.computers.MaresSmartAirDriver;
import app.dive.computers.OceanicProtocol;
import app.dive.computers.OceanicReactProDecoder;
import app.dive.computers.OceanicVeoLink;
import app.dive.computers.OceanicVtProDriver;
import app.dive.computers.OceanicVtxDriver;
import app.dive.computers.Ostc3Download;
import app.dive.computers.OstcTwoNDriver;
import app.dive.computers.PetrelDiveDownloader;
import app.dive.computers.SensusUltraDriver;
import app.dive.computers.ShearwaterPetrelNative;
import app.dive.computers.ShearwaterPredator;
import app.dive.computers.SherwoodGenesis;
import app.dive.computers.SuuntoDxi;
import app.dive.computers.SuuntoEonSteel;
import app.dive.computers.SuuntoVyperAir;
import app.dive.computers.SuuntoVyperBase;
import app.dive.computers.SuuntoZoop;
import app.dive.computers.TusaSolarLinkDownloader;
import app.dive.computers.UwatecDownloader;
import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.R;

import java.util.Vector;

/**
 * All fields except the static reporter stay null until initialize runs, so every method here
 * other than the null-checking lookups needs initialize done first.
 */
public class ComputerCatalog {
    /**
     * Insertion order matters: model entries take parsers by index, e.g. parsers.get(11), so
     * inserting or removing a parser silently shifts which driver every later index means.
     */
    public Vector<DiveComputerBase> parsers;
    /**
     * Static, so every instance shares one reporter; initialize passes it to each transport,
     * driver, ModelMatcher and Bluetooth LE connection it builds.
     */
    public static TransferReporter settings = new TransferReporter();
    /**
     * Unsorted, this is brand header, its models, next header, and so on. After sortModels it is
     * headers, then the LAST sentinel, then all models in their original order.
     */
    public Vector<ItemHolder> models;
    public UsbTransport transport;
    public MaresDriver sharedReader;
    public FtdiDriver packetReader;
    public Pl2303Driver dataDecoder;
    /**
     * Built from packetReader, sharedReader and dataDecoder in initialize, so it shares those
     * three objects rather than owning copies.
     */
    public CombinedDriver combinedDecoder;
    public UsbCdcPort clockSync;
    public UsbHidPort infoReader;
    public DeviceProtocol versionReader;
    /**
     * Wraps the same MscBot transport that two parsers also use directly, plus an Mtp transport.
     */
    public PairedDriver dualReader;

    /**
     * Cancels sharedReader, packetReader, dataDecoder and clockSync; the combined driver is made
     * from the first three of these. Called before initialize, the first call throws
     * NullPointerException.
     */
    public void refresh() {

        sharedReader.cancel();
        packetReader.cancel();
        dataDecoder.cancel();
        clockSync.cancel();
    }

    /**
     * computer is a header index and model an offset from that brand's first model. With 24
     * headers, Aeris sits at 0 with rank 25, so getParser(0, 2) reads index 27, "Atmos 2", and
     * returns parsers.get(22). The offset is not checked against the brand's size: a larger offset
     * reaches the next brand's models, and only an index past the table's end gives null.
     */
    public DiveComputerInterface getParser(int computer, int model) {
        try {
            return models.get(model + models.get(computer).rank).entry;
        }
        catch (Exception e) {
            // Any exception, such as an out-of-range index or a models table that is still null,
            // ends as a null result.
            return null;
        }
    }

    /**
     * Same header-plus-offset indexing as getParser, but returns the entry's name; failures leave
     * the result null.
     */
    public String getModelNameAt(int computer, int model) {
        String modelName = null;

        try {
            modelName = models.get(model + models.get(computer).rank).name;
        }
        catch (Exception ignored) {
        }
        return modelName;
    }

    /**
     * Raw index into the sorted table: 0 to H-1 are brand headers, H is the LAST sentinel, and
     * later indexes are models.
     */
    public String getModelName(int position) {
        String modelName = null;

        try {
            modelName = models.get(position).name;
        }
        catch (Exception ignored) {
        }
        return modelName;
    }

    /* Moves the brand headers (entries without parser) to the front; each header's rank then points to its first model */
    public final void sortModels() {

        // ends starts at one and gains one per header, so after the loop ends - 1 is H, the header
        // count.
        int starts = 1;
        int ends = starts;

        // Each header's rank becomes its original index plus one, the original index of its first
        // model. For example, Aeris at 0 gets 1 and Aqualung at 16 gets 17.
        for (int i = 0; i < models.size(); i++) {

            ItemHolder item = models.get(i);
            if (item.entry == null) {
                item.rank = i + 1;
                ends++;
            }
        }

        // The sentinel has a null parser so it sorts with the headers. Its rank is the list size
        // after adding it, one past its own original index, so it marks where the last brand's
        // models end.
        models.add(new ItemHolder("LAST", null, 0));
        models.lastElement().rank = models.size();

        // A bubble pass swaps only a model followed by a header. Headers, the sentinel included,
        // therefore bubble to the front, and headers and models each keep their original relative
        // order.
        for (int i = 0; i < models.size() - 1; i++) {
            for (int t = 0; t < models.size() - 1 - i; t++) {
                if ((models.get(t).entry != null) && (models.get(t + 1).entry == null)) {
                    ItemHolder item = models.remove(t);
                    models.add(t + 1, item);
                }
            }

        }

        // Header k (0-based) had p_k - k models before it originally and now has H + 1 header
        // slots in front of the models. Its first model therefore lands at p_k + 1 + H - k, and
        // that is what rank + ranks gives. With H = 24, Aeris gets 1 + 24 = 25, and Aqualung gets
        // 17 + 23 = 40, which is 25 plus Aeris's 15 models.
        int ranks = ends - 1;
        int starting = ranks;

        for (int i = 0; i < models.size(); i++) {

            ItemHolder item = models.get(i);
            if (item.entry == null) {

                // For the sentinel, ranks has dropped to zero, so its rank stays the list size. A
                // brand's model count is therefore the next header's rank minus its own.
                item.rank += ranks;
                ranks--;
            }
        }

        // After sorting, the sentinel sits at index H, so lastElement is the final model, not the
        // sentinel. This stores H in that model's rank, and the lookups read it back and add one
        // to reach the first model.
        models.lastElement().rank = starting;
    }

    /**
     * Returns the position field of the best-matching model, or the first model's position when
     * name is null or nothing matches.
     */
    public int getModelId(String name) {

        // The stored sentinel index plus one: the index of the first model, 25 when there are 24
        // headers.
        int found = models.lastElement().rank + 1;
        int modelId = models.get(found).position;

        if (name != null) {

            // Scanning from the end means later-listed models are tried first. For "Suunto Vyper
            // Air", "Vyper Air" is reached before "Vyper".
            for (int i = models.size() - 1; i >= found; i--) {

                if (name.contains(models.get(i).name)) {

                    // A model name match only counts if name also contains its brand. For "Genz
                    // Black EANx", XDeep's Black EANx is hit first but fails the brand test, so
                    // the scan goes on to Genz's entry.
                    if (findModelName(i, name) != null) {

                        modelId = models.get(i).position;
                        break;
                    }
                }
            }
        }

        return modelId;
    }

    /**
     * Finds the brand that owns model index i and returns that brand's name only if name contains
     * it, otherwise null. name must not be null, because contains is called on it.
     */
    public final String findModelName(int i, String name) {

        int found = models.lastElement().rank + 1;
        // Starts at the sentinel, whose rank equals the table size, so it never matches a valid
        // model index. The scan then walks the headers from last to first.
        for (int t = found - 1; t >= 0; t--) {

            // The first header whose first-model index is at or below i is i's brand. For "Vyper
            // Air" that is Suunto, and "Suunto Vyper Air" contains it, so "Suunto" is returned.
            if (i >= models.get(t).rank) {

                if (name.contains(models.get(t).name))
                    return models.get(t).name;
                else
                    return null;
            }
        }

        return null;
    }

    /**
     * Mode 0 returns the brand name of the matched model; any other mode returns the model's own
     * name. A null table or null name gives null.
     */
    public String findModelNameForMode(String name, int mode) {

        String modelName;
        if (models == null)
            return null;

        int found = models.lastElement().rank + 1;

        if (name != null) {

            for (int i = models.size() - 1; i >= found; i--) {

                if (name.contains(models.get(i).name)) {

                    modelName = findModelName(i, name);

                    if (modelName != null) {

                        if (mode == 0)
                            return modelName;
                        else
                            return models.get(i).name;
                    } else {
                        // The first model whose name is in name decides the result, even when its
                        // brand does not match. "Aeris F10" first hits Oceanic's "F10", which is
                        // listed later, so this returns null. getModelId would instead go on to
                        // reach the Aeris entry.
                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Matches model names against parser and the brand against name, and returns the matched
     * entry's parser. Both strings must be non-null, or the result is null.
     */
    public DiveComputerInterface findParser(String name, String parser) {

        String modelName;
        if (models == null)
            return null;

        int found = models.lastElement().rank + 1;

        if ((name != null) && (parser != null)) {

            for (int i = models.size() - 1; i >= found; i--) {

                // Unlike findModelNameForMode, a brand mismatch does not end the search; the scan
                // goes on toward earlier models.
                if (parser.contains(models.get(i).name)) {

                    modelName = findModelName(i, name);

                    if (modelName != null) {
                        return models.get(i).entry;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Matches brand headers only, in table order. A null table returns 0.
     */
    public int getDefaultModelId(String name) {

        if (models == null)
            return 0;

        // lastElement's rank is the sentinel index H, so the default is the position held by the
        // LAST sentinel.
        int lastOne = models.lastElement().rank;
        int defaultModel = models.get(lastOne).position;
        if (name != null) {

            // Scans only indexes 0 to H-1, the headers, front to back. The first header whose name
            // is in name wins.
            for (int i = 0; i < lastOne; i++) {

                if (name.contains(models.get(i).name))
                    return models.get(i).position;
            }
        }

        return defaultModel;
    }

    /**
     * Synchronized, so two threads cannot rebuild the same instance at once. Each call replaces
     * every driver field, the parser list and the model table with new objects.
     */
    public synchronized void initialize() {

        // AppSettings.mainActivity must already be set, since the single USB transport every
        // driver uses is built from it.
        transport = new UsbTransport(AppSettings.mainActivity);

        sharedReader = new MaresDriver(transport, settings);
        packetReader = new FtdiDriver(transport, settings);
        dataDecoder = new Pl2303Driver(transport, settings);

        combinedDecoder = new CombinedDriver(packetReader, sharedReader, dataDecoder, settings);
        clockSync = new UsbCdcPort(transport, settings);
        infoReader = new UsbHidPort(transport, settings);
        versionReader = new DeviceProtocol(transport, settings);

        // These two stay local but are also handed straight to the Divesoft, Genz/XDeep and Garmin
        // parsers, besides being wrapped in dualReader.
        MscBotTransport mscTransport = new MscBotTransport(transport, settings);
        MtpTransport mtpTransport = new MtpTransport(transport, settings);
        dualReader = new PairedDriver(mscTransport, mtpTransport, settings);

        /* Creating a parser for each protocol */

        parsers = new Vector<>();

        // Index 0. Indexes follow insertion order from here, and the model entries below refer to
        // them by number.
        parsers.add(new AtomicCobaltProtocol(new UsbCobPort(transport, settings)));
        parsers.add(new CressiLeonardoDriver(packetReader));
        parsers.add(new OstcTwoNDriver(combinedDecoder));

        parsers.add(new Ostc3Download(combinedDecoder));
        parsers.add(new MaresAirlab(combinedDecoder));
        parsers.add(new MaresM1(combinedDecoder));
        parsers.add(new MaresMatrix(sharedReader));
        // Index 7: no model points here; a plain driver keeps the later indexes in place.
        parsers.add(new DiveComputerBase(combinedDecoder));
        parsers.add(new MaresPuckWristDownloader(sharedReader));
        parsers.add(new MaresPuckDevice(sharedReader));
        parsers.add(new MaresIconHd(clockSync));
        // Index 11, the entry most model rows point to, across the Aeris, Aqualung, Hollis,
        // Oceanic, Sherwood, Subgear and Tusa blocks.
        parsers.add(new OceanicProtocol(packetReader));
        // The same versionReader object is passed as both arguments.
        parsers.add(new UwatecDownloader(versionReader, versionReader));
        parsers.add(new AladinChromisDriver(sharedReader));
        parsers.add(new AladinSquareDriver(infoReader));
        parsers.add(new SherwoodGenesis(packetReader));
        parsers.add(new SuuntoVyperBase(combinedDecoder, ""));
        parsers.add(new SuuntoZoop(combinedDecoder));
        parsers.add(new SuuntoVyperAir(combinedDecoder));
        parsers.add(new DiveModeParser(combinedDecoder));
        parsers.add(new SuuntoDxi(combinedDecoder));
        parsers.add(new OceanicProtocol(clockSync));
        parsers.add(new OceanicVtProDriver(packetReader));
        // Index 23. Each ModelMatcher built inline here belongs to a single parser.
        parsers.add(new Ostc3Download(new ModelMatcher(new String[]{"OSTCs", "BM+SR"}, true, true, settings)));
        parsers.add(new ShearwaterPetrelNative(new ModelMatcher(new String[]{"Petrel"}, false, false, true, settings)));
        parsers.add(new MaresSmart(sharedReader));
        parsers.add(new LiquivisionDownloader(packetReader));
        parsers.add(new DiveSystemProtocol(packetReader, false));
        parsers.add(new SuuntoEonSteel(infoReader));
        parsers.add(new SensusUltraDriver(combinedDecoder));
        parsers.add(new PetrelDiveDownloader(new ModelMatcher(new String[]{"Petrel"}, false, false, settings)));
        parsers.add(new OceanicVtxDriver(packetReader));
        parsers.add(new OceanicVtxDriver(new ModelMatcher(new String[]{"EW"}, false, false, true, settings)));
        parsers.add(new Ostc3Download(new ModelMatcher(new String[]{"OSTC #", "OSTC2", "OSTC+", "BM+SR"}, false, false, settings)));
        parsers.add(new Ostc3Download(new ModelMatcher(new String[]{"OSTC3#", "BM+SR", "OSTC+"}, false, false, settings)));
        parsers.add(new PetrelDiveDownloader(new ModelMatcher(new String[]{"NERD"}, false, false, true, settings)));
        parsers.add(new LiquivisionXeo(packetReader));
        parsers.add(new ShearwaterPredator(new ModelMatcher(new String[]{"Predator"}, false, false, true, settings)));
        parsers.add(new LiquivisionKaonDownloader(packetReader));
        parsers.add(new LiquivisionLynx(packetReader));
        // Index 40, shared by rows such as Aeris XR2, Genesis ReAct Pro, Oceanic Veo 180 to 250,
        // Sherwood Insight and Subgear XP5.
        parsers.add(new OceanicVeoLink(packetReader));

        // Indexes 41 to 43 follow; OSTC 4 uses 42 and OSTC 2 TR uses 43.
        parsers.add(new ShearwaterPetrelNative(new ModelMatcher(new String[]{"Perdix"}, false, false, true, settings)));
        parsers.add(new Ostc3Download(new ModelMatcher(new String[]{"OSTC4", "BM+SR"}, false, false, true, settings)));
        parsers.add(new Ostc3Download(new ModelMatcher(new String[]{"OSTC", "BM+SR"}, false, false, settings)));

        // Indexes 44 and 45 use mscTransport directly; Divesoft Freedom and the Genz and XDeep
        // Black rows point here.
        parsers.add(new DivesoftDecoder(mscTransport));
        parsers.add(new GenzXDeepDriver(mscTransport));
        parsers.add(new DiveSystemProtocol(packetReader, true));
        parsers.add(new DiveSystemProtocol(new ModelMatcher(new String[]{"IX3M", "DS"}, false, false, true, settings), true));

        parsers.add(new OceanicReactProDecoder(packetReader));

        // Index 49, used by Mares Quad.
        parsers.add(new DefaultMemoryDevice(sharedReader));

        // Reused local: each assignment creates a new connection. Parsers built earlier keep the
        // object they were given, so reassigning ble02 does not affect them.
        BluetoothLEConnection ble02;

        ble02 = new BluetoothLEConnection(new String[]{"EW"}, BluetoothLEConnection.profileAltA, settings);
        // Index 50, used by Oceanic VTX [BT].
        parsers.add(new OceanicVtxDriver(ble02));

        // One connection object shared by the parsers at indexes 51, 55, 56, 63, 64 and 69, all
        // the Bluelink Pro rows.
        BluetoothLEConnection bluelinkPro = new BluetoothLEConnection(new String[]{"Mares bluelink pro"}, BluetoothLEConnection.profileDefault, settings);
        parsers.add(new MaresPuckDevice(bluelinkPro));

        ble02 = new BluetoothLEConnection(new String[]{"Perdix"}, BluetoothLEConnection.profileDcTwo, settings);
        parsers.add(new ShearwaterPetrelNative(ble02));

        ble02 = new BluetoothLEConnection(new String[]{"OSTCs", "OSTC4", "BM+SR"}, BluetoothLEConnection.profileLegacy, settings);
        parsers.add(new Ostc3Download(ble02));

        ble02 = new BluetoothLEConnection(new String[]{"Aladin", "Aladin H"}, BluetoothLEConnection.profileFlex, settings, true);
        parsers.add(new AladinMatrixDriver(ble02));

        parsers.add(new MaresSmart(bluelinkPro));

        parsers.add(new DefaultMemoryDevice(bluelinkPro));

        ble02 = new BluetoothLEConnection(new String[]{"ER", "EZ", "FH", "FI", "FQ", "FR", "FS", "FT", "FU", "FV", "GC"}, BluetoothLEConnection.profileAltB, settings, true);
        // Index 57, used by the Bluetooth rows of Aqualung, Oceanic and Sherwood Wisdom4.
        parsers.add(new OceanicVtxDriver(ble02));

        ble02 = new BluetoothLEConnection(new String[]{"Petrel"}, BluetoothLEConnection.profileDcOne, settings);
        parsers.add(new ShearwaterPetrelNative(ble02));

        ble02 = new BluetoothLEConnection(new String[]{"G2", "A1", "A2"}, BluetoothLEConnection.profileFlex, settings, true);
        parsers.add(new AladinMatrixDriver(ble02));

        // Index 60, the wired Cressi parser; the Cressi [BT] rows use index 79.
        parsers.add(new CressiNpDriver(packetReader));

        ble02 = new BluetoothLEConnection(new String[]{"EON", "Suunto D5"}, BluetoothLEConnection.profileSecureA, settings, true);
        parsers.add(new SuuntoEonSteel(ble02));

        parsers.add(new LargeMemoryDevice(sharedReader));
        parsers.add(new LargeMemoryDevice(bluelinkPro));

        parsers.add(new MaresPuckWristDownloader(bluelinkPro));

        parsers.add(new GarminDescentReader(mscTransport));
        parsers.add(new GarminDescentBtLink(new BluetoothLEConnection(new String[]{"Descent"}, BluetoothLEConnection.profileGattOne, settings, true)));

        parsers.add(new ShearwaterPetrelNative(new BluetoothLEConnection(new String[]{"Teric", "Peregrine"}, BluetoothLEConnection.profileDcTwo, settings)));

        parsers.add(new MaresSmartAirDriver(sharedReader));
        parsers.add(new MaresSmartAirDriver(bluelinkPro));

        ble02 = new BluetoothLEConnection(new String[]{"Mares Genius"}, BluetoothLEConnection.profileDefault, settings);
        parsers.add(new MaresDownloader(ble02));

        ble02 = new BluetoothLEConnection(new String[]{"HUD"}, BluetoothLEConnection.profileFlex, settings, false);
        parsers.add(new AladinMatrixDriver(ble02));

        ble02 = new BluetoothLEConnection(new String[]{"Spartan"}, BluetoothLEConnection.profileSecureB, settings, true);
        parsers.add(new SuuntoEonSteel(ble02));

        // Indexes 73 to 78 are six separate connections for the same name list; they differ only
        // in the profile constant.
        ble02 = new BluetoothLEConnection(new String[]{"Crest-GA"}, BluetoothLEConnection.profileFfeA, settings, true);
        parsers.add(new OceanicVtxDriver(ble02));

        ble02 = new BluetoothLEConnection(new String[]{"Crest-GA"}, BluetoothLEConnection.profileFfeB, settings, true);
        parsers.add(new OceanicVtxDriver(ble02));

        ble02 = new BluetoothLEConnection(new String[]{"Crest-GA"}, BluetoothLEConnection.profileFfeC, settings, true);
        parsers.add(new OceanicVtxDriver(ble02));

        ble02 = new BluetoothLEConnection(new String[]{"Crest-GA"}, BluetoothLEConnection.profileFfeD, settings, true);
        parsers.add(new OceanicVtxDriver(ble02));

        ble02 = new BluetoothLEConnection(new String[]{"Crest-GA"}, BluetoothLEConnection.profileFfeE, settings, true);
        parsers.add(new OceanicVtxDriver(ble02));

        ble02 = new BluetoothLEConnection(new String[]{"Crest-GA"}, BluetoothLEConnection.profileFfeF, settings, true);
        parsers.add(new OceanicVtxDriver(ble02));

        ble02 = new BluetoothLEConnection(new String[]{"[0-9]{1,2}_[0-9]+"}, BluetoothLEConnection.profileNordic, settings, false);
        // Index 79.
        parsers.add(new CressiNpDriver(ble02));

        ble02 = new BluetoothLEConnection(new String[]{"IQ1204", "SPROXX", "Z1"}, BluetoothLEConnection.profileUuidSet, settings, false);
        // Index 80, used by Tusa DC Solar Link and Scubapro Z1.
        parsers.add(new TusaSolarLinkDownloader(ble02));

        ble02 = new BluetoothLEConnection(new String[]{"Descent Mk2"}, BluetoothLEConnection.profileGattTwo, settings, true);
        parsers.add(new GarminDescentBtLink(ble02));

        // Index 82, the last; Descent Mk2 and Mk2i point here, and it goes through dualReader.
        parsers.add(new GarminDescentReader(dualReader));

        // A row with a null parser starts a brand, and its models run until the next such row;
        // sortModels depends on this order. Names are matched with String.contains, so a queried
        // device name must contain both the brand and the model text to be found.
        models = new Vector<>();

        // After sorting, the Aeris header sits at index 0 with rank 25, so "A300 ai" is found at
        // 25 + 0.
        models.add(new ItemHolder("Aeris", null, R.drawable.logo_aeris));
        models.add(new ItemHolder("A300 ai", parsers.get(11), R.drawable.aeris_a300_ai));
        models.add(new ItemHolder("A300 CS", parsers.get(21), R.drawable.aeris_a300_cs));
        models.add(new ItemHolder("Atmos 2", parsers.get(22), R.drawable.aeris_atmosa1));
        models.add(new ItemHolder("Atmos ai", parsers.get(22), R.drawable.aeris_atmosa1));
        models.add(new ItemHolder("Atmos ai 2", parsers.get(11), R.drawable.aeris_atmosa1));
        models.add(new ItemHolder("Atmos Elite", parsers.get(22), R.drawable.aeris_elitet3));
        models.add(new ItemHolder("CompuMask", parsers.get(11), R.drawable.aeris_compumask));
        models.add(new ItemHolder("Elite T3", parsers.get(11), R.drawable.aeris_elitet3));
        models.add(new ItemHolder("Elite T3.1", parsers.get(11), R.drawable.aeris_elitet3));
        models.add(new ItemHolder("Epic 1", parsers.get(11), R.drawable.aeris_epic));
        models.add(new ItemHolder("Epic 2", parsers.get(11), R.drawable.aeris_epic));
        models.add(new ItemHolder("F10", parsers.get(11), R.drawable.aeris_f10));
        models.add(new ItemHolder("F11", parsers.get(11), R.drawable.aeris_f11));
        models.add(new ItemHolder("Manta", parsers.get(11), R.drawable.aeris_manta));
        models.add(new ItemHolder("XR2", parsers.get(40), R.drawable.aeris_manta));

        models.add(new ItemHolder("Aqualung", null, R.drawable.logo_aqualung));
        models.add(new ItemHolder("i100", parsers.get(11), R.drawable.aqualung_i100));
        models.add(new ItemHolder("i200", parsers.get(11), R.drawable.aqualung_i200));
        models.add(new ItemHolder("i200C", parsers.get(57), R.drawable.aqualung_i200c));
        models.add(new ItemHolder("i300", parsers.get(11), R.drawable.aqualung_i300));
        models.add(new ItemHolder("i300C", parsers.get(57), R.drawable.aqualung_i300c));
        models.add(new ItemHolder("i450T", parsers.get(11), R.drawable.aqualung_i450t));
        models.add(new ItemHolder("i470TC", parsers.get(57), R.drawable.aqualung_i470tc));
        models.add(new ItemHolder("i550", parsers.get(11), R.drawable.aqualung_i550));
        models.add(new ItemHolder("i550C", parsers.get(57), R.drawable.aqualung_i550c));
        models.add(new ItemHolder("i750TC", parsers.get(31), R.drawable.aqualung_i750tc));
        models.add(new ItemHolder("i750TC [BT]", parsers.get(57), R.drawable.aqualung_i750tc_bt));
        models.add(new ItemHolder("i770R [BT]", parsers.get(57), R.drawable.aqualung_i770r_bt));

        models.add(new ItemHolder("Atomic-Aquatics", null, R.drawable.logo_atomic_aquatics));
        models.add(new ItemHolder("Cobalt", parsers.get(0), R.drawable.atomic_cobalt));
        models.add(new ItemHolder("Cobalt 2", parsers.get(0), R.drawable.atomic_cobalt));

        models.add(new ItemHolder("Cressi", null, R.drawable.logo_cressi));
        models.add(new ItemHolder("Cartesio", parsers.get(60), R.drawable.cressi_cartesio));
        models.add(new ItemHolder("Cartesio [BT]", parsers.get(79), R.drawable.cressi_cartesio_bt));
        models.add(new ItemHolder("Drake", parsers.get(1), R.drawable.cressi_drake));
        models.add(new ItemHolder("Giotto", parsers.get(1), R.drawable.cressi_giotto));
        models.add(new ItemHolder("Goa", parsers.get(60), R.drawable.cressi_goa));
        models.add(new ItemHolder("Goa [BT]", parsers.get(79), R.drawable.cressi_goa_bt));
        models.add(new ItemHolder("Leonardo", parsers.get(1), R.drawable.cressi_leonardo));
        models.add(new ItemHolder("Michelangelo", parsers.get(60), R.drawable.cressi_michelangelo));
        models.add(new ItemHolder("Michelangelo [BT]", parsers.get(79), R.drawable.cressi_michelangelo_bt));
        models.add(new ItemHolder("Neon", parsers.get(60), R.drawable.cressi_neon));
        models.add(new ItemHolder("Neon [BT]", parsers.get(79), R.drawable.cressi_neon_bt));
        models.add(new ItemHolder("Newton", parsers.get(1), R.drawable.cressi_newton));

        models.add(new ItemHolder("Divesoft", null, R.drawable.logo_divesoft));
        models.add(new ItemHolder("Freedom", parsers.get(44), R.drawable.divesoft_freedom));

        models.add(new ItemHolder("DiveSystem", null, R.drawable.logo_divesystem));
        models.add(new ItemHolder("iDive DAN", parsers.get(27), R.drawable.divesystem_idive));
        models.add(new ItemHolder("iDive Deep", parsers.get(27), R.drawable.divesystem_idive));
        models.add(new ItemHolder("iDive Easy", parsers.get(27), R.drawable.divesystem_idive));
        models.add(new ItemHolder("iDive Free", parsers.get(27), R.drawable.divesystem_idive));
        models.add(new ItemHolder("iDive Pro", parsers.get(27), R.drawable.divesystem_idive));
        models.add(new ItemHolder("iDive Reb", parsers.get(27), R.drawable.divesystem_idive));
        models.add(new ItemHolder("iDive Tech", parsers.get(27), R.drawable.divesystem_idive));

        models.add(new ItemHolder("Garmin", null, R.drawable.logo_garmin));
        models.add(new ItemHolder("Descent Mk1", parsers.get(65), R.drawable.garmin_descentmk1));
        models.add(new ItemHolder("Descent Mk1 [BT]", parsers.get(66), R.drawable.garmin_descentmk1_bt));
        models.add(new ItemHolder("Descent Mk2", parsers.get(82), R.drawable.garmin_descentmk2i));
        models.add(new ItemHolder("Descent Mk2i", parsers.get(82), R.drawable.garmin_descentmk2i));

        models.add(new ItemHolder("Genesis", null, R.drawable.logo_genesis));
        models.add(new ItemHolder("ReAct Pro", parsers.get(40), R.drawable.genesis_reactpro));
        models.add(new ItemHolder("ReAct Pro 2", parsers.get(48), R.drawable.genesis_reactpro));

        models.add(new ItemHolder("Genz", null, R.drawable.logo_genz));
        models.add(new ItemHolder("Black EANx", parsers.get(45), R.drawable.genz_blackeanx));
        models.add(new ItemHolder("Black TMX", parsers.get(45), R.drawable.genz_blacktmx));

        models.add(new ItemHolder("HeinrichsWeikamp", null, R.drawable.logo_heinrichsweikamp));
        models.add(new ItemHolder("OSTC 2C", parsers.get(2), R.drawable.hw_ostc2n_8));
        models.add(new ItemHolder("OSTC 2N", parsers.get(2), R.drawable.hw_ostc2n_8));
        models.add(new ItemHolder("OSTC 2 TR", parsers.get(43), R.drawable.hw_ostc2_tr));
        models.add(new ItemHolder("OSTC 3", parsers.get(3), R.drawable.hw_ostc3_8));
        models.add(new ItemHolder("OSTC 2 (2015)", parsers.get(33), R.drawable.hw_ostc2_bt));
        models.add(new ItemHolder("OSTC 3 (2015)", parsers.get(34), R.drawable.hw_ostc3_bt));
        models.add(new ItemHolder("OSTC 4", parsers.get(42), R.drawable.hw_ostc4_8));
        models.add(new ItemHolder("OSTC Plus", parsers.get(34), R.drawable.hw_ostc_plus));
        models.add(new ItemHolder("OSTC sport", parsers.get(23), R.drawable.hw_ostc_sportred));

        models.add(new ItemHolder("Hollis", null, R.drawable.logo_hollis));
        models.add(new ItemHolder("DG03", parsers.get(11), R.drawable.hollis_dg03));
        models.add(new ItemHolder("TX1", parsers.get(11), R.drawable.hollis_tx1));

        models.add(new ItemHolder("Liquivision", null, R.drawable.logo_liquivision));
        models.add(new ItemHolder("Kaon", parsers.get(38), R.drawable.liquivision_kaon));
        models.add(new ItemHolder("Lynx", parsers.get(39), R.drawable.liquivision_lynx));
        models.add(new ItemHolder("Xen", parsers.get(26), R.drawable.liquivision_xen));
        models.add(new ItemHolder("Xeo", parsers.get(36), R.drawable.liquivision_xeo));

        models.add(new ItemHolder("Mares", null, R.drawable.logo_mares));
        models.add(new ItemHolder("Airlab", parsers.get(4), R.drawable.mares_m1));
        models.add(new ItemHolder("Genius [BT]", parsers.get(70), R.drawable.mares_genius));
        models.add(new ItemHolder("Icon HD", parsers.get(10), R.drawable.mares_iconhd));
        models.add(new ItemHolder("Icon HD Black Edition", parsers.get(10), R.drawable.mares_iconhd_black));
        models.add(new ItemHolder("Icon HD net ready", parsers.get(10), R.drawable.mares_iconhd));
        models.add(new ItemHolder("M1", parsers.get(5), R.drawable.mares_m1));
        models.add(new ItemHolder("M2", parsers.get(5), R.drawable.mares_m1));
        models.add(new ItemHolder("Matrix", parsers.get(6), R.drawable.mares_matrix));
        models.add(new ItemHolder("Nemo", parsers.get(5), R.drawable.mares_nemo));
        models.add(new ItemHolder("Nemo Air", parsers.get(8), R.drawable.mares_nemoair));
        models.add(new ItemHolder("Nemo Excel", parsers.get(5), R.drawable.mares_nemo_excel));
        models.add(new ItemHolder("Nemo Wide", parsers.get(8), R.drawable.mares_nemowide));
        models.add(new ItemHolder("Nemo Wide 2 (2013)", parsers.get(9), R.drawable.mares_nemowide));
        models.add(new ItemHolder("Puck Air", parsers.get(8), R.drawable.mares_puckair));
        models.add(new ItemHolder("Puck Air [Bluelink Pro]", parsers.get(64), R.drawable.mares_puckair_bt));
        models.add(new ItemHolder("Puck Wrist", parsers.get(8), R.drawable.mares_puckwrist));
        models.add(new ItemHolder("Puck Wrist 2 (2013)", parsers.get(9), R.drawable.mares_puckwrist));
        models.add(new ItemHolder("Puck Pro", parsers.get(9), R.drawable.mares_puckpro));
        models.add(new ItemHolder("Puck Pro [Bluelink Pro]", parsers.get(51), R.drawable.mares_puckpro_bluelink));
        models.add(new ItemHolder("Puck Pro Plus", parsers.get(9), R.drawable.mares_puckpro));
        models.add(new ItemHolder("Puck Pro Plus [Bluelink Pro]", parsers.get(51), R.drawable.mares_puckpro_bluelink));
        models.add(new ItemHolder("Quad", parsers.get(49), R.drawable.mares_quad));
        models.add(new ItemHolder("Quad [Bluelink Pro]", parsers.get(56), R.drawable.mares_quad_bt));
        models.add(new ItemHolder("Quad Air", parsers.get(62), R.drawable.mares_quadair));
        models.add(new ItemHolder("Quad Air [Bluelink Pro]", parsers.get(63), R.drawable.mares_quadair_bt));
        models.add(new ItemHolder("Smart", parsers.get(25), R.drawable.mares_smart));
        models.add(new ItemHolder("Smart [Bluelink Pro]", parsers.get(55), R.drawable.mares_smart_bt));
        models.add(new ItemHolder("Smart Air", parsers.get(68), R.drawable.mares_smart_air));
        models.add(new ItemHolder("Smart Air [Bluelink Pro]", parsers.get(69), R.drawable.mares_smart_air_bt));
        models.add(new ItemHolder("Smart Apnea", parsers.get(25), R.drawable.mares_smart));
        models.add(new ItemHolder("Smart Apnea [Bluelink Pro]", parsers.get(55), R.drawable.mares_smart_bt));

        models.add(new ItemHolder("Oceanic", null, R.drawable.logo_oceanic));
        models.add(new ItemHolder("Atom 1.0", parsers.get(11), R.drawable.oceanic_atom30));
        models.add(new ItemHolder("Atom 2.0", parsers.get(11), R.drawable.oceanic_atom30));
        models.add(new ItemHolder("Atom 3.0", parsers.get(11), R.drawable.oceanic_atom30));
        models.add(new ItemHolder("Atom 3.1", parsers.get(11), R.drawable.oceanic_atom30));
        models.add(new ItemHolder("DataMask", parsers.get(11), R.drawable.oceanic_datamask));
        models.add(new ItemHolder("OC1", parsers.get(11), R.drawable.oceanic_oc1));
        models.add(new ItemHolder("OCi", parsers.get(11), R.drawable.oceanic_oci));
        models.add(new ItemHolder("OCS", parsers.get(11), R.drawable.oceanic_ocs));
        // "F10" and "F11" also appear under Aeris. Lookups tell the two apart only through the
        // brand name contained in the queried name.
        models.add(new ItemHolder("F10", parsers.get(11), R.drawable.oceanic_f10));
        models.add(new ItemHolder("F11", parsers.get(11), R.drawable.oceanic_f11));
        models.add(new ItemHolder("Geo", parsers.get(11), R.drawable.oceanic_geo20));
        models.add(new ItemHolder("Geo 2.0", parsers.get(11), R.drawable.oceanic_geo20));
        models.add(new ItemHolder("Geo 4.0", parsers.get(57), R.drawable.oceanic_geo40));
        models.add(new ItemHolder("Veo 1.0", parsers.get(11), R.drawable.oceanic_veo3));
        models.add(new ItemHolder("Veo 2.0", parsers.get(11), R.drawable.oceanic_veo3));
        models.add(new ItemHolder("Veo 3.0", parsers.get(11), R.drawable.oceanic_veo3));
        models.add(new ItemHolder("Veo 4.0", parsers.get(57), R.drawable.oceanic_veo4));
        models.add(new ItemHolder("Veo 180", parsers.get(40), R.drawable.oceanic_veo3));
        models.add(new ItemHolder("Veo 200", parsers.get(40), R.drawable.oceanic_veo3));
        models.add(new ItemHolder("Veo 250", parsers.get(40), R.drawable.oceanic_veo3));
        models.add(new ItemHolder("Pro Plus 2", parsers.get(22), R.drawable.oceanic_proplus2));
        models.add(new ItemHolder("Pro Plus 2.1", parsers.get(11), R.drawable.oceanic_proplus2));
        models.add(new ItemHolder("Pro Plus 3.0", parsers.get(11), R.drawable.oceanic_proplus3));
        models.add(new ItemHolder("Pro Plus 4.0", parsers.get(57), R.drawable.oceanic_proplus40));
        models.add(new ItemHolder("Pro Plus X [BT]", parsers.get(57), R.drawable.oceanic_proplusx));
        models.add(new ItemHolder("Versa Pro", parsers.get(22), R.drawable.oceanic_versa_pro));
        models.add(new ItemHolder("VT Pro", parsers.get(22), R.drawable.oceanic_versa_pro));
        models.add(new ItemHolder("VT 3.0", parsers.get(11), R.drawable.oceanic_vt41));
        models.add(new ItemHolder("VT 4.0", parsers.get(11), R.drawable.oceanic_vt41));
        models.add(new ItemHolder("VT 4.1", parsers.get(11), R.drawable.oceanic_vt41));
        models.add(new ItemHolder("VTX", parsers.get(31), R.drawable.oceanic_vtx));
        models.add(new ItemHolder("VTX [BT]", parsers.get(50), R.drawable.oceanic_vtx));

        models.add(new ItemHolder("Ratio", null, R.drawable.logo_ratio));
        models.add(new ItemHolder("iDive Deep", parsers.get(46), R.drawable.ratio_idive_deep));
        models.add(new ItemHolder("iDive Easy", parsers.get(46), R.drawable.ratio_idive_easy));
        models.add(new ItemHolder("iDive Free", parsers.get(46), R.drawable.ratio_idive_free));
        models.add(new ItemHolder("iDive Reb", parsers.get(46), R.drawable.ratio_idive_reb));
        models.add(new ItemHolder("iDive Tech", parsers.get(46), R.drawable.ratio_idive_tech));
        models.add(new ItemHolder("iDive Easy Sea Jewels", parsers.get(46), R.drawable.ratio_easy_jewel));
        models.add(new ItemHolder("iDive Color Deep", parsers.get(46), R.drawable.ratio_idive_deep));
        models.add(new ItemHolder("iDive Color Easy", parsers.get(46), R.drawable.ratio_idive_easy));
        models.add(new ItemHolder("iDive Color Tech+", parsers.get(46), R.drawable.ratio_idive_tech));

        // "IX3M" has a parser, so sortModels keeps it as a model inside the Ratio block, not as a
        // header.
        models.add(new ItemHolder("IX3M", parsers.get(47), R.drawable.ratio_ix3m));
        models.add(new ItemHolder("IX3M Easy", parsers.get(46), R.drawable.ratio_ix3m));
        models.add(new ItemHolder("IX3M Deep", parsers.get(46), R.drawable.ratio_ix3m));
        models.add(new ItemHolder("IX3M Reb", parsers.get(46), R.drawable.ratio_ix3m));
        models.add(new ItemHolder("IX3M Tech+", parsers.get(46), R.drawable.ratio_ix3m));

        models.add(new ItemHolder("ReefNet", null, R.drawable.logo_reefnet));
        models.add(new ItemHolder("Sensus Ultra", parsers.get(29), R.drawable.reefnet_sensusultra));

        models.add(new ItemHolder("Scubapro-Uwatec", null, R.drawable.logo_scubapro_uwatec));
        models.add(new ItemHolder("A1", parsers.get(59), R.drawable.scubapro_a1));
        models.add(new ItemHolder("A2", parsers.get(59), R.drawable.scubapro_a2));
        models.add(new ItemHolder("Aladin 2G", parsers.get(12), R.drawable.scubapro_aladin2g));
        models.add(new ItemHolder("Aladin H Matrix", parsers.get(54), R.drawable.scubapro_aladin_h_matrix));
        models.add(new ItemHolder("Aladin One", parsers.get(12), R.drawable.scubapro_aladinoneb));
        models.add(new ItemHolder("Aladin ONE Matrix", parsers.get(54), R.drawable.scubapro_aladin_one_matrix));
        models.add(new ItemHolder("Aladin Prime", parsers.get(12), R.drawable.scubapro_aladinprime));
        models.add(new ItemHolder("Aladin Sport", parsers.get(12), R.drawable.scubapro_aladin_sport));
        models.add(new ItemHolder("Aladin Sport Matrix", parsers.get(54), R.drawable.scubapro_aladin_sport_matrix));
        models.add(new ItemHolder("Aladin Square", parsers.get(14), R.drawable.scubapro_aladin_square));
        models.add(new ItemHolder("Aladin Tec", parsers.get(12), R.drawable.scubapro_aladintec2g));
        models.add(new ItemHolder("Aladin Tec 2G", parsers.get(12), R.drawable.scubapro_aladintec2g));
        models.add(new ItemHolder("Aladin Tec 3G", parsers.get(12), R.drawable.scubapro_aladin_tec3g));
        models.add(new ItemHolder("Aladin Tec 3H", parsers.get(12), R.drawable.scubapro_aladin_tec3h));
        models.add(new ItemHolder("Chromis", parsers.get(13), R.drawable.scubapro_chromis));
        models.add(new ItemHolder("Mantis/M1", parsers.get(13), R.drawable.scubapro_mantis));
        models.add(new ItemHolder("M2", parsers.get(13), R.drawable.scubapro_m2));
        models.add(new ItemHolder("Meridian", parsers.get(13), R.drawable.scubapro_meridian));
        models.add(new ItemHolder("Galileo HUD", parsers.get(71), R.drawable.scubapro_galileo_hud));
        models.add(new ItemHolder("Galileo Luna", parsers.get(12), R.drawable.scubapro_galileo8));
        models.add(new ItemHolder("Galileo Sol", parsers.get(12), R.drawable.scubapro_galileo8));
        models.add(new ItemHolder("Galileo Terra", parsers.get(12), R.drawable.scubapro_galileo8));
        models.add(new ItemHolder("Galileo Trimix", parsers.get(12), R.drawable.scubapro_galileo8));
        models.add(new ItemHolder("G2", parsers.get(59), R.drawable.scubapro_g2));
        models.add(new ItemHolder("G2 Console", parsers.get(59), R.drawable.scubapro_g2console));
        models.add(new ItemHolder("Smart Com", parsers.get(12), R.drawable.scubapro_smartcom));
        models.add(new ItemHolder("Smart Pro", parsers.get(12), R.drawable.scubapro_smarttec));
        models.add(new ItemHolder("Smart Tec", parsers.get(12), R.drawable.scubapro_smarttec));
        models.add(new ItemHolder("Smart Z", parsers.get(12), R.drawable.scubapro_smarttec));
        models.add(new ItemHolder("Z1", parsers.get(80), R.drawable.scubapro_z1));

        models.add(new ItemHolder("Seac", null, R.drawable.logo_seac));
        models.add(new ItemHolder("Guru", parsers.get(46), R.drawable.seac_guru));
        models.add(new ItemHolder("Jack", parsers.get(46), R.drawable.seac_jack));

        models.add(new ItemHolder("Shearwater", null, R.drawable.logo_shearwater));
        models.add(new ItemHolder("Nerd", parsers.get(35), R.drawable.shearwater_petrel));
        models.add(new ItemHolder("Perdix", parsers.get(52), R.drawable.shearwater_perdix));
        models.add(new ItemHolder("Perdix [BT Classic]", parsers.get(41), R.drawable.shearwater_perdix));
        models.add(new ItemHolder("Perdix AI", parsers.get(52), R.drawable.shearwater_perdix_ai));
        models.add(new ItemHolder("Peregrine", parsers.get(67), R.drawable.shearwater_peregrine));
        models.add(new ItemHolder("Petrel", parsers.get(24), R.drawable.shearwater_petrel));
        models.add(new ItemHolder("Petrel2", parsers.get(24), R.drawable.shearwater_petrel));
        models.add(new ItemHolder("Predator", parsers.get(37), R.drawable.shearwater_petrel));
        models.add(new ItemHolder("Teric", parsers.get(67), R.drawable.shearwater_teric));

        models.add(new ItemHolder("Sherwood", null, R.drawable.logo_sherwood));
        models.add(new ItemHolder("Amphos", parsers.get(11), R.drawable.sherwood_amphos));
        models.add(new ItemHolder("Amphos Air", parsers.get(11), R.drawable.sherwood_amphos));
        models.add(new ItemHolder("Insight", parsers.get(40), R.drawable.sherwood_insight2));
        models.add(new ItemHolder("Insight2", parsers.get(11), R.drawable.sherwood_insight2));
        models.add(new ItemHolder("Vision", parsers.get(11), R.drawable.sherwood_vision));
        models.add(new ItemHolder("Wisdom1", parsers.get(22), R.drawable.sherwood_wisdom));
        models.add(new ItemHolder("Wisdom2", parsers.get(22), R.drawable.sherwood_wisdom));
        models.add(new ItemHolder("Wisdom3", parsers.get(11), R.drawable.sherwood_wisdom));
        models.add(new ItemHolder("Wisdom4", parsers.get(57), R.drawable.sherwood_wisdom4));

        models.add(new ItemHolder("Subgear", null, R.drawable.logo_subgear));
        models.add(new ItemHolder("XP5", parsers.get(40), R.drawable.subgear_xp10));
        models.add(new ItemHolder("XP10", parsers.get(12), R.drawable.subgear_xp10));
        models.add(new ItemHolder("XP Air", parsers.get(12), R.drawable.subgear_xpair));
        models.add(new ItemHolder("XP Air (2014)", parsers.get(11), R.drawable.subgear_xpair2014));
        models.add(new ItemHolder("XP-H", parsers.get(12), R.drawable.subgear_xph));
        models.add(new ItemHolder("XP-3H", parsers.get(12), R.drawable.subgear_xp3h));
        models.add(new ItemHolder("XP-3G", parsers.get(12), R.drawable.subgear_xp3g));

        models.add(new ItemHolder("Suunto", null, R.drawable.logo_suunto));
        models.add(new ItemHolder("Cobra", parsers.get(16), R.drawable.suunto_cobra));
        models.add(new ItemHolder("Cobra 2", parsers.get(18), R.drawable.suunto_cobra));
        models.add(new ItemHolder("Cobra 3", parsers.get(18), R.drawable.suunto_cobra));
        models.add(new ItemHolder("D4", parsers.get(19), R.drawable.suunto_d6));
        models.add(new ItemHolder("D5 [BT]", parsers.get(61), R.drawable.suunto_d5));
        models.add(new ItemHolder("D6", parsers.get(19), R.drawable.suunto_d6));
        models.add(new ItemHolder("D9", parsers.get(19), R.drawable.suunto_d6));
        models.add(new ItemHolder("D4f", parsers.get(20), R.drawable.suunto_d4f));
        models.add(new ItemHolder("D4i", parsers.get(20), R.drawable.suunto_d6i));
        models.add(new ItemHolder("D4i Novo", parsers.get(20), R.drawable.suunto_d6i));
        models.add(new ItemHolder("D6i", parsers.get(20), R.drawable.suunto_d6i));
        models.add(new ItemHolder("D6i Novo", parsers.get(20), R.drawable.suunto_d6i));
        models.add(new ItemHolder("D9tx", parsers.get(20), R.drawable.suunto_d6i));
        models.add(new ItemHolder("DX", parsers.get(20), R.drawable.suunto_d6i));
        models.add(new ItemHolder("Eon Core", parsers.get(28), R.drawable.suunto_eoncore));
        models.add(new ItemHolder("Eon Core [BT]", parsers.get(61), R.drawable.suunto_eoncoreble));
        models.add(new ItemHolder("Eon Steel", parsers.get(28), R.drawable.suunto_eonsteel));
        models.add(new ItemHolder("Eon Steel [BT]", parsers.get(61), R.drawable.suunto_eonsteelble));
        models.add(new ItemHolder("Gekko", parsers.get(16), R.drawable.suunto_gekko));
        models.add(new ItemHolder("Hel O2", parsers.get(18), R.drawable.suunto_helo2));
        models.add(new ItemHolder("Mosquito", parsers.get(16), R.drawable.suunto_mosquito));
        models.add(new ItemHolder("Spyder", parsers.get(16), R.drawable.suunto_spyder));
        models.add(new ItemHolder("Stinger", parsers.get(16), R.drawable.suunto_stinger));
        models.add(new ItemHolder("Vytec", parsers.get(16), R.drawable.suunto_vytecds));
        models.add(new ItemHolder("Vyper", parsers.get(17), R.drawable.suunto_vyper1));
        models.add(new ItemHolder("Vyper 2", parsers.get(18), R.drawable.suunto_vyper1));
        models.add(new ItemHolder("Vyper Novo", parsers.get(20), R.drawable.suunto_vyper1));
        models.add(new ItemHolder("Vyper Air", parsers.get(18), R.drawable.suunto_vyperair));
        models.add(new ItemHolder("Zoop", parsers.get(17), R.drawable.suunto_zoop));
        models.add(new ItemHolder("Zoop Novo", parsers.get(20), R.drawable.suunto_zoop));

        models.add(new ItemHolder("Tusa", null, R.drawable.logo_tusa));
        models.add(new ItemHolder("DC Solar Link", parsers.get(80), R.drawable.tusa_dcsolarlink));
        models.add(new ItemHolder("Element2", parsers.get(11), R.drawable.tusa_element));
        models.add(new ItemHolder("Talis", parsers.get(11), R.drawable.tusa_talis_iq1201));
        models.add(new ItemHolder("Zen", parsers.get(11), R.drawable.tusa_zen_iq900));
        models.add(new ItemHolder("Zen Air", parsers.get(11), R.drawable.tusa_zenair_iq950));

        models.add(new ItemHolder("XDeep", null, R.drawable.logo_xdeep));
        models.add(new ItemHolder("Black BT", parsers.get(45), R.drawable.xdeep_blackbt));
        // Duplicates a Genz model name. The backward scans reach this XDeep row first and rely on
        // the brand test to pass over it.
        models.add(new ItemHolder("Black EANx", parsers.get(45), R.drawable.genz_blackeanx));
        models.add(new ItemHolder("Black TMX", parsers.get(45), R.drawable.genz_blacktmx));

        // Must come after the last row is added, and run once per table. Each call appends a LAST
        // row, so a second run would treat the first sentinel as a brand.
        sortModels();
    }
}

/* EOF */
