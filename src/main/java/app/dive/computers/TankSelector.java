/*
 * Decides which of two tanks is in use by comparing how far each averaged pressure has moved from
 * its start value; callers feed samples through addSample and then call updateSelection.
 */
package app.dive.computers;

import app.dive.TankInfo;

public class TankSelector {

    public TankInfo tanks[] = new TankInfo[2];
    public int selected = 0;
    public float scale = 0;
    public float lastDelta;

    public float[] lastValues = { 0f, 0f };
    public boolean first = true;

    public TankSelector(int multiplier, boolean isImperial) {

        first = true;
        // The switching threshold is 0.05 bar per multiplier unit, so 20 gives 1.0 bar, or about
        // 14.5 psi.
        scale = 0.05f * multiplier;

        if (isImperial)
            scale *= 14.503684f; // bar to psi
    }

    public void setTank(int idx, TankInfo t) {
        if (idx < tanks.length)
            tanks[idx] = t;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int idx) {
        selected = idx;
    }

    public void addSample(int idx, float pressure) {
        if (idx < lastValues.length) {
            if (lastValues[idx] == 0)
                lastValues[idx] = pressure;
            else {
                // Each new sample is averaged with the stored value: 200 then 190 gives 195; a
                // stored 0 is replaced outright.
                lastValues[idx] += pressure;
                lastValues[idx] /= 2;
            }
        }
    }

    public void updateSelection(float pBeg0, float pBeg1) {

        if (lastValues[0] > 0 && lastValues[1] > 0 && pBeg0 > 0 && pBeg1 > 0) {
            float dp0 = pBeg0 - lastValues[0]; // drop
            float dp1 = pBeg1 - lastValues[1];

            float d = dp0 - dp1;
            // The first evaluation picks by sign alone; later a switch needs a difference of at
            // least scale, the same sign as last time and a negative dp for that tank. Nothing
            // changes unless all four pressures are positive.
            if ((d <= -scale && dp0 < 0 && lastDelta < 0) || (first && d < 0)) {
                if (tanks[0] != null)
                    selected = 0;
            } else if ((d >= scale && dp1 < 0 && lastDelta > 0) || (first && d > 0)) {
                if (tanks[1] != null)
                    selected = 1;
            }
            lastDelta = d;
            first = false;
        }
    }
}
