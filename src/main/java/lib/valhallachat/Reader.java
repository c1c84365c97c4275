/*
 * Reads packets from a connection's input stream on its own thread, started in the constructor,
 * and hands each one to the callback. Each packet is an int signal followed by two UTF strings,
 * the message and then the sender, in the order Sender writes them. Reading stops after an exit or
 * exit-ack signal. Any exception, such as a closed stream, is reported to the callback as an abort
 * packet.
 */
package lib.valhallachat;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * Class that reads packets from the Bluetooth stream.
 */
public class Reader implements Runnable {

    private ChatPacketReceiver callback;
    private DataInputStream inputPacket;
    private boolean done = false;

    public Reader(ChatPacketReceiver callback, StreamConnection conn) throws IOException {
        this.callback = callback;
        inputPacket = conn.openDataInputStream();
        Thread t = new Thread(this);
        t.start();
    }

    public void run() {

        try {
            while (!done) {

                int signal = inputPacket.readInt();
                String msg = inputPacket.readUTF();
                String sender = inputPacket.readUTF();
                ChatPacket cp = new ChatPacket(signal, msg, sender);
                //Exit signals end the reading
                if (signal == ChatPacket.SIG_EXIT ||
                        signal == ChatPacket.SIG_EXIT_ACK) {
                    // done is set before the callback, so the loop ends once this exit packet has
                    // been delivered.
                    done = true;
                }
                callback.receivePacket(cp);

            //TODO lament for lost connection
            }

            log("Reader has finished operation");
        } catch (Exception e) {
            //Connection lost, abort
            callback.receivePacket( new ChatPacket(ChatPacket.SIG_ABORT,""));

        }
    }

    private static void log(String s) {
        System.out.println("Reader: " + s);
    }
}
