/*
 * Decodes dive files found on disk into one shared reader, then stores the decoded dives for the
 * selected diver. scanDirectory walks a directory tree and passes each file ending in .fit or .FIT
 * to decodeFile, which hands the whole file to the reader. importDives then takes every dive the
 * reader holds and upserts it into the database. Scanning must run before importDives, or there is
 * nothing to store.
 */
package app.dive;

import android.content.Context;

import app.dive.computers.GarminDescentReader;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

public class FitImporter {

    public GarminDescentReader encoder = new GarminDescentReader(null);

    public FitImporter(Context context) {
    }

    public final boolean decodeFile(String fileName) {
        // The file is read in a single call and its bytes are passed to the reader. Any exception
        // from opening, reading or decoding is swallowed, and the method returns false.
        boolean flag = false;
        File file = new File(fileName);
        int size = (int)file.length();
        final byte[] buf = new byte[size];
        try (FileInputStream is = new FileInputStream(file)) {
            is.read(buf, 0, size);

            encoder.decodeDive(buf, 0, size);

            is.close();
            flag = true;
        }
        catch (Exception e) {}

        return flag;
    }

    public void scanDirectory(String dir) {
        File dirToScan = new File(dir);
        File[] files = dirToScan.listFiles();
        // the loop ends when indexing past the last file throws
        for (int i=0; files!=null; i++)
        {
            try
            {
                if (files[i].isFile())
                {
                    try
                    {
                        // Only the all-lowercase and all-uppercase extensions match. An exception
                        // here skips just this one file.
                        if (files[i].getName().endsWith(".fit") || files[i].getName().endsWith(".fit".toUpperCase()))
                            decodeFile(files[i].getAbsolutePath());
                    }
                    catch (Exception e) {}
                }
                else {
                    // Subdirectories are scanned recursively, each through its own call.
                    scanDirectory(files[i].getAbsolutePath());
                }
            }
            catch (Exception e) {break;}
        }
    }

    public void importDives() {

        // Nothing happens unless a diver is selected.
        if (LogbookState.getInstance().selectedDiver!=null) {
            Iterator<DiveRecord> it = encoder.getDives().iterator();
            // Numbering continues from the diver's startPressure value plus one. After each dive,
            // the counter's session count becomes both the dive number and the new startPressure.
            DiveNumberCounter diveCounter = new DiveNumberCounter(LogbookState.getInstance().selectedDiver.startPressure+1);

            while (it.hasNext()) {
                DiveRecord diveData = it.next();
                AppInitializer.totalCount++;
                int result = 0;

                diveData.diverId=LogbookState.getInstance().selectedDiver.timestamp;
                diveCounter.addDive(diveData);
                diveData.number = LogbookState.getInstance().selectedDiver.startPressure = diveCounter.getSessionCount();
                result = DiveDatabase.getInstance().upsertDive(diveData, true, null, false);

                // A result of 1 counts as added and finishes the counter's current dive, and 2
                // counts as updated. Any other result ends up in the skipped count.
                if (result == 1) {
                    AppInitializer.addedCount++;
                    diveCounter.finish();
                }
                else if (result == 2)
                    AppInitializer.updatedCount++;
                DiveDatabase.getInstance().getDiveStatus(diveData);
            }
            // The AppInitializer counters are not reset here, so the totals add up across calls.
            AppInitializer.skippedCount = AppInitializer.totalCount  - AppInitializer.addedCount - AppInitializer.updatedCount;
        }
    }
}
