/*
 * Starts and stops the stand-in servers (StubServer) for tests and the app's start command. The
 * server runs in a child JVM because Robolectric runs tests in sandboxes with their own class
 * loaders, where a static server object would not be shared; a child process is, and so is its
 * Process object, kept in the system properties (a JDK class shared by all class loaders).
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public final class Stubs {
    private static final String PROCESS = "stubs.process"; // key in System.getProperties()
    private static final String KEYSTORE = System.getProperty("stubs.keystore", "target/stubs/stub.p12");

    private Stubs() {
    }

    /** Runs StubServer in a child JVM unless 127.0.0.1:443 already answers; waits until it does. */
    public static synchronized void start() throws IOException, InterruptedException {
        acceptUnderscoreHosts();
        if (answers()) return;
        File log = new File(new File(KEYSTORE).getAbsoluteFile().getParentFile(), "server.log");
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-cp", classRoot(),
                "-Dstubs.keystore=" + new File(KEYSTORE).getAbsolutePath()));
        for (String p : new String[]{"stubs.data", "stubs.override", "stubs.reports"}) {
            if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + new File(System.getProperty(p)).getAbsolutePath());
        }
        cmd.add("stubs.StubServer");
        Process child = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        System.getProperties().put(PROCESS, child);
        if (System.getProperties().put("stubs.hook", "set") == null) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                Object p = System.getProperties().get(PROCESS);
                if (p instanceof Process) ((Process) p).destroy();
            }));
        }
        for (long end = System.currentTimeMillis() + 30000; !answers(); Thread.sleep(100)) {
            if (!child.isAlive() || System.currentTimeMillis() > end) {
                child.destroy();
                System.getProperties().remove(PROCESS);
                throw new IOException("stub server did not start; see " + log);
            }
        }
    }

    /** Stops the server that start() ran (in any class loader of this JVM) and waits until 443 is closed. */
    public static synchronized void stop() throws InterruptedException {
        Object p = System.getProperties().remove(PROCESS);
        if (!(p instanceof Process)) return;
        ((Process) p).destroy();
        ((Process) p).waitFor();
        for (long end = System.currentTimeMillis() + 10000; answers() && System.currentTimeMillis() < end; ) Thread.sleep(50);
    }

    /** The texts of the crash reports received since the server started, oldest first. */
    public static List<String> crashReports() throws IOException {
        File[] files = new File(System.getProperty("stubs.reports", "target/stubs/reports")).listFiles(
                (dir, name) -> name.startsWith("report-") && name.endsWith(".txt"));
        List<String> texts = new ArrayList<>();
        if (files == null) return texts;
        Arrays.sort(files);
        for (File f : files) texts.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        return texts;
    }

    /** Serves text instead of stubs/data/name (apps.json, server_state.json, updater.json) until clearOverrides(). */
    public static void override(String name, String text) throws IOException {
        Path dir = overrides();
        Files.createDirectories(dir);
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    public static void clearOverrides() {
        File[] files = overrides().toFile().listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    private static Path overrides() {
        return Paths.get(System.getProperty("stubs.override", "target/stubs/override"));
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The folder or jar that holds stubs/StubServer.class. */
    private static String classRoot() {
        try {
            URL url = Stubs.class.getResource("StubServer.class");
            if (url != null && "file".equals(url.getProtocol())) {
                return new File(url.toURI()).getParentFile().getParentFile().getPath();
            }
            if (url != null && "jar".equals(url.getProtocol())) {
                String file = url.getPath();
                return new File(new URL(file.substring(0, file.indexOf("!/"))).toURI()).getPath();
            }
            return new File(Stubs.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (Exception e) {
            return new File("target/test-classes").getAbsolutePath();
        }
    }

    /**
     * The JDK rejects host names with an underscore (the update feed's host has one) before it looks
     * at the certificate, and then asks the default verifier. Accept exactly those names of the hosts
     * file (made from the app's sources at build time); ask the previous verifier for all others.
     * Robolectric sets its own default verifier as each test starts: a test that calls such a host
     * calls start() in the test (or @Before). Robolectric's TLS (Conscrypt) also sends such a name as
     * SNI, which the JDK server refuses ("Illegal server name"): their sockets are opened under the
     * name with '-' for '_' instead.
     */
    private static void acceptUnderscoreHosts() throws IOException {
        HostnameVerifier previous = HttpsURLConnection.getDefaultHostnameVerifier();
        if (previous.getClass().getName().startsWith(UnderscoreHosts.class.getName())) return;
        Set<String> hosts = new HashSet<>();
        Path file = Paths.get(System.getProperty("jdk.net.hosts.file", "target/stubs/hosts"));
        if (Files.isRegularFile(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] f = line.trim().split("\\s+");
                if (f.length > 1 && f[1].contains("_")) hosts.add(f[1].toLowerCase());
            }
        }
        HttpsURLConnection.setDefaultHostnameVerifier(new UnderscoreHosts(hosts, previous));
        HttpsURLConnection.setDefaultSSLSocketFactory(new UnderscoreSni(hosts));
    }

    /**
     * Opens sockets through the JVM's default factory, asked at each call (Robolectric sets its TLS up
     * per test). Without createSocket(), HttpsURLConnection lays TLS over a plain socket, naming the host.
     */
    private static final class UnderscoreSni extends SSLSocketFactory {
        private final Set<String> hosts;

        UnderscoreSni(Set<String> hosts) {
            this.hosts = hosts;
        }

        private static SSLSocketFactory previous() {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return previous().createSocket(s, hosts.contains(host.toLowerCase()) ? host.replace('_', '-') : host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return previous().createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return previous().createSocket(host, port, local, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return previous().createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return previous().createSocket(host, port, local, localPort);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return previous().getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return previous().getSupportedCipherSuites();
        }
    }

    private static final class UnderscoreHosts implements HostnameVerifier {
        private final Set<String> hosts;
        private final HostnameVerifier previous;

        UnderscoreHosts(Set<String> hosts, HostnameVerifier previous) {
            this.hosts = hosts;
            this.previous = previous;
        }

        @Override
        public boolean verify(String host, SSLSession session) {
            return hosts.contains(host.toLowerCase()) || previous.verify(host, session);
        }
    }
}
