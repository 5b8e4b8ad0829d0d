// Stand-in for a game client (a host program, not rebuilt here): it connects and sends one of the
// packets that the proxy reads, prints what comes back, and stays connected until Enter or end of input.
// Run: java stubs/GameClient.java HOST PORT (login NAME | status | legacy-login NAME | legacy-ping)
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GameClient {
    public static void main(String[] args) throws Exception {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        switch (args[2]) {
            case "login":
                packet(out, handshake(host, port, 2));
                ByteArrayOutputStream login = new ByteArrayOutputStream();
                // This stub's login start carries only the name; a real client of the protocol
                // number sent in its handshake follows the name with a has-UUID flag and, if set,
                // the UUID.
                login.write(0x00); // login start
                login.writeBytes(string(args[3]));
                packet(out, login.toByteArray());
                break;
            case "status":
                packet(out, handshake(host, port, 1));
                // After the status response, a real client sends a ping request and waits for the
                // pong; this stub sends nothing more.
                packet(out, new byte[] {0x00});
                break;
            case "legacy-login":
                out.writeByte(0x02);
                out.writeByte(78); // protocol
                oldString(out, args[3]);
                oldString(out, host);
                out.writeInt(port);
                break;
            case "legacy-ping":
                out.write(new byte[] {(byte) 0xFE, 0x01, (byte) 0xFA});
                oldString(out, "MC|PingHost");
                out.writeShort(7 + 2 * host.length());
                out.writeByte(78); // protocol
                oldString(out, host);
                out.writeInt(port);
                break;
            default:
                System.out.println("Unknown packet: " + args[2]);
                return;
        }
        try (Socket socket = new Socket(host, port)) {
            socket.getOutputStream().write(bytes.toByteArray());
            System.out.println("sent " + bytes.size() + " bytes");
            Thread reader = new Thread(() -> {
                try (InputStream in = socket.getInputStream()) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        StringBuilder hex = new StringBuilder();
                        for (int i = 0; i < n; i++)
                            hex.append(String.format("%02x ", buf[i]));
                        System.out.println("received " + n + " bytes: " + hex.toString().trim());
                    }
                } catch (IOException ignored) {}
                System.out.println("connection closed");
            });
            reader.setDaemon(true);
            reader.start();
            System.in.read();
        }
    }

    // a handshake packet: id 0x00, protocol version, host, port, next state
    private static byte[] handshake(String host, int port, int nextState) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x00);
        varInt(b, 763);
        b.writeBytes(string(host));
        b.write(port >> 8);
        b.write(port);
        varInt(b, nextState);
        return b.toByteArray();
    }

    private static void packet(DataOutputStream out, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        varInt(b, body.length);
        out.write(b.toByteArray());
        out.write(body);
    }

    private static byte[] string(String s) {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        varInt(b, utf8.length);
        b.writeBytes(utf8);
        return b.toByteArray();
    }

    private static void varInt(ByteArrayOutputStream b, int value) {
        while ((value & ~0x7F) != 0) {
            b.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        b.write(value);
    }

    private static void oldString(DataOutputStream out, String s) throws IOException {
        out.writeShort(s.length());
        out.writeChars(s);
    }
}
