/*
 * Holds one provider's bounding area, URL template parts, placeholder formats and name.
 */
package app.dialog;

import android.graphics.Rect;

import java.util.HashMap;

public class MapTemplate {
    public Rect bounds;
    public HashMap<String, String> params;
    public String urlPrefix;
    public String urlSuffix;
    public String name;
}
