/*
 * Wraps a copy of a tank and renders single values as display text, each method reusing the
 * caller's StringBuilder. A zero value yields an empty string instead of a formatted number, and
 * pressures and volume are formatted by Units.
 */
package app.dive;

import app.alvezo.Units;

public class TankLabelFormatter extends TankInfo {

    public TankLabelFormatter(TankInfo tank) {
        super(tank);
    }

    /**
     * Renders heliumPercent truncated to a whole number, so 35.8 gives "35 %"; formatDryPercent
     * does the same for oxygenPercent2.
     */
    public String formatWetPercent(StringBuilder stringBuilder) {
        if (heliumPercent == 0.0f)
            return "";
        stringBuilder.setLength(0);
        stringBuilder.append((int) heliumPercent);
        stringBuilder.append(" %");
        return stringBuilder.toString();
    }

    public String formatDryPercent(StringBuilder stringBuilder) {
        if (oxygenPercent2 == 0.0f)
            return "";
        stringBuilder.setLength(0);
        stringBuilder.append((int) oxygenPercent2);
        stringBuilder.append(" %");
        return stringBuilder.toString();
    }

    public String formatStartPressure(StringBuilder stringBuilder) {
        if (startPressure == 0.0f)
            return "";
        return Units.formatPressureInto(stringBuilder, startPressure);
    }

    public String formatEndPressure(StringBuilder stringBuilder) {
        if (endPressure == 0.0f)
            return "";
        return Units.formatPressureInto(stringBuilder, endPressure);
    }

    /**
     * Passes workingPressure along with the volume to Units.formatVolumeInto.
     */
    public String formatVolume(StringBuilder stringBuilder) {
        if (volume == 0.0f)
            return "";
        return Units.formatVolumeInto(stringBuilder, volume, workingPressure);
    }

    public String formatWorkingPressure(StringBuilder stringBuilder) {
        if (workingPressure == 0.0f)
            return "";
        return Units.formatPressureInto(stringBuilder, workingPressure);
    }

    public TankLabelFormatter() {
    }
}
