/*
 * Shared Bluetooth identifiers: the chat service UUID that ChatServer puts in its btspp URL and
 * RoomFinder searches for, plus service attribute IDs and device class values.
 */
package lib.valhallachat;

import javax.bluetooth.UUID;

public class BTConstants {
    //ValhallaChat service UUID
    public static final UUID VALHALLA_CHAT =
            new UUID("75BC36D7E37B400097A464CD49EF2A85", false);

    public static final UUID PUBLIC_BROWSE_ROOT = new UUID(0x1002L);


     public static final int SERVICE_CLASS_ID_LIST = 0x0001;
     public static final  int SERVICE_TELEPHONY = 0x400000;
     /**
      * RoomFinder passes this as the only attribute ID it requests in each service search.
      */
     public static final  int SERVICE_NAME = 0x0100;
     public static final  int SERVICE_DESCRIPTION = 0x0101;
     public static final  int PROVIDER_NAME = 0x0102;

     //Device classes
     public static final int MAJOR_CLASS_PHONE = 0x200;
     public static final int MAJOR_CLASS_COMPUTER = 0x100;
     public static final int MINOR_CLASS_LAPTOP = 0x0C;
     public static final int MINOR_CLASS_PDA = 0x14;


}
