/*
 * Checks room search, joining, message delivery, leaving and the client limit, with each party on
 * its own emulated Bluetooth stack in one in-process emulator. onNewDevice runs a job on a fresh
 * stack's thread and waits for it, so the objects a job creates are tied to that stack. hostRoom
 * makes the host's stack the default for later threads, so the threads ChatServer starts use it.
 * Every Caller registers itself in DEVICES, and turnOffDevices shuts down each one's stack after
 * each test. Results arrive in synchronized lists and volatile fields that the tests poll with
 * await.
 */
package lib.valhallachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The jobs of the library, each emulated device on a BlueCove emulator stack of its own.
 */
public class ValhallaChatTest {

    /** The caller's part on one device: keeps what the library hands it */
    static class Caller implements MainGUI, RoomFinderListener, ChatPacketReceiver {
        final LocalDevice device;
        /**
         * Stack ID captured at construction; turnOff needs it to shut this device down from
         * another thread.
         */
        final Object stack;
        RoomFinder finder;
        Client client;
        /**
         * Synchronized because the library can call back on threads other than the test's.
         */
        final List<String> alerts = Collections.synchronizedList(new ArrayList<String>());
        final List<String> packets = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Null until displayRooms runs; tests set it back to null so they can wait for the next
         * search's result.
         */
        volatile ServiceRecord[] rooms;
        volatile DeviceClass[] roomClasses;
        volatile int nRooms;
        volatile int disconnections;
        volatile boolean searching;

        Caller() throws Exception {
            device = LocalDevice.getLocalDevice();
            // Reads the current thread's stack, so a Caller must be constructed inside an
            // onNewDevice job.
            stack = BlueCoveImpl.getThreadBluetoothStackID();
            DEVICES.add(this);
        }

        public void displayAlert(String msg) {
            alerts.add(msg);
        }

        public void displayInfo(String info) {
        }

        public LocalDevice getLocalDevice() {
            return device;
        }

        public void setStatusMsg(String msg) {
        }

        public void addDevice(RemoteDevice dev) {
        }

        public void deviceDiscoveryFinished(int nDevices) {
        }

        public void searchingDevice(RemoteDevice device) {
            searching = true;
        }

        public void clearDevices() {
        }

        public void displayRooms(ServiceRecord[] services, DeviceClass[] devClasses, int nServices) {
            rooms = services;
            roomClasses = devClasses;
            nRooms = nServices;
        }

        public void receivePacket(ChatPacket packet) {
            // Stored as "signal:message:sender" with the message trimmed, the form the tests
            // count, e.g. "5::Bob".
            packets.add(packet.getSignal() + ":" + packet.getMsg().trim() + ":" + packet.getSender());
        }

        public void disconnectClient(Client client) {
            disconnections++;
        }

        /** The room found by the last search; fails when none is listed */
        ServiceRecord room() {
            // Returns the first non-null entry, since the services array can hold empty slots.
            for (int i = 0; rooms != null && i < rooms.length; i++) {
                if (rooms[i] != null) {
                    return rooms[i];
                }
            }
            throw new AssertionError("no room listed");
        }

        int count(String packet) {
            // Counts on a copy so the frequency scan does not iterate the synchronized list while
            // another thread adds to it.
            return Collections.frequency(new ArrayList<String>(packets), packet);
        }
    }

    /** The devices turned on by the running test */
    static final List<Caller> DEVICES = Collections.synchronizedList(new ArrayList<Caller>());

    private Caller host;
    private ChatRoom room;
    private ChatServer server;

    @BeforeClass
    public static void startEmulator() {
        EmulatorTestsHelper.startInProcessServer();
    }

    /** Runs the job on a new emulated device and returns what it returns */
    static <T> T onNewDevice(Callable<T> job) throws Exception {
        List<Object> result = new ArrayList<Object>();
        // The job's value, or the exception it threw, goes into result; join blocks until that
        // emulator thread ends.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                result.add(job.call());
            } catch (Exception e) {
                result.add(e);
            }
        }).join();
        // Rethrows the job's failure on the test thread so the test fails.
        if (result.get(0) instanceof Exception) {
            throw (Exception) result.get(0);
        }
        return (T) result.get(0);
    }

    /** Waits at most 30 seconds for the condition */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed once; the condition is polled every 50 ms and the assertion fails
        // as soon as it is still false past 30000 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Hosts the room "Lounge" as Anna; the threads ChatServer starts use this device's stack */
    @Before
    public void hostRoom() throws Exception {
        host = onNewDevice(() -> {
            // Makes this stack the default for threads created afterwards, before the Caller is
            // built on it.
            BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
            return new Caller();
        });
        room = new ChatRoom(host, "Lounge", false);
        room.setLocalClientName("Anna");
        server = new ChatServer(host.getLocalDevice(), room);
    }

    @After
    public void turnOffDevices() {
        // Includes the host, which registered itself in its Caller constructor.
        for (Caller device : DEVICES) {
            turnOff(device);
        }
        // Cleared so the next test starts with no devices.
        DEVICES.clear();
    }

    /** Turns the device's radio off, which drops its connections */
    static void turnOff(Caller device) {
        // Selects the device's stack on the current thread, because the shutdown call acts on the
        // calling thread's stack.
        BlueCoveImpl.setThreadBluetoothStackID(device.stack);
        BlueCoveImpl.shutdownThreadBluetoothStack();
    }

    /** Starts a search for rooms on a new device */
    static Caller find(boolean bluecove) throws Exception {
        return onNewDevice(() -> {
            Caller caller = new Caller();
            caller.finder = new RoomFinder(caller, caller);
            caller.finder.findAvailableRooms(bluecove);
            return caller;
        });
    }

    /** The record of the hosted room, as a search finds it */
    static ServiceRecord hostedRoom() throws Exception {
        Caller finder = find(false);
        // Waits for displayRooms, then takes the first listed room.
        await("the room", () -> finder.rooms != null);
        return finder.room();
    }

    /** Connects a new device to the room as the named user */
    static Caller connect(ServiceRecord record, String name) throws Exception {
        return onNewDevice(() -> {
            Caller caller = new Caller();
            caller.client = new Client(caller, record);
            caller.client.setLocalName(name);
            return caller;
        });
    }

    /** Connects a new device and waits until it has entered the room */
    static Caller join(ServiceRecord record, String name) throws Exception {
        Caller member = connect(record, name);
        // The wait ends only once exactly one user-enter packet with an empty message and this
        // name has arrived.
        await(name + " entering", () -> member.count(ChatPacket.SIG_USR_ENTER + "::" + name) == 1);
        return member;
    }

    /** Number of running {@link Sender} threads */
    static long senders() {
        // Counts live threads whose stack trace passes through Sender.run.
        return Thread.getAllStackTraces().values().stream()
                .filter(trace -> Arrays.toString(trace).contains(Sender.class.getName() + ".run")).count();
    }

    @Test
    public void findsTheHostedRoom() throws Exception {
        Caller finder = find(false);
        Caller cachedFinder = find(true);
        // Both searches run at the same time, one started with true and one with false.
        await("rooms", () -> finder.rooms != null && cachedFinder.rooms != null);
        for (Caller c : new Caller[] {finder, cachedFinder}) {
            assertEquals(1, c.nRooms);
            assertEquals("Lounge", c.room().getAttributeValue(BTConstants.SERVICE_NAME).getValue());
            for (int i = 0; i < c.rooms.length; i++) {
                if (c.rooms[i] != null) {
                    assertEquals(BTConstants.MAJOR_CLASS_COMPUTER, c.roomClasses[i].getMajorDeviceClass());
                }
            }
        }
        // Reset so the wait below detects the second search's displayRooms call.
        finder.rooms = null;
        finder.finder.findAvailableRooms();
        await("the second search", () -> finder.rooms != null);
        assertEquals(1, finder.nRooms);
    }

    @Test
    public void searchAfterCancelReportsOnlyWhatItFinds() throws Exception {
        Caller finder = find(false);
        await("the room", () -> finder.rooms != null);
        // With the server closed, a cancelled and restarted search must only raise the "No chat
        // rooms" alert and never call displayRooms, so rooms stays null.
        server.disconnect();
        finder.rooms = null;
        finder.finder.cancelSearch();
        finder.finder.findAvailableRooms();
        await("the alert", () -> finder.alerts.contains("No chat rooms have been found"));
        assertNull(finder.rooms);
    }

    @Test
    public void cancelStopsTheSearchForRooms() throws Exception {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        // Collects exceptions thrown on any thread while the search is cancelled and restarted;
        // the handler is removed before the assertions.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Caller finder = find(false);
        await("the search for rooms", () -> finder.searching);
        finder.finder.cancelSearch();
        finder.finder.findAvailableRooms();
        await("the room", () -> finder.rooms != null);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(1, finder.nRooms);
        assertEquals("[]", crashes.toString());
        assertTrue(finder.alerts.isEmpty());
    }

    @Test
    public void newcomerGetsEachMemberNameOnce() throws Exception {
        ServiceRecord lounge = hostedRoom();
        Caller bob = connect(lounge, "Bob");
        // Carol joins before Bob's entry is confirmed; Bob must still get Anna's name exactly
        // once.
        join(lounge, "Carol"); //connects before Bob has entered
        await("Bob entering", () -> bob.count(ChatPacket.SIG_USR_ENTER + "::Bob") == 1);
        assertEquals(1, bob.count(ChatPacket.SIG_USR_NAME + ":Anna:Anna"));
        Caller dave = join(lounge, "Dave");
        for (String name : new String[] {"Anna", "Bob", "Carol"}) {
            // Dave, the latest newcomer, gets each earlier name exactly once, every one sent by
            // Anna.
            assertEquals(name, 1, dave.count(ChatPacket.SIG_USR_NAME + ":" + name + ":Anna"));
        }
        // The host's own caller receives exactly three packets over the whole exchange.
        assertEquals(3, host.packets.size());
    }

    @Test
    public void messagesReachTheWholeRoom() throws Exception {
        ServiceRecord lounge = hostedRoom();
        Caller bob = join(lounge, "Bob");
        Caller carol = join(lounge, "Carol");
        bob.client.sendPacket(new ChatPacket(ChatPacket.SIG_MSG, "hi", "Bob"));
        await("Bob's message", () -> host.count("0:hi:Bob") == 1 && carol.count("0:hi:Bob") == 1);
        room.receivePacket(new ChatPacket(ChatPacket.SIG_MSG, "welcome", "Anna"));
        await("Anna's message", () -> bob.count("0:welcome:Anna") == 1 && carol.count("0:welcome:Anna") == 1);
        // Fifty messages sent back to back must not produce a "[Buffer full]" system message at
        // the host.
        for (int i = 0; i < 50; i++) {
            room.receivePacket(new ChatPacket(ChatPacket.SIG_MSG, "m" + i, "Anna"));
        }
        assertEquals(0, host.count("0:[Buffer full]:System"));
    }

    @Test
    public void leaverIsAnnouncedToTheOthers() throws Exception {
        ServiceRecord lounge = hostedRoom();
        Caller bob = join(lounge, "Bob");
        Caller carol = join(lounge, "Carol");
        bob.client.disconnect();
        await("Bob leaving", () -> host.count("5::Bob") == 1 && carol.count("5::Bob") == 1
                && bob.disconnections == 1);
    }

    @Test
    public void closingTheRoomDisconnectsEachMember() throws Exception {
        ServiceRecord lounge = hostedRoom();
        Caller bob = join(lounge, "Bob");
        Caller carol = join(lounge, "Carol");
        room.disconnect();
        await("members leaving", () -> bob.disconnections == 1 && carol.disconnections == 1);
    }

    @Test
    public void eighthClientIsRefusedUntilASlotIsFree() throws Exception {
        ServiceRecord lounge = hostedRoom();
        List<Caller> members = new ArrayList<Caller>();
        // Fills the room up to CLIENTS_LIMIT members, each confirmed as entered.
        for (int i = 1; i <= ChatRoom.CLIENTS_LIMIT; i++) {
            members.add(join(lounge, "M" + i));
        }
        // The next device connects without waiting to enter; even after M1 leaves and M9 gets in,
        // this device receives nothing and the host never sees it enter.
        Caller eighth = connect(lounge, "M8");
        members.get(0).client.disconnect();
        await("M1 leaving", () -> host.count("5::M1") == 1);
        join(lounge, "M9");
        assertTrue(eighth.packets.isEmpty());
        assertEquals(0, host.count("4::M8"));
    }

    @Test
    public void lostConnectionRemovesTheClient() throws Exception {
        ServiceRecord lounge = hostedRoom();
        Caller bob = join(lounge, "Bob");
        Caller carol = join(lounge, "Carol");
        // Records the Sender thread count before Bob's radio goes off; his lost link must end two
        // Sender threads.
        long senders = senders();
        turnOff(bob);
        await("Bob's removal", () -> host.count("5::Bob") == 1 && carol.count("5::Bob") == 1);
        await("the senders of Bob's link ending", () -> senders() == senders - 2);
    }
}
