/*
 * Builds the request-handling stack around a Link and runs its dispatch loop on this thread. The
 * constructor wraps a GetRequestHandler, which answers from a "Device" table, and a
 * DeviceInfoCommand in HandlerAdapters on the dispatcher and registers them under keys 0 and 1.
 * Other handlers are registered under keys from nextSequence. send, flush and halt forward to the
 * dispatcher, and run calls dispatch.
 */
package dive.link;

public class DeviceThread extends Thread {
    public LinkDispatcher dispatcher;
    public HandlerRegistry handlers; 
    public PropertyStore store;
    public GetRequestHandler deviceHandler;
    public DeviceInfoCommand nameHandler;
    
    /**
     * Next key to hand out; read and changed only under the lock in nextSequence.
     */
    public byte sequence;
    
    public DeviceThread(Link phyLink) {
        handlers = new HandlerRegistry();
        dispatcher = new LinkDispatcher(phyLink, handlers);
        
        // setup the property store answered by the request handler
        store = new PropertyStore();
        // The table has to exist first, since setValue ignores unknown tables.
        store.createTable("Device");
        store.setValue("Device", "DeviceName", "DiveMate");
        store.setValue("Device", "IrLMPSupport", new byte[] {0x01,0x00,0x00});
        
        // configure general request handler
        deviceHandler = new GetRequestHandler(store);
        HandlerAdapter deviceAdapter = new HandlerAdapter(dispatcher, deviceHandler);
        handlers.register((byte)0, deviceAdapter);
        
        // configure device info handler
        nameHandler = new DeviceInfoCommand();
        HandlerAdapter nameAdapter = new HandlerAdapter(dispatcher, nameHandler);
        handlers.register((byte)1, nameAdapter);
        
        //start with 2, since 0 and 1 are registered above
        sequence = 2;
    }

    /**
     * Returns the current key, then advances it; after 126 is returned the key resets to 3, so
     * keys cycle 3 to 126 and 2 is handed out only on the first call.
     */
    public byte nextSequence() {
        synchronized (this) {
            byte currentSequence = sequence;
            //wrap around before the byte range runs out
            if (sequence > 125) {
                sequence = 2;
            }
            sequence++;
            return currentSequence;
        }
    }
    
    /**
     * Wraps the handler in an adapter bound to this thread's dispatcher.
     */
    public void register(byte sequence, FrameHandler handler) {
        register(sequence, new HandlerAdapter(dispatcher, handler));
    }
    
    public void register(byte sequence, HandlerAdapter handler) {
        handlers.register(sequence, handler);
    }
    
    public boolean send(OutgoingFrame frame) {
        return dispatcher.send(frame);
    }
    
    public void flush() {
        dispatcher.flush();
    }
    
    public void halt() {
        dispatcher.stop();
    }
    
    @Override
    public void run() {
        dispatcher.dispatch();
    }
}
