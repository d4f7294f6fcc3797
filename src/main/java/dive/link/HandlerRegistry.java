package dive.link;

import java.util.Hashtable;

/**
 * The services by their service access point number.
 */
public class HandlerRegistry {
    public Hashtable<Byte, HandlerAdapter> handlers = new Hashtable<Byte, HandlerAdapter>();

    public void register(byte id, HandlerAdapter adapter) {
        adapter.lsap = id;
        handlers.put(Byte.valueOf(id), adapter);
    }

    public HandlerAdapter get(int id) {
        return handlers.get(Byte.valueOf((byte) id));
    }

    public HandlerAdapter find(Object handler) {
        for (HandlerAdapter a : handlers.values()) {
            if (a.handler == handler) return a;
        }
        return null;
    }
}
