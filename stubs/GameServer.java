// Stand-in for the game server (a host program, not rebuilt here): it listens on a port,
// prints each connection and the bytes it receives, and echoes them back.
// Run: java stubs/GameServer.java [port]   (default 25565)
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class GameServer {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 25565)) {
            System.out.println("Listening on port " + server.getLocalPort());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        String peer = socket.getRemoteSocketAddress().toString();
        System.out.println("connected: " + peer);
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < n; i++)
                    hex.append(String.format("%02x ", buf[i]));
                System.out.println(peer + " sent " + n + " bytes: " + hex.toString().trim());
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (Exception e) {
            System.out.println(peer + ": " + e.getMessage());
        }
        System.out.println("closed: " + peer);
    }
}
