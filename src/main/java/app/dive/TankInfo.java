/*
 * Describes one tank of a dive: gas mix, pressures, volume, configuration, and a display label
 * with its colors. The default constructor sets starting values and, on first use, loads shared
 * label strings from AppSettings.appContext, so that context must be set before the first tank is
 * built. writeDetailedLabel derives the name and colors from the mix. sameAs and copyFrom compare
 * and copy the stored data, and compareTo sorts by count with an identity tie-break.
 */
package app.dive;

import app.dive.settings.AppSettings;

import com.brilalix.divemateusb.R;

public class TankInfo implements Comparable<TankInfo> {
    public String name;
    public int colorBackground;
    public int colorText;
    public int count;
    public long startTime;
    public String note;
    public float startPressure;
    public float endPressure;
    public float workingPressure;
    public int tankStatus;
    public float volume;
    public float weight;
    public int tankApplication;
    public boolean enabled;
    public int tankConfig;
    public float oxygenPercent2;
    public float heliumPercent;
    public int tankNumber;
    public int tankSerial;

    public static String airLabel;
    public static String tankInitialLabel;
    public static String[] tankConfigHints;
    public static String[] tankUsageHints;

    public float reservePressure;
    public float startCapacity;
    public float heliumStart;
    public int gasMixIndex;

    /**
     * Defaults are one tank, 21 percent oxygen, enabled, an empty note and status 0. The static
     * labels and hint arrays load once and are then reused by every instance.
     */
    public TankInfo() {
        this.count = 1;
        this.workingPressure = 206.844f;
        this.note = "";
        this.tankStatus = 0;
        this.enabled = true;
        this.oxygenPercent2 = 21f;

        if (airLabel == null)
            airLabel = AppSettings.appContext.getString(R.string.air);
        if (tankInitialLabel == null)
            tankInitialLabel = AppSettings.appContext.getString(R.string.tank_initial);
        if (tankConfigHints == null)
            tankConfigHints = AppSettings.appContext.getResources().getStringArray(R.array.diveinfo_hint_tankconfiguration);
        if (tankUsageHints == null)
            tankUsageHints = AppSettings.appContext.getResources().getStringArray(R.array.diveinfo_hint_tankapplication);
    }

    public float getWorkingPressure() {

        return this.workingPressure;
    }

    /**
     * Compares stored data only: enabled, tankSerial, weight, tankNumber, reservePressure,
     * startCapacity, heliumStart, name and colors are ignored. Floats are compared exactly, so any
     * tiny difference counts. The note is compared through DiveRecord.areStringsEqual.
     */
    public boolean sameAs(TankInfo tank) {
        if (this.startTime != tank.startTime) {
            return false;
        }
        else if (this.count != tank.count) {
            return false;
        }
        else if (this.startPressure != tank.startPressure) {
            return false;
        }
        else if (this.endPressure != tank.endPressure) {
            return false;
        }
        else if (this.workingPressure != tank.workingPressure) {
            return false;
        }
        else if (this.oxygenPercent2 != tank.oxygenPercent2) {
            return false;
        }
        else if (this.heliumPercent != tank.heliumPercent) {
            return false;
        }
        else if (this.volume != tank.volume) {
            return false;
        }
        else if (this.gasMixIndex != tank.gasMixIndex) {
            return false;
        }
        else if (this.tankConfig != tank.tankConfig) {
            return false;
        }
        else if (this.tankApplication != tank.tankApplication) {
            return false;
        }
        else if (this.tankStatus != tank.tankStatus) {
            return false;
        }
        else if (!DiveRecord.areStringsEqual(this.note, tank.note)) {
            return false;
        }
        return true;
    }

    /**
     * Copies what sameAs compares, plus enabled and tankSerial. name, the colors, weight,
     * tankNumber, reservePressure, startCapacity and heliumStart keep their current values.
     */
    public void copyFrom(TankInfo other) {
        this.startTime = other.startTime;
        this.note = other.note;
        this.count = other.count;
        this.startPressure = other.startPressure;
        this.endPressure = other.endPressure;
        this.workingPressure = other.workingPressure;
        this.volume = other.volume;
        this.gasMixIndex = other.gasMixIndex;
        this.oxygenPercent2 = other.oxygenPercent2;
        this.heliumPercent = other.heliumPercent;
        this.tankConfig = other.tankConfig;
        this.tankApplication = other.tankApplication;
        this.tankStatus = other.tankStatus;
        this.enabled = other.enabled;
        this.tankSerial = other.tankSerial;
    }

    /**
     * Orders by count, then by identity hash code; 0 for the same object.
     * TankComparator orders tanks by count.
     */
    @Override
    public int compareTo(TankInfo tank) {
        if (this == tank) {
            return 0;
        }
        else if (this.count != tank.count)
            return Integer.compare(this.count, tank.count);
        else
            return Integer.compare(System.identityHashCode(this), System.identityHashCode(tank));
    }

    /**
     * With adjustVolume, the volume is rescaled so that volume times working pressure stays
     * constant: 10 at 200 changed to 100 becomes 20. A zero old or new pressure skips the rescale,
     * so there is no division by zero and the volume is not set to zero.
     */
    public void setWorkingPressure(float workingPressure, boolean adjustVolume) {
        if (adjustVolume && workingPressure != 0.0f && this.workingPressure != 0.0f) {
            this.volume = (this.volume * this.workingPressure) / workingPressure;
        }
        this.workingPressure = workingPressure;
    }

    /**
     * Builds only through copyFrom; the default constructor's setup does not run. Fields that
     * copyFrom skips stay at Java defaults, and the static labels are loaded only if a
     * default-constructed tank came first.
     */
    public TankInfo(TankInfo tank) {
        copyFrom(tank);
    }

    public void writeLabel(StringBuilder stringBuilder) {
        writeDetailedLabel(stringBuilder, true);
    }

    /**
     * With showDetails, the builder is cleared and starts with the tank label, the count and a
     * space, and note, configuration and usage hints go at the end. Without it, only the mix text
     * is appended to what the builder already holds. No helium and under 22 percent oxygen gives
     * the air label. No helium and more oxygen gives EAN plus the truncated oxygen value, so 32.5
     * gives EAN32. Any helium gives TX with oxygen and helium, such as TX21/35. name receives the
     * whole builder text.
     */
    public void writeDetailedLabel(StringBuilder stringBuilder, boolean showDetails) {
        if (showDetails) {
            stringBuilder.setLength(0);
            stringBuilder.append(tankInitialLabel);
            stringBuilder.append(this.count);
            stringBuilder.append(" ");
        }
        if (this.heliumPercent == 0.0f) {
            if (this.oxygenPercent2 < 22.0f) {
                stringBuilder.append(airLabel);
                // Colors are packed ARGB ints, and each mix branch sets its own background and
                // text color.
                this.colorBackground = -16737055;
                this.colorText = -328966;
            }
            else {
                stringBuilder.append("EAN");
                stringBuilder.append((int) this.oxygenPercent2);
                this.colorBackground = -14850278;
                this.colorText = -4352;
            }
        }
        else {
            stringBuilder.append("TX");
            stringBuilder.append((int) this.oxygenPercent2);
            stringBuilder.append("/");
            stringBuilder.append((int) this.heliumPercent);
            this.colorBackground = -65279;
            this.colorText = -328966;
        }
        if (this.note != null && !this.note.equals("") && showDetails) {
            stringBuilder.append(" ");
            stringBuilder.append(this.note);
        }
        if (this.tankConfig > 0 && showDetails) {
            stringBuilder.append(" ");
            // tankConfig and tankApplication index the hint arrays, so they must stay below those
            // arrays' lengths; a value of 0 adds nothing.
            stringBuilder.append(tankConfigHints[this.tankConfig]);
        }
        if (this.tankApplication > 0 && showDetails) {
            stringBuilder.append(" ");
            stringBuilder.append(tankUsageHints[this.tankApplication]);
        }

        this.name = stringBuilder.toString();
    }
}
