package lib.valhallachat;

/**
 * Class containing the info of a chat message. Includes a signal (MSG,ACK,EXIT)
 * and a msg
 */
public class ChatPacket {
    /**
     * The wire order is signal, msg, sender, as written by Sender and read by Reader. Both strings
     * go through writeUTF, so neither may be null when sent.
     */
    private int signal;
    private String msg;
    private String sender;

    // Different signal constants that get sent as part of an ChatPacket
    public static final int SIG_MSG = 0; //Normal message
    public static final int SIG_EXIT = 1; //Signal asking to close connection
    public static final int SIG_EXIT_ACK = 2; //Signal to ack connection closing
    public static final int SIG_ACK = 3; //Signal that confirms connection
    public static final int SIG_USR_ENTER = 4; //New user on chat room
    public static final int SIG_USR_EXIT = 5;  //User leaving chat room
    public static final int SIG_USR_NAME = 6; //Name of a user already in the chat room
    /**
     * These values travel as ints on the wire, so both ends must use the same numbering.
     */
    public static final int SIG_ABORT = 7;  //Abort connection

    /**Creates a {@link ChatPacket}
     * 
     * @param signal Signal, one of the type <code>SIG_*</code>
     * @param msg A message that's gonna be sent
     */
    public ChatPacket(int signal, String msg) {
        this.signal = signal;
        this.msg = msg;
        // Packets built without a sender are attributed to System, so a sent packet never carries
        // a null sender from this constructor.
        sender= "System";
    }

    /**Creates a {@link ChatPacket}
     *
     * @param signal Signal, one of the type <code>SIG_*</code>
     * @param msg A message that's gonna be sent
     * @param sender A local client name String
     */
    public ChatPacket(int signal, String msg, String sender) {
        this.signal = signal;
        this.msg = msg;
        this.sender = sender;
    }
    
    public int getSignal() {
        return signal;
    }    

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

     public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSender() {
        return sender;
    }

    
    /**Returns a {@link String} with ChatPacket attributes
     *
     * @return String describing the content of this {@link ChatPacket}
     */
    public String toString(){
        String result = "ChatPacket, type=";
        // An unknown signal adds no type text, giving "ChatPacket, type=content= ...".
        switch (signal){
            case   SIG_MSG:
                result+="Message, ";
                break;
            case   SIG_EXIT:
                result+="Exit, ";
                break;
            case   SIG_EXIT_ACK:
               result+="Exit ACK, ";
               break;
            case   SIG_ACK:
                result+="ACK, ";
                break;
            case SIG_USR_ENTER:
                result+="User enter, ";
                break;
            case SIG_USR_EXIT:
                result+="User exit, ";
                break;
            case SIG_USR_NAME:
                result+="User name, ";
                break;
            case SIG_ABORT:
                result+="Abort connection, ";
                break;
        }
        result += "content= "+msg;
        // Sender can only be null if it was passed to the three-argument constructor or to
        // setSender.
        if(sender != null){
            result+=", sender= "+sender;
        }
        return result;
     }
}
