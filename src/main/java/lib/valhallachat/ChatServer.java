package lib.valhallachat;

import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * First contact for chat clients, when a remote bluetooth device connects to the chat server
 * a client will be created and added to the {@link ChatRoom}, which will broadcast the
 * messages received to all clients.
 */
public class ChatServer implements Runnable {
    
    private ChatRoom chatRoom;
    private StreamConnectionNotifier notifier;
    private ServiceRecord sRecord;

    private LocalDevice localDevice;
    private boolean done;

    /**Closes the connection */
    public void disconnect() {
      // Closing the notifier makes a pending or later acceptAndOpen end with an IOException, which
      // is handled at the end of run.
      if(notifier != null){
          try {
            notifier.close();
          } catch (IOException ex) {
              ex.printStackTrace();
          }
      }
    }

    /**Start a new Server, note the thread is started inside the constructor
     * @param localDevice
     * @param chatRoom
     */
    public ChatServer(LocalDevice localDevice, ChatRoom chatRoom) {
        this.localDevice = localDevice;
        this.chatRoom = chatRoom;
        // Fields are assigned before start because the new thread reads them as soon as it runs.
        Thread server = new Thread(this);
        server.start();
    }
    
    public void run() {
        try {
            done = false;
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            // The URL carries the chat UUID that RoomFinder searches for, and the room name as the
            // service name that RoomFinder reads.
            notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:"
                    + BTConstants.VALHALLA_CHAT + ";" + "name=" + chatRoom.getName());
            //TODO remove and unregister ServiceRecord
            while (!done) {
                //TODO shutdown server neatly  
                System.out.println("Chat room opened and waiting for clients");
                localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                StreamConnection conn = notifier.acceptAndOpen();

                System.out.println("client request detected");
                //TODO Block new threads while freeing resources of managing last thread
                chatRoom.addClient(conn);
                
                // acknowledgeLastClient uses lastClient as set by addClient. The ack is queued
                // half a second after the client is added, and not at all if the connection was
                // refused.
                Thread.sleep(500);
                chatRoom.acknowledgeLastClient();
            }
            System.out.println("Chatserver has exited");
        } catch (IOException ex) {
            if ("Service Revoked".equals(ex.getMessage())) {
                System.out.println("Chatserver has finished operation");
            }
            else{
                System.out.println("Chatserver has finished operation");
            }
        } catch (InterruptedException ie){
            System.out.println("Server can't go sleepy time");
        }
    }
}
