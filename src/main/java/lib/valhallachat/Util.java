package lib.valhallachat;

import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Helpers for reading the service records found by the {@link RoomFinder}
 */
public class Util {

    /**Answers question: Does the service record belong to the service class?
     *
     * @param sr Service record to look into
     * @param uuid UUID of the service class
     * @return true if the service class ID list of the record holds the UUID
     */
    public static boolean hasUUID(ServiceRecord sr, UUID uuid) {
        DataElement classes = sr.getAttributeValue(BTConstants.SERVICE_CLASS_ID_LIST);
        if (classes == null) {
            return false;
        }
        Enumeration ids = (Enumeration) classes.getValue();
        while (ids.hasMoreElements()) {
            if (uuid.equals(((DataElement) ids.nextElement()).getValue())) {
                return true;
            }
        }
        return false;
    }
}
