/*
 * Receives indexed double value updates and the current navigation distance.
 */
package app.alvezo;

public interface NavListener {
    public void onValueChanged(int index, double value);
    public void setNavDistance(double distance);
}
