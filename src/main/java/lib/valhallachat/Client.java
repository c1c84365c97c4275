package lib.valhallachat;

import java.io.IOException;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Chat client, this client can connect both with a client/server and a server.
 * After a connection is established this client will start two threads
 * {@link Sender} and {@link Reader} to handle outgoing and incoming packets.
 * When the reader receives a packet it is handed to the callback.
 *
 * When a client calls the sendpacket method he sends a packet to the send thread through
 * an array.
 */
public class Client implements ChatPacketReceiver {

    //Max number of packets that will be stored by the buffer of this Client
    private final static int MAX_PACKETS = 10;
    private ChatPacketReceiver callback;
    private Sender sender;
    private Reader reader;
    // Name of the user at this client
    private String localName;   

    // Cyclic buffer of Packets that need to be send by the Sender
    private ChatPacket[] msgs = new ChatPacket[MAX_PACKETS];
    /**
     * msgs is a ring of at most MAX_PACKETS packets. The oldest is at currentCP, and the next free
     * slot is (currentCP + nCP) mod MAX_PACKETS.
     */
    private int nCP = 0; //Number of msgs in buffer

    /**
     * currentCP stays within 0..MAX_PACKETS-1 because it wraps as soon as it reaches MAX_PACKETS.
     */
    private int currentCP = 0; //first element position in cyclic array, this array goes from 0 to MAX_PACKETS

    /**
     * Takes the next packet out of the buffer.
     * @return Returns the ChatPacket that will be sent, or null if the buffer is empty
     */
    public synchronized ChatPacket getPacketToSend() {
        // Called from the Sender thread; the lock is shared with sendPacket, which reader and room
        // threads call.
        log("client obtaining packet to send");
        if (nCP > 0) {
            ChatPacket cp = msgs[currentCP];
            // The slot is cleared so the ring holds no reference to a packet already handed out.
            msgs[currentCP] = null;
            nCP--;
            // Increase currentCP
            currentCP++;
            if (currentCP >= MAX_PACKETS) {
                // Example: with currentCP at 9, the increment gives 10, which wraps to 0.
                currentCP = currentCP - MAX_PACKETS;
            }
            return cp;
        }
        return null;
    }

    /**Packet received from the {@link ChatRoom} to which this {@link Client} is connected
     *
     * @param cp
     */
    public void receivePacket(ChatPacket cp) {
        log("client received packet "+cp.toString());
        //Check if message needs acknowledge for disconnection
        int signal = cp.getSignal();
        if( signal == ChatPacket.SIG_ABORT){
            // Reader delivers SIG_ABORT when reading fails. The Sender is stopped and the owner is
            // told to drop this client. No branch below matches it, so it is not forwarded.
            sender.stop(); //stop sending packets
            //Tell callback so that client will be removed
            callback.disconnectClient(this);
        }
        if (signal == ChatPacket.SIG_EXIT) {
            // The exit is answered with SIG_EXIT_ACK, and the Sender stops after writing it.
            sendPacket(new ChatPacket(ChatPacket.SIG_EXIT_ACK,
                        "ack", "System") );
            //tell callback so that it can remove socket
            callback.disconnectClient(this);
        } else if (signal == ChatPacket.SIG_EXIT_ACK) {
            //Exit acknowledged by the other side,
            //tell callback so that it can remove socket
            callback.disconnectClient(this);
            
        }else if (signal == ChatPacket.SIG_ACK) {
            // The connection was accepted, so this user's name is announced to the room.
            sendPacket( new ChatPacket(ChatPacket.SIG_USR_ENTER,"",localName));
        } else if(signal == ChatPacket.SIG_MSG || signal == ChatPacket.SIG_USR_EXIT
                || signal == ChatPacket.SIG_USR_ENTER || signal == ChatPacket.SIG_USR_NAME ){
            // Only the first SIG_USR_ENTER sets the name. The stored reference is the packet's own
            // sender String, which ChatRoom matches with ==.
            if (signal == ChatPacket.SIG_USR_ENTER && localName == null) {
                localName = cp.getSender(); //a room's client: its user has entered
            }
            callback.receivePacket(cp);
        }
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    /**Creates a new {@link Client} I.e. starts reader and sender threads
     *
     * @param callback will receive the packets received by the {@link Reader} of this {@link Client}
     * @param conn Connection socket
     * @throws IOException
     */
    public Client(ChatPacketReceiver callback, StreamConnection conn) throws IOException {
        this.callback = callback;
        // Sender is built before Reader because a packet arriving on the reader thread can call
        // sendPacket or sender.stop() right away, and both use sender.
        sender = new Sender(this, conn);
        reader = new Reader(this, conn);
    }

    /** Opens a connection with a bluetooth service and creates a new {@link Client}
     * I.e. starts reader and sender threads
     *
     * @param callback will receive the packets received by the {@link Reader} of this {@link Client}
     * @param sr Service record used to extract the connection's parameters
     * @throws IOException
     */
    public Client(ChatPacketReceiver callback, ServiceRecord sr) throws IOException {
        this.callback = callback;

        // No authentication or encryption; false means this side need not be master.
        String connectionUrl = sr.getConnectionURL(
                ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        log("Connecting to:" + connectionUrl);

        StreamConnection conn =
                (StreamConnection) Connector.open(connectionUrl);
        sender = new Sender(this, conn);
        reader = new Reader(this, conn);
    }

    /**Sends a packet to Sender thread
     *This method just stores the {@link ChatPacket} inside an array so that
     * the Sender thread can handle its delivery to the client
     * @param toSend
     */
    public synchronized void sendPacket(ChatPacket toSend) {
        // When the ring is full the packet is dropped; the caller never blocks.
        if (nCP < MAX_PACKETS) {
            // Example: currentCP 8 with 4 packets queued gives pos 12, which wraps to 2.
            int pos = currentCP + nCP;
            if (pos >= MAX_PACKETS) {
                pos = pos - MAX_PACKETS;
            }
            msgs[pos]=toSend;
            nCP++;
            // pending is set under the Sender's lock. A Sender that has just found the ring empty
            // then skips its wait instead of missing this packet.
            synchronized(sender){
                sender.pending = true;
                sender.notify();
            }
          log(toSend.toString());
        } else {
          log("discarding packet, buffer full");
          //Send packet back to user informing of problem, a room would broadcast it back here
          if (!(callback instanceof ChatRoom)) {
              callback.receivePacket(new ChatPacket(ChatPacket.SIG_MSG,
                        "[Buffer full]","System"));
          }

            //TODO Discard packet, some fancy mechanism to deal with this?
        }
    }

    private static void log(String s) {
        System.out.println("Client: " + s);
    }

    public void disconnect(){
        // The exit is queued behind packets already waiting, and the Sender stops once it has
        // written it.
        ChatPacket dc=new ChatPacket(ChatPacket.SIG_EXIT, "exit");
        if(localName!= null){
            dc.setSender(localName);
        }
        sendPacket(dc);
    }

    public void disconnectClient(Client client) {
        //do nothing, a single client has no clients to remove
    }

}
