/*
 * Runs a TCP proxy that accepts clients on a listen address, opens one outbound connection per
 * client to a target server, and relays bytes both ways. While relaying, it inspects a client's
 * first packets to learn its address and, when present, its username. Bans (IP strings) and
 * whitelist entries (prefixed "I:" or "N:") live in concurrent sets that are loaded from text
 * files at start and rewritten by save after console changes. The main thread runs a console
 * command loop that reads and closes entries of the shared conns set, while Netty event-loop
 * threads add and remove those entries as clients connect and disconnect. Every shutdown path
 * (exit, end of input, the server channel closing, or the JVM hook) closes all tracked client
 * channels and then stops both event-loop groups.
 */
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.AttributeKey;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps all proxy state in static fields shared by the console thread and Netty's event-loop
 * threads, which is why the collections are concurrent key sets.
 */
public class Main {
    
    // the port the target server listens on
    private static int targetPort = 25565;
    // the port the proxy should listen on
    private static int listenPort = 25566;
    
    // host to connect to
    private static String targetHost = "127.0.0.1";
    // host to listen on (0.0.0.0 is the default for "all")
    private static String listenHost = "0.0.0.0";
    
    // all currently online or connecting clients
    private static final ConcurrentHashMap.KeySetView<Connection, Boolean> conns = ConcurrentHashMap.newKeySet();
    // util for profiles
    private static class Connection {
        /**
         * The client-side channel. Console commands close it to kick a client, and both
         * channelInactive handlers find this conns entry by comparing channels with equals.
         */
        public final Channel ch;
        /**
         * Textual peer address from remoteIp. It is compared, ignoring case, with ban entries and
         * with IP whitelist entries.
         */
        public final String ip;
        /**
         * Null while the client is only pinging or has not yet sent its login packet; channelRead0
         * fills it in later through connKey. "list" hides null-named entries unless "all" is
         * given.
         */
        public String name;
        private Connection(Channel ch, String ip, String name) {
            this.ch = ch;
            this.ip = ip;
            this.name = name;
        }
    }
    // util for reading stuff
    private static final AttributeKey<Connection> connKey = AttributeKey.newInstance("conn-key");
    /**
     * Set once a channel's opening packets have been inspected; after that, channelRead0 only
     * relays bytes. Only its presence is ever tested.
     */
    private static final AttributeKey<Boolean> doneKey = AttributeKey.newInstance("done-key");
    /**
     * Holds the bytes of an incomplete framed packet between reads, and getPackets prepends them
     * to the next read. getPackets also sets this attribute on every framed read, so once a
     * channel has been framed, the 0x02/0xFE/0xFA first-byte checks are skipped for it.
     */
    private static final AttributeKey<ByteBuf> partialKey = AttributeKey.newInstance("partial-key");
    /**
     * Marks a channel whose 0xFE-led first read had at most two bytes. A framed read on a marked
     * channel closes it, and a one-second timer closes it if it is still open and marked.
     */
    private static final AttributeKey<Boolean> partialOldKey = AttributeKey.newInstance("partial-old-key");
    
    // networking stuff
    private static final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
    /**
     * Serves both the client channels and their outbound connections, because each outbound
     * Bootstrap reuses the client channel's own event loop.
     */
    private static final EventLoopGroup workerGroup = new NioEventLoopGroup();
    
    /**
     * Relative path, so it resolves against the working directory. Holds one banned IP string per
     * line.
     */
    private static final File BANFILE = new File("bans.txt");
    /**
     * One entry per line, in the form I:<ip> or N:<name>, as written by the whitelist command.
     */
    private static final File WHITELISTFILE = new File("whitelist.txt");
    /**
     * Checked when a client becomes active; a case-insensitive match closes the client before any
     * outbound connection is opened.
     */
    private static final ConcurrentHashMap.KeySetView<String, Boolean> bans = ConcurrentHashMap.newKeySet();
    /**
     * An entry whose text before ':' starts with "i" (ignoring case) matches an IP; any other
     * prefix matches a username.
     */
    private static final ConcurrentHashMap.KeySetView<String, Boolean> whitelist = ConcurrentHashMap.newKeySet();
    
    /**
     * Set from the fifth argument or toggled by the console. It is read on event-loop threads when
     * a username arrives.
     */
    private static boolean whitelistEnabled = false;
    
    /**
     * Loads the ban and whitelist files, starts the proxy, then reads console commands until exit
     * or end of input. Without a console, it blocks on the server channel instead.
     */
    public static void main(String[] args) {
        // atomic boolean to shutdown
        AtomicBoolean stop = new AtomicBoolean(false);
        // shutdown hook for clean exit
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Prints only when exit has not already set stop, so "exit" followed by JVM shutdown
            // prints the message once.
            if (!stop.get()) {
                System.out.println("Stopping!");
                stop.set(true);
            }
            // close all connections
            for (Connection conn : conns)
                conn.ch.close();
            // shutdown netty
            try {
                // Counts finished group shutdowns. The hook thread waits on this object until both
                // listeners have fired, so the JVM does not exit before Netty has stopped.
                AtomicInteger done = new AtomicInteger();
                bossGroup.shutdownGracefully().addListener(future -> {
                    synchronized (done) {
                        // Only the second listener to finish notifies; the first one only
                        // increments the count.
                        if (done.incrementAndGet() == 2)
                            done.notify();
                    }
                });
                workerGroup.shutdownGracefully().addListener(future -> {
                    synchronized (done) {
                        if (done.incrementAndGet() == 2)
                            done.notify();
                    }
                });
                // Waiting in a loop on the count means a listener that fires before wait starts is
                // not missed, and spurious wakeups are absorbed.
                synchronized (done) {
                    while (done.get() < 2)
                        done.wait();
                }
            } catch (Exception ignored) {}
        }));
        // create and load the ban and whitelist files
        if (!BANFILE.exists() || (BANFILE.exists() && BANFILE.isDirectory())) {
            // Reached when the file is missing or is a directory. A directory, or a createNewFile
            // that returns false because the file appeared meanwhile, leads to the warning.
            try {
                if (BANFILE.isDirectory() || !BANFILE.createNewFile())
                    throw new IOException();
            } catch (IOException e1) {
                System.out.println("WARNING: Unable to write ban file, bans will not be saved or loaded!");
            }
        }
        // Same create-or-warn step as for the ban file.
        if (!WHITELISTFILE.exists() || (WHITELISTFILE.exists() && WHITELISTFILE.isDirectory())) {
            try {
                if (WHITELISTFILE.isDirectory() || !WHITELISTFILE.createNewFile())
                    throw new IOException();
            } catch (IOException e1) {
                System.out.println("WARNING: Unable to write whitelist file, whitelist will not be saved or loaded!");
            }
        }
        // Re-checked after the create attempt, so loading happens only if a regular file now
        // exists. Each line, blank ones included, becomes one set entry.
        if (BANFILE.exists() && !BANFILE.isDirectory()) {
            try {
                bans.addAll(Files.readAllLines(BANFILE.toPath()));
            } catch (IOException e1) {
                System.out.println("WARNING: Unable to read ban file, bans will not be loaded!");
            }
        }
        if (WHITELISTFILE.exists() && !WHITELISTFILE.isDirectory()) {
            try {
                // Loaded lines are taken as they are, so each must contain ':' to be parsed like
                // entries that the console adds.
                whitelist.addAll(Files.readAllLines(WHITELISTFILE.toPath()));
            } catch (IOException e1) {
                System.out.println("WARNING: Unable to read whitelist file, whitelist will not be loaded!");
            }
        }
        // get console
        Console console = System.console();
        // System.console() is null when there is no interactive terminal. In that case no command
        // loop runs: the main thread waits for the server channel to close, then closes clients
        // and stops Netty.
        if (console == null) {
            // netty applies the arguments and binds, blocking until the bind completes, so
            // closeFuture belongs to the listening channel.
            netty(args).closeFuture().syncUninterruptibly();
            for (Connection conn : conns)
                conn.ch.close();
            try {
                bossGroup.shutdownGracefully();
                workerGroup.shutdownGracefully();
            } catch (Exception ignored) {}
            return;
        }
        System.out.println("Starting!");
        // Registers cleanup for when the server channel closes while the command loop is still
        // reading input; the cleanup matches the one at the end of main.
        netty(args).closeFuture().addListener(future -> {
            for (Connection conn : conns)
                conn.ch.close();
            try {
                bossGroup.shutdownGracefully();
                workerGroup.shutdownGracefully();
            } catch (Exception ignored) {}
        });
        // command loop
        while (!stop.get()) {
            // readLine returns null at end of input, which ends the loop just as "exit" does.
            String cmd = console.readLine("> ");
            if (cmd == null) break;
            cmd = cmd.trim();
            if (cmd.isEmpty()) continue;
            // Splits on single spaces; words[0] is the command and words[1..] are its arguments.
            String[] words = cmd.split(" ");
            // Command names are matched ignoring case, and each branch also compares its arguments
            // ignoring case.
            switch (words[0].toLowerCase()) {
                // list command (all specifies all connections rather than just named ones)
                case "list":
                    boolean all = words.length > 1 && words[1].equalsIgnoreCase("all");
                    StringBuilder sb = new StringBuilder();
                    // Copies the set into an array so the count and the listing agree while
                    // event-loop threads change conns. Without "all", connections with a null name
                    // are left out.
                    Connection[] cns = all ? conns.toArray(new Connection[0]) : conns.stream().filter(cn -> cn.name != null).toArray(Connection[]::new);
                    if (cns.length == 0) {
                        sb.append("(nobody is online...)");
                    } else {
                        sb.append("Online (").append(cns.length).append("):\n");
                        for (Connection conn : cns) {
                            sb.append("- ").append(conn.ip).append(" - ").append(conn.name == null ? "pinging or still connecting" : "connected, username: "+conn.name).append("\n");
                        }
                        // Drops the newline after the last entry.
                        sb.setLength(sb.length() - 1);
                    }
                    System.out.println(sb);
                    break;
                // ip command (finds ip for all given usernames)
                case "ip":
                    sb = new StringBuilder();
                    if (words.length > 1) {
                        // Every connection is tested against every argument, so a name shared by
                        // two connections prints two lines.
                        for (Connection conn : conns) {
                            for (int i = 1; i < words.length; i++) {
                                if (words[i].equalsIgnoreCase(conn.name))
                                    sb.append(conn.name).append(" - ").append(conn.ip).append("\n");
                            }
                        }
                    }
                    // Trims the trailing newline, or prints a placeholder when nothing matched.
                    if (sb.length() > 0)
                        sb.setLength(sb.length() - 1);
                    else sb.append("(no matching usernames were found)");
                    System.out.println(sb);
                    break;
                // kick command (kicks the specified username or IP)
                case "kick":
                case "kickip":
                    // b chooses matching by IP for "kickip" and by username for "kick".
                    boolean b = words[0].toLowerCase().endsWith("ip");
                    int counter = 0;
                    if (words.length > 1) {
                        for (Connection conn : conns) {
                            for (int i = 1; i < words.length; i++) {
                                // A connection that matches several arguments is counted once per
                                // match. For example, "kick Bob bob" on one connection named Bob
                                // reports 2.
                                if (words[i].equalsIgnoreCase(b ? conn.ip : conn.name)) {
                                    conn.ch.close();
                                    counter++;
                                }
                            }
                        }
                    }
                    System.out.println("Kicked "+counter+" users");
                    break;
                // ban command (bans the specified username(s) or IP(s))
                case "ban":
                case "banip":
                    // With "banip", the arguments go straight into bans whether or not anyone is
                    // online from them. With "ban", the username must be online so its IP can be
                    // looked up.
                    b = words[0].toLowerCase().endsWith("ip");
                    if (words.length > 1) {
                        if (b) {
                            bans.addAll(Arrays.asList(words).subList(1, words.length));
                            System.out.println("Banned all IPs requested");
                        }
                        for (Connection conn : conns) {
                            for (int i = 1; i < words.length; i++) {
                                if (words[i].equalsIgnoreCase(b ? conn.ip : conn.name)) {
                                    conn.ch.close();
                                    // A username ban stores the user's IP, not the name. The IP is
                                    // skipped if an equal entry, ignoring case, is already banned.
                                    if (!b && bans.stream().noneMatch(ban -> ban.equalsIgnoreCase(conn.ip))) {
                                        bans.add(conn.ip);
                                        System.out.println("Banned IP: "+conn.ip);
                                    }
                                    System.out.println("Kicked "+conn.name+" @ "+conn.ip);
                                    // After a match, every connection from the same IP is closed
                                    // as well, so a ban also drops that address's other sessions,
                                    // such as pings.
                                    for (Connection other : conns) {
                                        if (conn.ip.equalsIgnoreCase(other.ip)) {
                                            other.ch.close();
                                            System.out.println("Kicked "+other.name+" @ "+other.ip);
                                        }
                                    }
                                }
                            }
                        }
                        // The whole set is written back after every ban command that has
                        // arguments, even if nothing matched.
                        save(BANFILE, bans, "WARNING: Unable to write ban file, bans will not be saved!");
                    } else {
                        System.out.println("Please provide arguments to this command.");
                    }
                    break;
                // unban command (blocked - use unbanip instead)
                case "unban":
                    System.out.println("Please use the \"unbanip\" command instead, as bans are stored without usernames!");
                    break;
                // unbanip command (unbans the specified IP(s))
                case "unbanip":
                    counter = bans.size();
                    if (words.length > 1) {
                        for (int i = 1; i < words.length; i++) {
                            // Copies i into an effectively final variable so the lambda can
                            // capture it.
                            int finalI = i;
                            bans.removeIf(ban -> ban.equalsIgnoreCase(words[finalI]));
                        }
                    }
                    save(BANFILE, bans, "WARNING: Unable to write ban file, bans will not be saved!");
                    System.out.println("Unbanned "+(counter - bans.size())+" IPs");
                    break;
                // exit command (same as ctrl-c or shutdown or killing the server)
                case "exit":
                    System.out.println("Stopping!");
                    // stop is checked only once readLine returns, so the loop ends right after
                    // this command.
                    stop.set(true);
                    break;
                // whitelist command (toggles the whitelist, lists it, or adds/removes IPs and names)
                case "whitelist":
                    if (words.length > 1) {
                        if (words[1].equalsIgnoreCase("list")) {
                            sb = new StringBuilder();
                            for (String s : whitelist) {
                                // The text before ':' decides the label: a prefix starting with
                                // "i" is shown as IP, anything else as name.
                                b = s.substring(0, s.indexOf(':')).toLowerCase().startsWith("i");
                                sb.append(" - ").append(b ? "IP" : "name").append(" - ").append(s.substring(s.indexOf(':') + 1)).append("\n");
                            }
                            // A non-empty listing is longer than one character, so this drops its
                            // last newline; an empty builder gets the placeholder instead.
                            if (sb.length() > 1)
                                sb.setLength(sb.length() - 1);
                            else sb.append("(there is nobody on the whitelist)");
                            System.out.println(sb);
                            break;
                        }
                        // b is true for "ip" and false for "name"; any other second word is
                        // rejected before anything changes.
                        b = words[1].equalsIgnoreCase("ip");
                        if (!b && !words[1].equalsIgnoreCase("name")) {
                            System.out.println("Invalid subcommand!");
                            break;
                        }
                        if (words.length > 2) {
                            for (int i = 2; i < words.length; i++) {
                                int finalI = i;
                                // Each argument toggles: entries with that value are removed if
                                // any exist, otherwise a new entry is added. Removal compares only
                                // the text after ':', so "whitelist ip X" also removes an "N:X"
                                // entry.
                                if (whitelist.removeIf(entry -> entry.substring(entry.indexOf(':') + 1).equalsIgnoreCase(words[finalI]))) {
                                    // While enforcement is on, removing a value immediately closes
                                    // live connections that match it by IP or by name, according
                                    // to the subcommand.
                                    if (whitelistEnabled) {
                                        for (Connection conn : conns) {
                                            if (words[i].equalsIgnoreCase(b ? conn.ip : conn.name))
                                                conn.ch.close();
                                        }
                                    }
                                    System.out.println("Removed "+(b ? "IP " : "name ")+(words[i])+" from the whitelist");
                                } else {
                                    // New entries get an "I:" or "N:" prefix, which the list and
                                    // match code later read back through indexOf(':').
                                    whitelist.add((b ? "I:" : "N:")+words[i]);
                                    System.out.println("Added "+(b ? "IP " : "name ")+(words[i])+" to the whitelist");
                                }
                            }
                            // The file is rewritten only when at least one value was given.
                            save(WHITELISTFILE, whitelist, "WARNING: Unable to write whitelist file, whitelist will not be saved!");
                        }
                    } else {
                        // With no arguments, the command toggles enforcement. Turning it on
                        // re-checks every live connection and closes those that no entry admits.
                        whitelistEnabled = !whitelistEnabled;
                        if (whitelistEnabled) {
                            for (Connection conn : conns) {
                                boolean unlisted = true;
                                for (String s : whitelist) {
                                    b = s.substring(0, s.indexOf(':')).toLowerCase().startsWith("i");
                                    String nameOrIP = s.substring(s.indexOf(':')+1);
                                    // A connection with a null name, such as a ping, can only be
                                    // admitted by an IP entry, because equalsIgnoreCase(null) is
                                    // false.
                                    if (nameOrIP.equalsIgnoreCase(b ? conn.ip : conn.name)) {
                                        unlisted = false;
                                        break;
                                    }
                                }
                                if (unlisted)
                                    conn.ch.close();
                            }
                        }
                        System.out.println("Whitelist is now "+(whitelistEnabled ? "en" : "dis")+"abled");
                    }
                    break;
                // invalid command (print usage)
                default:
                    // Any unknown command prints the usage line and the loop continues.
                    System.out.println("Command not found! Valid commands: list [all] ; ip [username(s)...] ; kick [username(s)...] ; kickip [ip(s)...] ; ban [username(s)...] ; banip [ip(s)...] ; unbanip [ip(s)...] ; whitelist [list | ip [ip(s)...] | name [name(s)...]] ; exit");
            }
        }
        // shutdown
        for (Connection conn : conns)
            conn.ch.close();
        // Reached after "exit" or end of input. Unlike the shutdown hook, it starts the group
        // shutdowns but does not wait for them.
        try {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        } catch (Exception ignored) {}
    }
    
    /**
     * Applies the positional arguments, binds the listener, and returns its channel once bound.
     * Each accepted client gets its own handler instance that owns that client's outbound channel.
     */
    public static Channel netty(String[] args) {
        // Read config from the command line arguments (missing ones keep their defaults)
        if (args.length > 0) {
            try {
                // Arguments are positional: target port, listen port, target host, listen host,
                // whitelist flag. A port that does not parse keeps its default, and later
                // arguments are still read; for example, ["x","25570"] keeps target 25565 and
                // listens on 25570.
                targetPort = Integer.parseInt(args[0]);
            } catch (NumberFormatException ignored) {}
            if (args.length > 1) {
                try {
                    listenPort = Integer.parseInt(args[1]);
                } catch (NumberFormatException ignored) {}
                if (args.length > 2) {
                    targetHost = args[2];
                    if (args.length > 3) {
                        listenHost = args[3];
                        // Boolean.parseBoolean treats anything other than "true", ignoring case,
                        // as false.
                        if (args.length > 4)
                            whitelistEnabled = Boolean.parseBoolean(args[4]);
                    }
                }
            }
        }
        
        ServerBootstrap serverBootstrap = new ServerBootstrap();
        
        return serverBootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Reading from the client stays off until the outbound connect succeeds,
                        // so no client bytes arrive before outboundChannel can accept writes.
                        ch.config().setAutoRead(false);
                        // A new handler per accepted channel makes outboundChannel per-client
                        // state. SimpleChannelInboundHandler releases each message after
                        // channelRead0, which is why forwarded buffers are retained first.
                        ch.pipeline().addLast(new SimpleChannelInboundHandler<ByteBuf>() {
                            
                            // Assigned in channelActive as soon as the connect starts. It stays
                            // null if the client is refused for a ban first.
                            private Channel outboundChannel;
                            
                            @Override
                            public void channelActive(final ChannelHandlerContext ctx) {
                                // Captured for the outbound handler, which writes server replies
                                // to it and closes it when the server side ends.
                                final Channel inboundChannel = ctx.channel();
                                // refuse banned addresses
                                if (bans.stream().anyMatch(ban -> ban.equalsIgnoreCase(Main.remoteIp(inboundChannel)))) {
                                    ctx.close();
                                    return;
                                }
                                
                                // The outbound channel runs on the client's event loop, so both
                                // handlers of one pair run on the same thread. Its class is copied
                                // from the client channel, so both are NIO socket channels.
                                Bootstrap outboundBootstrap = new Bootstrap();
                                outboundBootstrap
                                        .group(inboundChannel.eventLoop())
                                        .channel(ctx.channel().getClass())
                                        .handler(new SimpleChannelInboundHandler<ByteBuf>() {
                                            @Override
                                            protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
                                                // retain offsets the release that follows
                                                // channelRead0, keeping the buffer alive until the
                                                // write finishes. A failed write closes the channel
                                                // written to, which is the client.
                                                inboundChannel.writeAndFlush(msg.retain()).addListener((ChannelFutureListener) future -> {
                                                    if (!future.isSuccess())
                                                        future.channel().close();
                                                });
                                            }
                                            
                                            // Runs when the server side of a pair closes. It
                                            // removes the client's conns entry, logs the departure
                                            // for named clients, and closes the client so both
                                            // sides end together.
                                            @Override
                                            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                                                // cleanup and stats
                                                conns.removeIf(conn -> {
                                                    boolean b = conn.ch.equals(inboundChannel);
                                                    // The leading \r returns to the start of the line so
                                                    // the message overwrites the console's "> " prompt;
                                                    // the prompt is reprinted after it.
                                                    if (b && conn.name != null)
                                                        System.out.print("\r(-) "+conn.name+" @ "+conn.ip+"\n> ");
                                                    return b;
                                                });
                                                // Closing the client triggers the client handler's
                                                // own channelInactive, whose removeIf then finds no
                                                // entry left.
                                                if (inboundChannel.isActive())
                                                    inboundChannel.close();
                                                super.channelInactive(ctx);
                                            }
                                            
                                            @Override
                                            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                                                // Errors on the server side are handled like a
                                                // disconnect from the server.
                                                channelInactive(ctx);
                                            }
                                        })
                                        .option(ChannelOption.TCP_NODELAY, true)
                                        .option(ChannelOption.SO_KEEPALIVE, true)
                                        .option(ChannelOption.IP_TOS, 0x18);
                                // The connect is asynchronous. The channel is stored at once so
                                // reads can test isActive, and a failed connect closes the client.
                                ChannelFuture connectFuture = outboundBootstrap.connect(targetHost, targetPort);
                                outboundChannel = connectFuture.channel();
                                connectFuture.addListener(future -> {
                                    if (future.isSuccess()) {
                                        // Client reads begin only here, once the target is
                                        // reachable.
                                        ch.config().setAutoRead(true);
                                    } else {
                                        ch.close();
                                    }
                                });
                            }
                            
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
                                // Inspection runs until doneKey is set. Every read that is not
                                // ended by a return is forwarded at the bottom, whether or not it
                                // was inspected.
                                if (!ctx.channel().hasAttr(doneKey)) {
                                    // data collection
                                    try {
                                        // On a first byte of 0x02 with nothing pending, two bytes
                                        // are skipped, then a name and a host are read as
                                        // length-prefixed UTF-16 strings. The buffer is then
                                        // rewound so it is forwarded unchanged.
                                        if (!ctx.channel().hasAttr(partialKey) && msg.getUnsignedByte(0) == 0x02) {
                                            msg.skipBytes(2);
                                            String name = Main.readOldString(msg);
                                            Main.readOldString(msg); // host
                                            String ip = Main.remoteIp(ctx.channel());
                                            msg.readerIndex(0);
                                            // Marked done before the whitelist check, so a
                                            // rejected client is never inspected again.
                                            ctx.channel().attr(doneKey).set(true);
                                            if (whitelistEnabled) {
                                                boolean unlisted = true;
                                                for (String s : whitelist) {
                                                    boolean b = s.substring(0, s.indexOf(':')).toLowerCase().startsWith("i");
                                                    String nameOrIP = s.substring(s.indexOf(':')+1);
                                                    if (nameOrIP.equalsIgnoreCase(b ? ip : name)) {
                                                        unlisted = false;
                                                        break;
                                                    }
                                                }
                                                // Returning after close keeps this buffer from
                                                // reaching the target.
                                                if (unlisted) {
                                                    ctx.close();
                                                    return;
                                                }
                                            }
                                            // This path yields the username in a single read, so
                                            // the client is registered with its name right away.
                                            conns.add(new Connection(ctx.channel(), ip, name));
                                            System.out.print("\r(+) "+name+" @ "+ip+"\n> ");
                                        } else if (!ctx.channel().hasAttr(partialKey) && msg.getUnsignedByte(0) == 0xFE) {
                                            // A read of two bytes or fewer is too short to
                                            // inspect. The channel is marked, the bytes are still
                                            // forwarded, and the timer closes it after one second
                                            // if it is still open and marked.
                                            if (msg.readableBytes() <= 2) {
                                                ctx.channel().attr(partialOldKey).set(true);
                                                ctx.channel().eventLoop().schedule(() -> {
                                                    if (!ctx.channel().isActive()) return;
                                                    if (ctx.channel().attr(partialOldKey).get() != null) ctx.close();
                                                }, 1, TimeUnit.SECONDS);
                                            } else {
                                                // A read of exactly three bytes closes the channel.
                                                // Longer reads skip 30 bytes and parse one
                                                // old-format string, which throws and reaches the
                                                // catch-and-close if too few bytes remain.
                                                if (msg.readableBytes() == 3) {
                                                    ctx.close();
                                                    return;
                                                }
                                                msg.skipBytes(30);
                                                Main.readOldString(msg); // host
                                                msg.readerIndex(0);
                                                ctx.channel().attr(doneKey).set(true);
                                                // Registered as an unnamed connection, so it appears
                                                // only in "list all".
                                                conns.add(new Connection(ctx.channel(), Main.remoteIp(ctx.channel()), null));
                                            }
                                        } else if (!ctx.channel().hasAttr(partialKey) && msg.getUnsignedByte(0) == 0xFA) {
                                            // A lone 0xFA byte closes the channel. Otherwise 28
                                            // bytes are skipped and one old-format string is
                                            // parsed as a length check before the buffer is
                                            // rewound.
                                            if (msg.readableBytes() == 1) {
                                                ctx.close();
                                                return;
                                            }
                                            msg.skipBytes(28);
                                            Main.readOldString(msg); // host
                                            msg.readerIndex(0);
                                            ctx.channel().attr(doneKey).set(true);
                                            conns.add(new Connection(ctx.channel(), Main.remoteIp(ctx.channel()), null));
                                        } else {
                                            ByteBuf[] pkts;
                                            // Framed traffic goes through getPackets, which splits
                                            // the read into length-prefixed packets and stores an
                                            // incomplete tail in partialKey. A null result, or a
                                            // leftover short-read mark, closes the channel.
                                            if (ctx.channel().hasAttr(partialOldKey) || (pkts = Main.getPackets(msg, ctx.channel())) == null) {
                                                ctx.close();
                                                return;
                                            }
                                            // getPackets advances msg's reader index, either
                                            // directly or by copying it into a merged buffer, so
                                            // msg is rewound here to be forwarded whole.
                                            msg.readerIndex(0);
                                            try {
                                                for (ByteBuf pkt : pkts) {
                                                    // Each packet starts with a VarInt id, and only id 0
                                                    // is examined. It is read as a handshake first, then
                                                    // as the name packet once connKey holds a pending
                                                    // connection.
                                                    int packetId = Main.readVarInt(pkt);
                                                    if (packetId == 0x00) {
                                                        if (ctx.channel().hasAttr(connKey)) {
                                                            // Takes the connection stored by the handshake and
                                                            // clears the slot in the same step.
                                                            Connection conn = ctx.channel().attr(connKey).getAndSet(null);
                                                            // Names are limited to 16 characters and 64 UTF-8
                                                            // bytes; anything longer throws and the catch closes
                                                            // the channel.
                                                            conn.name = Main.readString(pkt, 16);
                                                            if (whitelistEnabled) {
                                                                boolean unlisted = true;
                                                                for (String s : whitelist) {
                                                                    boolean b = s.substring(0, s.indexOf(':')).toLowerCase().startsWith("i");
                                                                    String nameOrIP = s.substring(s.indexOf(':')+1);
                                                                    if (nameOrIP.equalsIgnoreCase(b ? conn.ip : conn.name)) {
                                                                        unlisted = false;
                                                                        break;
                                                                    }
                                                                }
                                                                if (unlisted) {
                                                                    ctx.close();
                                                                    return;
                                                                }
                                                            }
                                                            System.out.print("\r(+) "+conn.name+" @ "+conn.ip+"\n> ");
                                                            ctx.channel().attr(doneKey).set(true);
                                                            // Releases any stored partial bytes, since no more
                                                            // framing happens once the channel is done.
                                                            if (ctx.channel().hasAttr(partialKey))
                                                                ctx.channel().attr(partialKey).getAndSet(null).release();
                                                            break; // no need to loop 100 times if they send 100 movement packets or 100 chat packets
                                                        } else {
                                                            // Skips a VarInt, the host string and the unsigned
                                                            // 16-bit port, then reads the next-state VarInt.
                                                            Main.readVarInt(pkt);
                                                            Main.readString(pkt); // host
                                                            pkt.readUnsignedShort(); // port
                                                            int nextState = Main.readVarInt(pkt);
                                                            // The connection joins conns as soon as its
                                                            // handshake is read, still without a name.
                                                            Connection conn = new Connection(ctx.channel(), Main.remoteIp(ctx.channel()), null);
                                                            conns.add(conn);
                                                            // Any next state other than 2 ends inspection. With
                                                            // 2, the connection waits in connKey for an id-0
                                                            // packet in this read or a later one, which supplies
                                                            // the name.
                                                            if (nextState != 2) {
                                                                ctx.channel().attr(doneKey).set(true);
                                                                if (ctx.channel().hasAttr(partialKey))
                                                                    ctx.channel().attr(partialKey).getAndSet(null).release();
                                                                break; // time to discard, ping state isn't going to send any more data
                                                            }
                                                            ctx.channel().attr(connKey).set(conn);
                                                        }
                                                    }
                                                }
                                            } finally {
                                                // The framed copies are released on every exit from
                                                // the loop, including the early return, because only
                                                // msg is forwarded.
                                                for (ByteBuf pkt : pkts) {
                                                    pkt.release();
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any parse failure (too few bytes, an oversized VarInt or
                                        // string) closes the client and skips forwarding.
                                        ctx.close();
                                        return;
                                    }
                                }
                                // Forwards only while the target connection is up. retain outlives
                                // the automatic release, and a failed write closes the channel
                                // written to, which is the target.
                                if (outboundChannel.isActive())
                                    outboundChannel.writeAndFlush(msg.retain()).addListener((ChannelFutureListener) future -> {
                                        if (!future.isSuccess())
                                            future.channel().close();
                                    });
                            }
                            
                            // Runs when the client disconnects. It removes the client's conns
                            // entry, closes the target side, and releases any pending partial
                            // buffer so it is not leaked.
                            @Override
                            public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                                // cleanup and stats
                                conns.removeIf(conn -> {
                                    boolean b = conn.ch.equals(ctx.channel());
                                    if (b && conn.name != null)
                                        System.out.print("\r(-) "+conn.name+" @ "+conn.ip+"\n> ");
                                    return b;
                                });
                                // outboundChannel is still null when the client was closed in
                                // channelActive, for example because it was banned.
                                if (outboundChannel != null && outboundChannel.isActive())
                                    outboundChannel.close();
                                ByteBuf partial = ctx.channel().attr(partialKey).getAndSet(null);
                                if (partial != null) partial.release();
                                super.channelInactive(ctx);
                            }
                            
                            @Override
                            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                                // Errors close the client; channelInactive then does the cleanup.
                                if (ctx.channel().isActive())
                                    ctx.channel().close();
                            }
                        });
                    }
                })
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childOption(ChannelOption.IP_TOS, 0x18)
                .bind(listenHost, listenPort).syncUninterruptibly().channel();
    }
    
    // writes a set to its file, one entry per line (if the file could be created at start)
    private static void save(File file, Set<String> set, String warning) {
        // Writing only to an existing regular file means nothing is saved if creation failed at
        // startup. WRITE with TRUNCATE_EXISTING replaces the old contents, and lines follow the
        // set's iteration order, not insertion order.
        if (file.exists() && !file.isDirectory()) {
            try {
                Files.write(file.toPath(), set, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e1) {
                System.out.println(warning);
            }
        }
    }
    
    // this parser reads "old" strings, which are used in ping
    public static String readOldString(ByteBuf buffer) {
        // Reads a signed 16-bit count, then that many two-byte big-endian chars; for example, 00
        // 02 00 41 00 42 gives "AB". A count larger than the bytes left throws, and a negative
        // count yields an empty string.
        short length = buffer.readShort();
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < length; i++) {
            builder.append(buffer.readChar());
        }

        return builder.toString();
    }
    
    // the address of the peer of a channel
    private static String remoteIp(Channel ch) {
        // Uses the numeric address when one is resolved, otherwise the host string, and for non-IP
        // address types the address's text form. Ban and IP whitelist entries must equal this
        // string, ignoring case.
        SocketAddress addr = ch.remoteAddress();
        if (addr instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) addr;
            return inet.getAddress() != null ? inet.getAddress().getHostAddress() : inet.getHostString();
        }
        return String.valueOf(addr);
    }
    
    /**
     * The low seven bits of each VarInt byte carry data; CONTINUE_BIT marks that another byte
     * follows.
     */
    private static final int SEGMENT_BITS = 0x7F;
    private static final int CONTINUE_BIT = 0x80;
    /**
     * Collects 7-bit groups, lowest first, until a byte without the continue bit; for example, AC
     * 02 gives 0x2C + (2 << 7) = 300. A fifth byte that still has the bit set pushes position to
     * 35 and throws, and running out of bytes throws too.
     */
    public static int readVarInt(final ByteBuf bb) {
        int value = 0;
        int position = 0;
        byte currentByte;
        while (true) {
            currentByte = bb.readByte();
            value |= (currentByte & SEGMENT_BITS) << position;
            if ((currentByte & CONTINUE_BIT) == 0) break;
            position += 7;
            if (position >= 32) throw new RuntimeException("VarInt is too big");
        }
        return value;
    }
    
    public static String readString(final ByteBuf buf) {
        // Uses Short.MAX_VALUE as the character limit, which allows up to 32767 × 4 = 131068
        // bytes.
        return readString(buf, Short.MAX_VALUE);
    }
    
    /**
     * Reads a VarInt byte length, then that many UTF-8 bytes. The byte length is capped at four
     * times maxLen before allocating, and the decoded length at maxLen; maxLen 16 allows at most
     * 64 bytes and 16 characters.
     */
    public static String readString(final ByteBuf buf, int maxLen) {
        int len = readVarInt(buf);
        if (len > maxLen * 4)
            throw new RuntimeException("Cannot receive string longer than " + maxLen * 4 + " (got " + len + " bytes)");
        byte[] b = new byte[len];
        buf.readBytes(b);
        
        String s = new String(b, StandardCharsets.UTF_8);
        if (s.length() > maxLen)
            throw new RuntimeException("Cannot receive string longer than " + maxLen + " (got " + s.length() + " characters)");
        
        return s;
    }
    
    // this gets all packets in a ByteBuf (with checks) and transforms it to a list of arrays, ready to send to the server
    public static ByteBuf[] getPackets(ByteBuf bb, Channel ch) {
        // Prepends any stored partial bytes, then cuts the data into VarInt-length-prefixed
        // packets and copies each body (without its prefix) into a new buffer that the caller must
        // release. An incomplete last packet is saved to partialKey and the complete ones are
        // returned; null signals a parse error or too large a backlog.
        ByteBuf merged = null;
        try {
            if (ch.hasAttr(partialKey)) {
                ByteBuf prev = ch.attr(partialKey).get();
                // Caps the stored remainder at 0x4000 = 16384 bytes; a larger one returns null and
                // the caller closes the channel.
                if (prev.readableBytes() > 0x4000) return null;
                // merged owns the combined copy and is released in finally. prev is released now
                // because its bytes have been copied.
                bb = merged = ch.alloc().buffer(prev.readableBytes() + bb.readableBytes()).writeBytes(prev).writeBytes(bb);
                prev.release();
            }
            // An empty placeholder stands in until a real tail needs storing; releasing it later
            // has no effect.
            ch.attr(partialKey).set(Unpooled.EMPTY_BUFFER);
            List<ByteBuf> bbl = new ArrayList<>();
            do {
                int ri = bb.readerIndex();
                int len = readVarInt(bb);
                boolean returnAfter = false;
                // Example: 03 AA BB CC 02 yields packet AA BB CC. The next length, 2, has 0 bytes
                // behind it, so the reader goes back to the 02 and that single byte becomes the
                // stored partial.
                if (bb.readableBytes() < len) {
                    bb.readerIndex(ri);
                    ch.attr(partialKey).set(ch.alloc().buffer(bb.readableBytes()).writeBytes(bb));
                    return bbl.toArray(new ByteBuf[0]);
                } else if (bb.readableBytes() == len)
                    returnAfter = true;
                ByteBuf bbo = ch.alloc().buffer(len);
                bb.readBytes(bbo, len);
                bbl.add(bbo);
                // Stops once a packet ends exactly at the end of the data, leaving the empty
                // placeholder as the partial.
                if (returnAfter) return bbl.toArray(new ByteBuf[0]);
            } while (true);
        } catch (Exception ignored) {
            // Any exception, such as a VarInt that is too long or a short read, returns null, and
            // the caller treats that as a reason to close.
            return null;
        } finally {
            // Runs on every exit. Returned packets are separate buffers, so releasing merged does
            // not affect them.
            if (merged != null) merged.release();
        }
    }
    
}
