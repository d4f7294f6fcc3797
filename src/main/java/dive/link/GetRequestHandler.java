/*
 * Answers lookup requests from a PropertyStore. receive takes a command-4 frame holding two
 * length-prefixed strings, a table name then a key, looks up the value and writes a reply with
 * header 0x84 through transport.processFrame. The reply carries status 1 for a missing table, 2
 * for a missing key, or status 0 with count 1 and a typed value (1 integer, 2 octets, 3 string).
 * Other commands get the command with bit 0x80 and status -1. Empty input and reply-flagged frames
 * are dropped.
 */
package dive.link;

import java.util.Hashtable;

public class GetRequestHandler extends MessageHandler {
    public PropertyStore store = null;
    
    public GetRequestHandler(PropertyStore props) {
        store = props;
    }
    
    /**
     * True when both length-prefixed strings fit; e.g. for an 8-byte frame with data[1] = 2 the
     * second length sits at index 4 and may be at most 3.
     */
    private static boolean namesFit(byte[] data) {
        if (data.length < 3) {
            return false;
        }
        int second = 2 + (data[1] & 0xFF);
        return second < data.length && second + 1 + (data[second] & 0xFF) <= data.length;
    }
    
    @Override
    public void receive(byte[] dataReceived) {
        if (dataReceived == null || dataReceived.length == 0) {
            return;
        }
        Packet request = new Packet(dataReceived);
        //ignore if it is a reply
        if (request.isReply()) {
            return;
        }
        
        //build the response;
        byte[] reply = null;
        if (request.getCommand() == 4) {
            // Without this check the String reads in getFirstString or getSecondString would throw
            // on a short frame.
            if (!namesFit(dataReceived)) {
                return;
            }
            String className = request.getFirstString();
            Hashtable table = store.getTable(className);
            if (table == null) {
                // Replies are raw arrays; header 0x84 is command 4 with the last bit set, followed
                // by a status byte.
                reply = new byte[] {
                    //packet type
                    (byte)0x84,
                    //class missing
                    1,
                };
                
                transport.processFrame(reply);
                return;
            }
            
            String attributeName = request.getSecondString();
            
            Object attributeValue = store.getValue(className, attributeName);
            
            if (attributeValue == null) {
                reply = new byte[] {
                    (byte)0x84,
                    //attribute missing
                    2,
                };
                
                transport.processFrame(reply);
                return;
            }
            
            //determine what type of data and add to the reply array
            if (attributeValue instanceof Integer) {
                int intValue = ((Integer)attributeValue).intValue();
                // After the header come status 0, a big-endian count of 1, two zero bytes, the
                // type byte and four big-endian bytes, the layout DeviceInfoCommand.receive
                // parses; 258 becomes 00 00 01 02.
                reply = new byte[] {
                    (byte)0x84,
                    0,
                    0,
                    1,
                    0,
                    0,
                    //integer value
                    1,
                    (byte)(intValue >> 24 & 0xFF),
                    (byte)(intValue >> 16 & 0xFF),
                    (byte)(intValue >> 8 & 0xFF),
                    (byte)(intValue & 0xFF),
                };
                
                transport.processFrame(reply);
                return;
            }
            
            if (attributeValue instanceof byte[]) {
                byte[] octetValue = (byte[])attributeValue;
                // Nine fixed bytes, then the data with a two-byte length; the 3-byte
                // "IrLMPSupport" value gives a 12-byte reply ending 02 00 03 01 00 00.
                reply = new byte[octetValue.length + 9];
                reply[0] = (byte)0x84;
                reply[1] = (byte)0;
                reply[2] = (byte)0;
                reply[3] = (byte)1;
                reply[4] = (byte)0;
                reply[5] = (byte)0;
                //octet sequence value
                reply[6] = (byte)2;
                reply[7] = (byte)(octetValue.length >> 8 & 0xFF);
                reply[8] = (byte)(octetValue.length & 0xFF);
                
                System.arraycopy(octetValue, 0, reply, 9, octetValue.length);
                transport.processFrame(reply);
                return;
            }
            
            if (attributeValue instanceof String) {
                byte[] stringBytes = ((String)attributeValue).getBytes();
                reply = new byte[stringBytes.length + 9];
                reply[0] = (byte)0x84;
                reply[1] = (byte)0;
                reply[2] = (byte)0;
                reply[3] = (byte)1;
                reply[4] = (byte)0;
                reply[5] = (byte)0;
                //string value
                reply[6] = (byte)3;
                // Character-set byte 0, which the receiver skips.
                reply[7] = ((byte)0);
                // Only one length byte, so only the low eight bits of the string length are
                // written.
                reply[8] = (byte)stringBytes.length;
                
                System.arraycopy(stringBytes, 0, reply, 9, stringBytes.length);
                transport.processFrame(reply);
                return;
            }
        } else {
            // E.g. command 5 is answered with 0x85, 0xFF.
            reply = new byte[] {
                (byte)(request.getCommand() | 0x80),
                -1,
            };

            transport.processFrame(reply);
        }        
    }
    
    /**
     * Ignores dataToSend and passes null to sendFrame.
     */
    @Override
    public void abort(byte[] dataToSend) {
        //send a null frame
        transport.sendFrame(null);
    }
}
