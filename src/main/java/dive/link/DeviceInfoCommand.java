/*
 * Encodes a name/value request into a command-4 frame and decodes command-4 frames into a list for
 * listener. send fills a Packet with the length-prefixed name and value and passes its bytes to
 * transport.processFrame. receive maps status byte 1 to a ResetRequest and 2 to a StatusRequest,
 * and otherwise reads a count of typed values (integer, octet sequence, string). clear drops name,
 * and send then does nothing until name is set again.
 */
package dive.link;

import java.util.Vector;

public class DeviceInfoCommand extends MessageHandler {
    public ResultListener listener = null;
    public String name = null;
    public String value = null;
    
    @Override
    public void send(byte[] dataToSend) {
        if (name == null) {
            //no name, nothing to do
            return;
        }
        
        byte[] nameBytes = name.getBytes();
        byte[] valueBytes = value.getBytes();

        // Layout is header, name length, name, value length, value; e.g. name "ab" and value "x"
        // give 1+1+2+1+1 = 6 bytes.
        Packet request = new Packet(1 + 1 + nameBytes.length + 1 + valueBytes.length);
        request.setCommand((byte)4);
        // Packet(int) starts the header at 0, setCommand ORs in 4 and markLast sets 0x80, so the
        // header byte ends up 0x84.
        request.markLast();
        
        byte[] commandData = request.getData();
        // Only the low eight bits of each length are written, while all the bytes are copied.
        commandData[1] = (byte)(nameBytes.length & 0xFF);
        System.arraycopy(nameBytes, 0, commandData, 2, nameBytes.length);
        commandData[2 + nameBytes.length] = (byte)(valueBytes.length & 0xFF);
        System.arraycopy(valueBytes, 0, commandData, 3 + nameBytes.length, valueBytes.length);
        
        transport.processFrame(commandData);
    }
    
    @Override
    public void receive(byte[] dataReceived) {
        Vector response = new Vector();

        // Empty frames and frames with the reply bit return before delivery, so the listener is
        // not called for them.
        if (dataReceived == null || dataReceived.length == 0) {
            return;
        }
        Packet packet = new Packet(dataReceived);
        //ignore if flagged as a reply
        if (packet.isReply()) {
            return;
        }
        
        byte command = packet.getCommand();
        // getCommand masks to the low six bits, so a header of 0x84 reads as 4; the length check
        // makes sure byte 1 exists.
        if (command == 4 && dataReceived.length > 1) {
            // Byte 1 is a status; 1 and 2 match the 0x84,1 and 0x84,2 replies GetRequestHandler
            // sends, and any other value needs bytes 2 and 3 for the value count.
            byte status = packet.getFirstLength();
            if (status == 1) {
                response.addElement(new ResetRequest());
            } else if (status == 2) {
                response.addElement(new StatusRequest());
            } else if (dataReceived.length >= 4) {
                //read the returned values
                int valueCount = packet.getCount();
                
                // Bytes 2 and 3 hold a big-endian count and the first entry starts at 4;
                // GetRequestHandler writes count 1, two zero bytes, then the type at index 6.
                int offset = 4;
                // An entry that would run past the end breaks out of the whole loop, and the
                // values decoded so far are still delivered.
                values:
                for (int i = 0; i < valueCount; ++i) {
                    // An entry needs at least the two skipped bytes and the type byte.
                    if (offset + 3 > dataReceived.length) {
                        break;
                    }
                    //skip the two bytes before the value type
                    offset += 2;
                    //value type
                    byte valueType = dataReceived[offset++];
                    // A type other than 1, 2 or 3 adds nothing, and the next entry is read from
                    // the byte after the type.
                    switch (valueType) {
                        case 1:
                            //INTEGER
                            if (offset + 4 > dataReceived.length) {
                                break values;
                            }
                            // Four big-endian bytes; 00 00 01 02 gives 258.
                            response.addElement(new Integer(
                                    ((dataReceived[offset++] & 0xFF) << 24) + ((dataReceived[offset++] & 0xFF) << 16)
                                    + ((dataReceived[offset++] & 0xFF) << 8) + (dataReceived[offset++] & 0xFF)));
                            break;
                        case 2:
                            //OCTET SEQUENCE
                            if (offset + 2 > dataReceived.length) {
                                break values;
                            }
                            // Two-byte big-endian length; 00 03 followed by three bytes yields a
                            // 3-byte array.
                            int octetLength = ((dataReceived[offset++] & 0xFF) << 8) + (dataReceived[offset++] & 0xFF);
                            if (octetLength > dataReceived.length - offset) {
                                break values;
                            }
                            byte[] octetData = new byte[octetLength];
                            System.arraycopy(dataReceived, offset, octetData, 0, octetLength);
                            response.addElement(octetData);
                            offset += octetLength;
                            break;
                        case 3:
                            //STRING
                            //skip the character set byte, single byte characters are assumed
                            if (offset + 2 > dataReceived.length) {
                                break values;
                            }
                            offset++;
                            // One-byte length, 0 to 255.
                            int stringLength = dataReceived[offset++] & 0xFF;
                            if (stringLength > dataReceived.length - offset) {
                                break values;
                            }
                            // Decoded with the platform default charset.
                            response.addElement(new String(dataReceived, offset, stringLength));
                            offset += stringLength;
                            break;
                    }
                }
            }
        }
        // Also reached when the command is not 4 or the frame is one byte long, in which case an
        // empty Vector is delivered.
        listener.deliver(response);
        return;
    }
    
    //clear the DeviceInfoCommand
    @Override
    public void clear() {
        // value keeps its old contents; only name gates send.
        name = null;
    }
}
