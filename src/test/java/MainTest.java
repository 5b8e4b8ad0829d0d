/*
 * Tests Main end to end and through its static helpers. Each end-to-end test launches Main with
 * start, then drives it in three ways: client sockets sending bytes built by handshake, login or
 * legacy, the target socket reading what is relayed, and commands typed on the console. It then
 * polls the captured output with expect and the saved files with holds. A reader thread fills the
 * shared out buffer, and mark, set by type, limits expect to text printed after the last command.
 * The last three tests call readVarInt, readString and getPackets directly on Netty buffers and an
 * EmbeddedChannel, without starting a process.
 */
import io.netty.buffer.AbstractByteBufAllocator;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

// Each job runs Main as a user starts it: its own process, in a pseudo-terminal (script) unless headless,
// in a temporary working folder, with this test's server socket as the target and plain sockets as clients.
class MainTest {

    /**
     * A fresh folder for each test; it is Main's working folder, so bans.txt and whitelist.txt are
     * read and written here.
     */
    @TempDir
    Path dir;
    ServerSocket target;
    int listenPort;
    Process proxy;
    OutputStream console;
    /**
     * A StringBuffer, because the reader thread appends to it while the test thread searches it.
     */
    final StringBuffer out = new StringBuffer();
    /**
     * Offset into out where the output of the last typed command begins; it is 0 until the first
     * command, so expect then searches everything.
     */
    int mark;

    @BeforeEach
    void target() throws IOException {
        // Port 0 picks any free port on loopback; the 10 s timeout makes accept fail the test
        // instead of hanging when nothing is relayed.
        target = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        target.setSoTimeout(10000);
    }

    @AfterEach
    void stop() throws IOException {
        if (proxy != null) {
            // With a terminal the Java process is a child of script, so descendants are killed as
            // well as the process itself.
            proxy.descendants().forEach(ProcessHandle::destroyForcibly);
            proxy.destroyForcibly();
        }
        target.close();
    }

    void start(boolean terminal, String... more) throws Exception {
        // Binds a free port and closes it at once, so the port is released again before Main is
        // told to listen on it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            listenPort = free.getLocalPort();
        }
        // Runs Main on the test's own class path, with the target port, the listen port and two
        // loopback addresses as arguments; any extra arguments follow.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "Main", "" + target.getLocalPort(), "" + listenPort, "127.0.0.1", "127.0.0.1"));
        cmd.addAll(Arrays.asList(more));
        // script gives Main a pseudo-terminal and discards its transcript to /dev/null; through
        // the terminal, printed line ends come back as \r\n.
        ProcessBuilder builder = terminal ? new ProcessBuilder("script", "-qfec", String.join(" ", cmd), "/dev/null") : new ProcessBuilder(cmd);
        // Standard error is merged into the same stream, so warnings in a headless run are
        // captured as well.
        proxy = builder.directory(dir.toFile()).redirectErrorStream(true).start();
        console = proxy.getOutputStream();
        InputStream in = proxy.getInputStream();
        new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                // Ends at end of stream, or silently when the stream fails after the process is
                // destroyed.
                for (int n; (n = in.read(buf)) > 0; )
                    out.append(new String(buf, 0, n, StandardCharsets.UTF_8));
            } catch (IOException ignored) {}
        }).start();
        // Waits for the first prompt so nothing is typed or connected before Main is ready;
        // headless runs rely on connect retrying instead.
        if (terminal)
            expect("> ");
    }

    // waits until the proxy prints text, after the last command typed
    void expect(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (out.indexOf(text, mark) < 0) {
            // On timeout the failure shows all output captured so far.
            assertTrue(System.currentTimeMillis() < end, "no \"" + text + "\" in:\n" + out);
            Thread.sleep(20);
        }
    }

    // waits until a file in the working folder holds these lines, in any order
    void holds(String file, String... lines) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Both sides are sorted, so order is ignored but duplicates still count; with no lines
        // given, it waits for an empty file.
        List<String> want = Arrays.stream(lines).sorted().toList();
        // A file that does not exist yet makes readAllLines throw, which fails the test at once
        // instead of waiting.
        while (!Files.readAllLines(dir.resolve(file)).stream().sorted().toList().equals(want)) {
            assertTrue(System.currentTimeMillis() < end, file + " does not hold " + want);
            Thread.sleep(20);
        }
    }

    void type(String command) throws IOException {
        // mark is set before writing, so even output that arrives immediately lies after it.
        mark = out.length();
        console.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        console.flush();
    }

    // a client of the proxy, connected once the proxy listens
    Socket connect() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                Socket socket = new Socket("127.0.0.1", listenPort);
                socket.setSoTimeout(5000);
                // Without Nagle's delay, each small write goes out on its own, which the
                // split-login test depends on.
                socket.setTcpNoDelay(true);
                return socket;
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    Socket send(byte[] bytes) throws Exception {
        Socket socket = connect();
        socket.getOutputStream().write(bytes);
        return socket;
    }

    // the target accepts the next relayed connection and reads n bytes of it
    byte[] relayed(int n) throws IOException {
        // The wait here is bounded by the target's 10 s accept timeout.
        Socket socket = target.accept();
        socket.setSoTimeout(5000);
        return socket.getInputStream().readNBytes(n);
    }

    static void closed(Socket socket) throws IOException {
        try {
            // A read that stays open ends in a SocketTimeoutException after 5 s, which is not a
            // SocketException, so the test fails.
            assertEquals(-1, socket.getInputStream().read());
        } catch (SocketException reset) {
            // closed with unread bytes
        }
    }

    // handshake packet: length 15, id 0, protocol 47, host "127.0.0.1", port 25565, next state
    static byte[] handshake(int nextState) {
        // Length 15 counts the id, the protocol, the string length byte, 9 characters, 2 port
        // bytes and the next state; 0x63DD is 25565, and the whole packet is 16 bytes.
        return new byte[] {15, 0, 47, 9, '1', '2', '7', '.', '0', '.', '0', '.', '1', 0x63, (byte) 0xDD, (byte) nextState};
    }

    // handshake with next state 2, then login start with the name
    static byte[] login(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes(handshake(2));
        // The packet length is the name length plus the id byte and the one-byte length prefix;
        // "Alice" gives 7, 0, 5, and the full login is 16 + 2 + 5 = 23 bytes.
        bytes.writeBytes(new byte[] {(byte) (name.length() + 2), 0, (byte) name.length()});
        bytes.writeBytes(name.getBytes(StandardCharsets.UTF_8));
        return bytes.toByteArray();
    }

    // a legacy packet: each Integer a byte, each String a short length and UTF-16BE characters
    static byte[] legacy(Object... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (Object part : parts) {
            if (part instanceof String) {
                data.writeShort(((String) part).length());
                data.writeChars((String) part);
            } else data.write((Integer) part);
        }
        return bytes.toByteArray();
    }

    @Test
    void relaysBytesUnchangedAndClosesClientWithoutServer() throws Exception {
        start(true);
        Socket client = send(handshake(1));
        Socket server = target.accept();
        assertArrayEquals(handshake(1), server.getInputStream().readNBytes(16));
        server.getOutputStream().write(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, client.getInputStream().readNBytes(3));
        // Once the target stops listening, a new client of the proxy must be closed, because there
        // is nothing to relay it to.
        target.close();
        closed(connect());
    }

    @Test
    void joinAndLeaveInOneReadOrSplit() throws Exception {
        start(true);
        Socket alice = send(login("Alice"));
        expect("(+) Alice @ 127.0.0.1");
        alice.close();
        expect("(-) Alice @ 127.0.0.1");
        byte[] bob = login("Bob");
        Socket client = connect();
        // Bob's 21-byte login goes out as chunks of 7, 7 and 7, each 100 ms apart, so Main must
        // join the handshake and the login across reads.
        for (int i = 0; i < bob.length; i += 7) {
            client.getOutputStream().write(bob, i, Math.min(7, bob.length - i));
            Thread.sleep(100);
        }
        expect("(+) Bob @ 127.0.0.1");
    }

    @Test
    void joinWithLegacyLogin() throws Exception {
        start(true);
        send(legacy(0x02, 78, "Carl", "127.0.0.1", 0, 0, 0x63, 0xDD));
        expect("(+) Carl @ 127.0.0.1");
    }

    @Test
    void pingsAreUnnamedConnectionsAndBarePingIsClosed() throws Exception {
        start(true);
        send(handshake(1));
        // The 25 after MC|PingHost is 7 + 2 × 9 for the 9-character host.
        send(legacy(0xFE, 0x01, 0xFA, "MC|PingHost", 0, 25, 78, "127.0.0.1", 0, 0, 0x63, 0xDD));
        Socket bare = send(new byte[] {(byte) 0xFE, 0x01});
        // The target accepts all three relayed connections, reading one byte of each; "Online (2)"
        // then shows the bare ping no longer counted.
        for (int i = 0; i < 3; i++)
            relayed(1);
        type("list all");
        expect("Online (2):");
        expect("- 127.0.0.1 - pinging or still connecting");
        closed(bare);
    }

    @Test
    void listShowsNamedPlayers() throws Exception {
        start(true);
        send(handshake(1));
        relayed(16);
        type("list");
        expect("(nobody is online...)");
        send(login("Alice"));
        expect("(+) Alice");
        type("list");
        // \r\n is the terminal's line end between the header and the entry.
        expect("Online (1):\r\n- 127.0.0.1 - connected, username: Alice");
    }

    @Test
    void ipFindsPlayers() throws Exception {
        start(true);
        send(login("Alice"));
        expect("(+) Alice");
        // alice finds Alice, so names match without regard to case; bob is not online and is
        // simply left out.
        type("ip alice bob");
        expect("Alice - 127.0.0.1");
        type("ip bob");
        expect("(no matching usernames were found)");
    }

    @Test
    void kickByNameAndByIp() throws Exception {
        start(true);
        Socket alice = send(login("Alice"));
        expect("(+) Alice");
        Socket bob = send(login("Bob"));
        expect("(+) Bob");
        type("kick alice");
        expect("Kicked 1 users");
        expect("(-) Alice");
        closed(alice);
        // Only Bob is left from this address, so kicking by IP reports one user.
        type("kickip 127.0.0.1");
        expect("Kicked 1 users");
        closed(bob);
    }

    @Test
    void banClosesAndRefusesPlayersAddress() throws Exception {
        start(true);
        type("ban");
        expect("Please provide arguments to this command.");
        Socket alice = send(login("Alice"));
        expect("(+) Alice");
        type("ban alice");
        expect("Banned IP: 127.0.0.1");
        closed(alice);
        // A new login from the banned address is closed as well.
        closed(send(login("Alice")));
        holds("bans.txt", "127.0.0.1");
    }

    @Test
    void unbanipLetsAddressConnectAgain() throws Exception {
        start(true);
        type("unban 127.0.0.1");
        expect("Please use the \"unbanip\" command instead");
        type("banip 127.0.0.1");
        expect("Banned all IPs requested");
        closed(connect());
        type("unbanip 127.0.0.1");
        expect("Unbanned 1 IPs");
        // No lines given, so this waits until the ban file is empty.
        holds("bans.txt");
        send(login("Alice"));
        expect("(+) Alice @ 127.0.0.1");
    }

    @Test
    void whitelistIsSavedAndRefusesUnlistedLogins() throws Exception {
        start(true);
        type("whitelist foo");
        expect("Invalid subcommand!");
        type("whitelist name Carol Dave");
        expect("Added name Dave to the whitelist");
        // Naming a listed name again removes it, and dave matches Dave regardless of case.
        type("whitelist name dave");
        expect("Removed name dave from the whitelist");
        type("whitelist ip 127.0.0.2");
        expect("Added IP 127.0.0.2 to the whitelist");
        // Names are saved with the prefix N: and addresses with I:.
        holds("whitelist.txt", "N:Carol", "I:127.0.0.2");
        Socket erin = send(login("Erin"));
        expect("(+) Erin");
        // Enabling the whitelist closes Erin, who joined earlier and is not on it.
        type("whitelist");
        expect("Whitelist is now enabled");
        closed(erin);
        send(login("Carol"));
        expect("(+) Carol @ 127.0.0.1");
        closed(send(login("Dave")));
        // Dave is refused by both the modern and the legacy login.
        closed(send(legacy(0x02, 78, "Dave", "127.0.0.1", 0, 0, 0x63, 0xDD)));
        type("whitelist list");
        expect(" - name - Carol");
        assertFalse(out.toString().contains("(+) Dave"));
    }

    @Test
    void unknownCommandPrintsUsage() throws Exception {
        start(true);
        type("foo");
        expect("Command not found! Valid commands: list [all] ;");
    }

    @Test
    void exitClosesConnectionsAndEnds() throws Exception {
        start(true);
        Socket alice = send(login("Alice"));
        expect("(+) Alice");
        type("exit");
        expect("Stopping!");
        closed(alice);
        // waitFor returns true only if the process ended within 20 s.
        assertTrue(proxy.waitFor(20, TimeUnit.SECONDS));
    }

    @Test
    void headlessRunAppliesWhitelistFile() throws Exception {
        Files.writeString(dir.resolve("whitelist.txt"), "N:Carol\n");
        // No terminal and an extra "true" argument; the whitelist file is in effect from the
        // start, so Carol's bytes reach the target unchanged and Dave is closed.
        start(false, "true");
        byte[] carol = login("Carol");
        send(carol);
        assertArrayEquals(carol, relayed(carol.length));
        closed(send(login("Dave")));
    }

    @Test
    void startUpFilesAreLoadedOrWarnedAbout() throws Exception {
        // A directory in place of bans.txt cannot be written, which triggers the warning while the
        // whitelist still loads.
        Files.createDirectory(dir.resolve("bans.txt"));
        Files.writeString(dir.resolve("whitelist.txt"), "N:Carol\n");
        start(true);
        expect("WARNING: Unable to write ban file, bans will not be saved or loaded!");
        type("whitelist list");
        expect(" - name - Carol");
    }

    @Test
    void readVarIntDecodesAndRejectsTooLong() {
        // 0xDD gives 93 with the continuation bit set, 0xC7 gives 71 × 128 = 9088, and 0x01 gives
        // 16384; 93 + 9088 + 16384 = 25565.
        assertEquals(25565, Main.readVarInt(Unpooled.wrappedBuffer(new byte[] {(byte) 0xDD, (byte) 0xC7, 0x01})));
        // Four 0xFF bytes give 28 one-bits, and 0x0F fills the top 4, so all 32 bits are set,
        // which is -1.
        assertEquals(-1, Main.readVarInt(Unpooled.wrappedBuffer(new byte[] {-1, -1, -1, -1, 0x0F})));
        // The fifth byte still has its continuation bit, so a sixth byte would be needed, and that
        // is rejected.
        assertThrows(RuntimeException.class, () -> Main.readVarInt(Unpooled.wrappedBuffer(new byte[] {-1, -1, -1, -1, -1, 0})));
    }

    @Test
    void readStringLimitsLength() {
        // Skipping 18 bytes, the 16 of the handshake plus the packet length and the id, leaves the
        // name's length prefix; 16 characters pass and 17 throw.
        assertEquals("ABCDEFGHIJKLMNOP", Main.readString(Unpooled.wrappedBuffer(login("ABCDEFGHIJKLMNOP")).skipBytes(18), 16));
        assertThrows(RuntimeException.class, () -> Main.readString(Unpooled.wrappedBuffer(login("ABCDEFGHIJKLMNOPQ")).skipBytes(18), 16));
        // A length prefix of 65 followed by 65 zero bytes; the error must report that byte count.
        ByteBuf tooManyBytes = Unpooled.buffer().writeByte(65).writeBytes(new byte[65]);
        RuntimeException e = assertThrows(RuntimeException.class, () -> Main.readString(tooManyBytes, 16));
        assertTrue(e.getMessage().contains("(got 65 bytes)"));
    }

    @Test
    void getPacketsJoinsPacketSplitOverTwoReads() {
        EmbeddedChannel ch = new EmbeddedChannel();
        List<ByteBuf> allocated = new ArrayList<>();
        // Records every buffer getPackets takes from the channel's allocator, with direct requests
        // served as heap buffers too, so the test can check that each one is released.
        ch.config().setAllocator(new AbstractByteBufAllocator() {
            @Override
            protected ByteBuf newHeapBuffer(int initialCapacity, int maxCapacity) {
                ByteBuf buf = Unpooled.buffer(initialCapacity, maxCapacity);
                allocated.add(buf);
                return buf;
            }

            @Override
            protected ByteBuf newDirectBuffer(int initialCapacity, int maxCapacity) {
                return newHeapBuffer(initialCapacity, maxCapacity);
            }

            @Override
            public boolean isDirectBufferPooled() {
                return false;
            }
        });
        byte[] bytes = login("Alice");
        // The first 10 of Alice's 23 bytes do not complete the 16-byte handshake, so no packet
        // comes out yet and the bytes are kept.
        assertEquals(0, Main.getPackets(Unpooled.wrappedBuffer(bytes, 0, 10), ch).length);
        // The other 13 bytes complete the handshake and the 7-byte login start.
        ByteBuf[] pkts = Main.getPackets(Unpooled.wrappedBuffer(bytes, 10, bytes.length - 10), ch);
        assertEquals(2, pkts.length);
        // 15 is the handshake without its length prefix.
        assertEquals(15, pkts[0].readableBytes());
        assertEquals(0, Main.readVarInt(pkts[1]));
        assertEquals("Alice", Main.readString(pkts[1], 16));
        for (ByteBuf pkt : pkts)
            pkt.release();
        assertEquals(4, allocated.size()); // the first part, both parts joined, two packets
        // A count of 0 on every buffer shows that getPackets released its own intermediate
        // buffers.
        allocated.forEach(buf -> assertEquals(0, buf.refCnt()));
        // A length prefix that is too long yields null instead of packets.
        assertNull(Main.getPackets(Unpooled.wrappedBuffer(new byte[] {-1, -1, -1, -1, -1, 0}), new EmbeddedChannel()));
    }
}
