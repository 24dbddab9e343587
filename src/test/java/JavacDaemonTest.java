/*
 * Integration tests that start the daemon once as a child process and wait for its ready line on
 * stdout. Each socket test sends a length-prefixed UTF-8 argument frame over a Unix domain socket
 * and reads back a return code and error text. The temp dir, socket path, process and ready line
 * are static state set in startDaemon before any test runs. Kotlin requests may answer
 * RC_NO_KOTLIN_SLOT until a slot is warm, so they go through untilSlot, and the last test calls
 * handleCompileKotlin in this JVM so it can read System properties directly.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the real daemon as its own process and talks to it over its socket, as a launcher does. */
class JavacDaemonTest {
    /**
     * Resolved once against the test's working directory, so every Kotlin request carries the same
     * absolute path.
     */
    static final String KOTLINC = Path.of("target/kotlinc/lib/kotlin-compiler.jar").toAbsolutePath().toString();

    /**
     * Shared by all tests in the class, so each test keeps its sources and outputs under its own
     * subdirectory.
     */
    @TempDir static Path dir;
    static Path socket;
    static Process daemon;
    static String readyLine;

    /**
     * rc is the daemon's int return code and err the UTF-8 text sent after it.
     */
    record Reply(int rc, String err) {}

    @BeforeAll
    static void startDaemon() throws IOException {
        socket = dir.resolve("d.sock");
        // A plain file already sits at the socket path, so the daemon must replace it before
        // binding; startReplacesStaleSocketFileAndPrintsReady checks the result.
        Files.writeString(socket, "stale");
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Stderr is appended to a file, so output from repeated runs accumulates, while stdout
        // stays a pipe for reading the ready line.
        var pb = new ProcessBuilder(java, "-cp", "target/classes", "JavacDaemon")
            .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/daemon-test.err")));
        pb.environment().put("JAVAC_DAEMON_SOCKET", socket.toString());
        daemon = pb.start();
        // readLine blocks until the daemon prints its first line, so no test connects before the
        // socket is announced; it returns null if the process exits first.
        readyLine = new BufferedReader(new InputStreamReader(daemon.getInputStream(), UTF_8)).readLine();
    }

    @AfterAll
    static void stopDaemon() {
        daemon.destroy();
    }

    static Reply send(String... args) throws IOException {
        // For a normal frame, the count equals the number of arguments.
        return send(args.length, args);
    }

    /**
     * A separate count lets a test send a header that disagrees with the frames after it, e.g.
     * send(-1) sends count -1 and no arguments.
     */
    static Reply send(int count, String... args) throws IOException {
        try (var ch = SocketChannel.open(UnixDomainSocketAddress.of(socket))) {
            var out = new DataOutputStream(Channels.newOutputStream(ch));
            // Each length is a 4-byte big-endian byte count, not a char count, so "é" is sent as
            // length 2.
            out.writeInt(count);
            for (var a : args) {
                byte[] b = a.getBytes(UTF_8);
                out.writeInt(b.length);
                out.write(b);
            }
            out.flush();
            var in = new DataInputStream(Channels.newInputStream(ch));
            // readInt throws EOFException if the daemon closes the channel without answering,
            // which failedRequestsLeaveDaemonServing relies on.
            int rc = in.readInt();
            return new Reply(rc, new String(in.readNBytes(in.readInt()), UTF_8));
        }
    }

    // Repeats a Kotlin request while it answers rc 99, for at most 60 s.
    static Reply untilSlot(Callable<Reply> call) throws Exception {
        // 600 tries with 100 ms sleeps give about 60 s, plus the time the calls take.
        for (int i = 0; i < 600; i++) {
            var reply = call.call();
            if (reply.rc() != JavacDaemon.RC_NO_KOTLIN_SLOT) return reply;
            Thread.sleep(100);
        }
        // fail always throws, so the return only satisfies the type.
        return fail("no Kotlin slot came free");
    }

    static String source(String name, String text) throws IOException {
        var file = dir.resolve(name);
        Files.createDirectories(file.getParent());
        // The returned path string is passed straight to the compiler as an argument.
        return Files.writeString(file, text).toString();
    }

    static List<String> entries(Path jar) throws IOException {
        try (var zip = new JarFile(jar.toFile())) {
            // Entries keep their jar order, so the list assertions also check the order.
            return zip.stream().map(ZipEntry::getName).toList();
        }
    }

    @Test
    void startReplacesStaleSocketFileAndPrintsReady() throws IOException {
        assertEquals("READY " + socket, readyLine);
        var reply = send("-no-such-flag");
        assertEquals(2, reply.rc());
        assertTrue(reply.err().contains("-no-such-flag"), reply.err());
    }

    @Test
    void javacCompilesSourcesAndReportsErrors() throws IOException {
        var a = source("javac/p/A.java", "package p; public class A { public static int one() { return 1; } }");
        var b = source("javac/p/B.java", "package p; class B { int two = A.one() + 1; }");
        var out = dir.resolve("javac/out");
        // Both files go in one request, so B can resolve A.one() within the same compilation.
        var reply = send("-d", out.toString(), a, b);
        assertEquals(0, reply.rc(), reply.err());
        assertTrue(Files.isRegularFile(out.resolve("p/A.class")));
        assertTrue(Files.isRegularFile(out.resolve("p/B.class")));

        var bad = source("javac/q/C.java", "package q; class C { int x = \"s\"; }");
        reply = send("-d", out.toString(), bad);
        assertNotEquals(0, reply.rc());
        assertTrue(reply.err().contains("C.java:1:"), reply.err());
    }

    @Test
    void compileJarPacksClassesSourcesAndManifest() throws IOException {
        var src = source("jar/src/p/B.java", "package p; class B {} class A {}");
        var mf = Path.of(source("jar/vcs.mf", "Vcs-Revision: abc\n"));
        var classes = dir.resolve("jar/classes");
        var jar = dir.resolve("jar/out/classes.jar");
        var srcsJar = dir.resolve("jar/out/sources.jar");
        // Arguments, in order: marker, classes jar, sources jar, manifest file, classes directory,
        // source root, then javac's own arguments.
        var reply = send("__COMPILE_JAR__", jar.toString(), srcsJar.toString(), mf.toString(),
            classes.toString(), dir.resolve("jar/src").toString(), "-d", classes.toString(), src);
        assertEquals(0, reply.rc(), reply.err());
        // A.class precedes B.class although B is declared first in the source, and the manifest
        // entries come first.
        assertEquals(List.of("META-INF/", "META-INF/MANIFEST.MF", "p/A.class", "p/B.class"), entries(jar));
        try (var zip = new JarFile(jar.toFile())) {
            var attributes = zip.getManifest().getMainAttributes();
            assertEquals("abc", attributes.getValue("Vcs-Revision"));
            assertEquals("1.0", attributes.getValue("Manifest-Version"));
        }
        assertEquals(List.of("META-INF/", "META-INF/MANIFEST.MF", "p/B.java"), entries(srcsJar));
    }

    @Test
    void compileJarOptionalArgumentsAndFailures() throws IOException {
        var src = source("jar2/src/p/D.java", "package p; class D {}");
        var classes = dir.resolve("jar2/classes").toString();
        var jar = dir.resolve("jar2/classes.jar");
        // Empty sources jar, manifest and source root give a classes jar holding only the class,
        // with no META-INF entries.
        var reply = send("__COMPILE_JAR__", jar.toString(), "", "", classes, "", "-d", classes, src);
        assertEquals(0, reply.rc(), reply.err());
        assertEquals(List.of("p/D.class"), entries(jar));

        // Four arguments, below the minimum of six, give rc 1.
        reply = send("__COMPILE_JAR__", "a.jar", "", "", "classes");
        assertEquals(1, reply.rc());
        assertTrue(reply.err().contains("__COMPILE_JAR__ requires at least 6 arguments"), reply.err());

        // javac's own rc for a bad flag is 2, unlike the daemon's 1.
        var failedJar = dir.resolve("jar2/failed.jar");
        reply = send("__COMPILE_JAR__", failedJar.toString(), "", "", classes, "", "-no-such-flag", src);
        assertEquals(2, reply.rc());
        // A failed compile must not leave a jar behind.
        assertFalse(Files.exists(failedJar));
    }

    @Test
    void failedRequestsLeaveDaemonServing() throws IOException {
        var src = source("fail/p/E.java", "package p; class E {}");
        var classes = dir.resolve("fail/classes").toString();
        // The NUL character makes the path invalid, and the daemon answers rc 1 with the exception
        // name instead of exiting, as the compile after it shows.
        var reply = send("__COMPILE_JAR__", dir.resolve("fail/e.jar").toString(), "", "", "bad\0dir", "",
            "-d", classes, src);
        assertEquals(1, reply.rc());
        assertTrue(reply.err().contains("javac-daemon caught java.nio.file.InvalidPathException"), reply.err());
        assertEquals(0, send("-d", classes, src).rc());

        // A count of -1 gets no reply; the channel closes and readInt hits end of stream.
        assertThrows(EOFException.class, () -> send(-1));
        assertEquals(0, send("-d", classes, src).rc());
    }

    @Test
    void kotlinCompilesWithWarmSlot() throws Exception {
        var kt = source("kt/Hello.kt", "fun hello() = \"hi\"");
        var out = dir.resolve("kt/out").toString();
        // The first Kotlin request sent to this daemon answers RC_NO_KOTLIN_SLOT, because no slot
        // is warm yet.
        assertEquals(JavacDaemon.RC_NO_KOTLIN_SLOT, send("__COMPILE_KOTLIN__", KOTLINC, kt, "-d", out).rc());
        var reply = untilSlot(() -> send("__COMPILE_KOTLIN__", KOTLINC, kt, "-d", out));
        assertEquals(0, reply.rc(), reply.err());
        assertTrue(Files.isRegularFile(Path.of(out, "HelloKt.class")));

        var bad = source("kt/Bad.kt", "val n: Int = \"s\"");
        reply = untilSlot(() -> send("__COMPILE_KOTLIN__", KOTLINC, bad, "-d", out));
        assertNotEquals(0, reply.rc());
        assertTrue(reply.err().contains("Bad.kt:1:"), reply.err());

        // Only the marker, below the minimum of two arguments, gives rc 1.
        reply = send("__COMPILE_KOTLIN__");
        assertEquals(1, reply.rc());
        assertTrue(reply.err().contains("__COMPILE_KOTLIN__ requires at least 2 arguments"), reply.err());
    }

    @Test
    void kotlinSystemPropertiesHoldOnlyForTheCall() throws Exception {
        // A preset value checks that an overridden property is restored, not just cleared.
        System.setProperty("javac.daemon.test.kept", "old");
        String[] args = {"__COMPILE_KOTLIN__", KOTLINC,
            "-Djavac.daemon.test.added=value", "-Djavac.daemon.test.kept=new", "-version"};
        var reply = untilSlot(() -> kotlinInProcess(args));
        assertEquals(0, reply.rc(), reply.err());
        assertNull(System.getProperty("javac.daemon.test.added"));
        assertEquals("old", System.getProperty("javac.daemon.test.kept"));

        // A compile holding a bad kotlin.home waits on its argument file, a pipe; a compile on the
        // other slot must not see that value.
        var pipe = dir.resolve("kt/args.pipe");
        // kotlinc reading "@" + pipe blocks until something writes to the named pipe, so the held
        // compile keeps kotlin.home set.
        new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor();
        var held = new FutureTask<>(() -> untilSlot(() -> kotlinInProcess(
            "__COMPILE_KOTLIN__", KOTLINC, "-Dkotlin.home=/nonexistent", "@" + pipe)));
        new Thread(held).start();
        while (!"/nonexistent".equals(System.getProperty("kotlin.home"))) Thread.sleep(10);
        var main = source("kt/Main.kt", "fun main() = println(\"hi\")");
        var plain = new FutureTask<>(() -> untilSlot(() -> kotlinInProcess(
            "__COMPILE_KOTLIN__", KOTLINC, main, "-d", dir.resolve("kt/main").toString())));
        var plainThread = new Thread(plain);
        plainThread.start();
        // Until the plain compile has finished, or waits for the held one.
        while (plainThread.isAlive() && plainThread.getState() != Thread.State.WAITING) Thread.sleep(10);
        // Writing to the pipe unblocks the held compile, which lets a waiting plain compile go on.
        Files.writeString(pipe, "-version");
        // get rethrows any failure of the held call; its rc is not checked.
        held.get();
        reply = plain.get();
        // A successful plain compile shows it did not run with kotlin.home set to /nonexistent.
        assertEquals(0, reply.rc(), reply.err());
    }

    static Reply kotlinInProcess(String... args) {
        var buf = new ByteArrayOutputStream();
        // handleCompileKotlin writes its error text into buf and returns the rc, giving the same
        // Reply shape as the socket path.
        return new Reply(JavacDaemon.handleCompileKotlin(args, buf), buf.toString(UTF_8));
    }
}
