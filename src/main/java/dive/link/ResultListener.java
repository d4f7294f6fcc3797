/*
 * Callback handed the Vector of values DeviceInfoCommand.receive decodes.
 */
package dive.link;

import java.util.Vector;

public interface ResultListener {
    void deliver(Vector results);
}
