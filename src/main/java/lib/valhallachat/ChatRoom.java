package lib.valhallachat;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * Chat room that handles the flow of packets. It sends any packet that it receives to clients
 * inside the room, as well as forwarding them to the local receiver.
 * It contains a maximum of {@value CLIENTS_LIMIT} clients
 */
public class ChatRoom implements ChatPacketReceiver {
    /**
     * Size of the slot array; a connection arriving while all slots are taken is closed at once.
     */
    public static final int CLIENTS_LIMIT = 7;

    private Client clients[] = new Client[CLIENTS_LIMIT];
    /**
     * Number of occupied slots. Slots are freed anywhere in the array, so this is not the next
     * free index.
     */
    private int nClients = 0;//for client removing
    /**
     * Slot of the most recently added client, or -1 if the last connection was refused or failed.
     * Read by acknowledgeLastClient.
     */
    private int lastClient=-1; //index of last client added

    private ChatPacketReceiver localClient;
    private String localClientName;
    private String passwd;
    private String name;
    private boolean encrypt;



    /**
     * Creates a new {@link ChatRoom}
     * @param localRoom Local receiver to which every packet received by this chat room
     * is forwarded.
     * @param name The name of the chat room
     * @param encrypt indicates if private messages are gonna be encrypted
     */
    public ChatRoom(ChatPacketReceiver localRoom, String name, boolean encrypt){
        // In this form passwd stays null, and getPasswd returns null.
        localClient=localRoom;
        this.name = name;
        this.encrypt = encrypt;

    }

    /**
     * Creates a new {@link ChatRoom}
     * @param localRoom Local receiver to which every packet received by this chat room
     * is forwarded.
     * @param name The name of the chat room
     * @param encrypt indicates if private messages are gonna be encrypted
     * @param passwd The password of the chat room
     */
    public ChatRoom(ChatPacketReceiver localRoom, String name, boolean encrypt, String passwd){
        this(localRoom, name, encrypt);
        this.passwd = passwd;
    }

    public String getName() {
        return name;
    }
    
    /**Returns the passwd of the {@link ChatRoom}
     *
     * @return Note that passwd can be null if there aren't any
     */
    public String getPasswd(){
        return passwd;
    }

    /**Answers question: Are private messages encrypted?
     *
     * @return true if private messages are encrypted
     */
    public boolean isEncrypt() {
        return encrypt;
    }

    /**Sets the name of the localClient, used by the chat room to broadcast
     * the existence of the local client to foreign clients
     * @param name
     */
    public void setLocalClientName(String name){
        localClientName=name;
    }

    //Adds a new client to the chat room, if ChatRoom is not full
    public synchronized void addClient(StreamConnection conn) {
        try {
            // While nClients is below the limit at least one slot is null, so the search loop
            // below ends before running past the array.
            if (nClients < CLIENTS_LIMIT) {
                //create new client and store it in the first free slot
                boolean stored = false;
                for(int i=0; !stored; i++){
                    if(clients[i] == null){
                        clients[i]= new Client(this, conn);
                        lastClient=i;
                        nClients++;
                        stored=true;
                        System.out.println("new client connected");
                    }
                }
            } else {
                lastClient=-1; //mark last client as refused
                System.out.println("Client connection refused, no room left");
                conn.close(); //so the refused client's reader ends
            }
        } catch (IOException ioe) {
            // A failing Client constructor leaves the slot empty and nClients unchanged.
            lastClient=-1;
            System.out.println("Problem when adding client");
        }
    }
    
    /**Acknowledges the last connected client, if it wasn't refused
     */
    public void acknowledgeLastClient(){
        // SIG_ACK tells the remote Client it was accepted; it answers with SIG_USR_ENTER carrying
        // its user name.
        if(lastClient!=-1){
            clients[lastClient].sendPacket( new ChatPacket( ChatPacket.SIG_ACK, "") );
        }
    }

    //Sends the user names of all users in the room
    //to the new client on ChatRoom
    private void sendUserNames(int client){
        // The local user is sent first, as both name and sender, followed by every other client
        // whose user has already entered.
        ChatPacket cp = new ChatPacket(ChatPacket.SIG_USR_NAME,localClientName,localClientName);
        clients[ client ].sendPacket( cp );
        for(int i=0; i<clients.length; i++){
            if(i != client){
                if(clients[i]!= null && clients[i].getLocalName() != null){ //entered users only
                    clients[ client ].sendPacket( new ChatPacket(ChatPacket.SIG_USR_NAME,
                            clients[i].getLocalName(), localClientName) );
                }
            }
        }
    }//end sendUserNames
    
    /** Disconnects any client currently connected*/
    public void disconnect(){
        for(int i=0; i<clients.length; i++){
            if(clients[i] != null){
                clients[i].disconnect();
            }
        }
    }

    /**Broadcasts received packet to all clients connected to this chat room*/
    public void receivePacket(ChatPacket cp) {
        //Send name of users in room to new client entering the chat
        if(cp.getSignal() == ChatPacket.SIG_USR_ENTER){
            for(int i=0; i<clients.length; i++){
                //the client that has just taken its name from this very packet
                if(clients[i] != null && clients[i].getLocalName() == cp.getSender()){
                    sendUserNames( i );
                }
            }
        }
        //Send ChatPacket to all clients in the room
        localClient.receivePacket(cp);
        for(int i=0; i<clients.length; i++){
            if(clients[i] != null){
                clients[i].sendPacket(cp);
            }
        }
    }

    public synchronized void disconnectClient(Client client) {
        boolean found = false;
        // Reference comparison; a Client object occupies at most one slot.
        for(int i=0; !found && i<clients.length; i++){
            if(clients[i]==client){
                // The slot is freed before the broadcast, so the leaving client is not sent its
                // own SIG_USR_EXIT.
                clients[i] = null;
                nClients--;
                found = true;
                System.out.println("Now there's room for one more client");
                //build a packet to tell other clients about this one's exit
                ChatPacket cp = new ChatPacket(ChatPacket.SIG_USR_EXIT," ",client.getLocalName());
                //and broadcasting it
                receivePacket(cp);
                //TODO disconnect 2nd barrier, I.e. locks or something so the thread can exit
            }
        }

        if(found == false){
            System.out.println("Client to disconnect hasn't been found");
        }
    }
}
