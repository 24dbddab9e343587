import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Lightweight JDK daemon that keeps JIT-warmed javac instances in memory.
 * Communicates via Unix socket with binary framing protocol.
 *
 * Protocol (socket):
 *   Request:  [int32 num_args] [for each: uint32 len + utf8 bytes]
 *   Response: [int32 returncode] [uint32 stderr_len + stderr bytes]
 *
 * Modes (selected by first arg):
 *   0. normal:      standard javac args, runs in-process
 *   3. jar:         [__COMPILE_JAR__, OUTPUT_JAR, SOURCES_JAR, VCS_MF,
 *                     CLASSES_DIR, SOURCES_DIR, javacArgs...]
 *   4. Kotlin:      [__COMPILE_KOTLIN__, COMPILER_JAR, kotlincArgs...]
 *                   Compiler classes are kept warm in-process via a per-jar
 *                   URLClassLoader. Args starting with "-D" are treated as
 *                   JVM system properties and applied for the duration of
 *                   the compile call (restored after). Returns rc=99 (special)
 *                   if all compiler slots for that jar are busy — caller should
 *                   fall back to a subprocess and use a semaphore to limit work.
 */
public final class JavacDaemon {
    /**
     * The JAVAC_DAEMON_SOCKET environment variable overrides the socket path, so several daemons
     * can run side by side on different paths.
     */
    static final String SOCKET_PATH = System.getenv()
            .getOrDefault("JAVAC_DAEMON_SOCKET", "/tmp/javac-daemon.sock");
    static final long IDLE_TIMEOUT_MS = 300_000;
    static final JavaCompiler COMPILER = ToolProvider.getSystemJavaCompiler();
    static final AtomicLong LAST_ACTIVITY = new AtomicLong(System.currentTimeMillis());
    // Requests whose compile is still running; the daemon is not idle while any are.
    static final AtomicInteger ACTIVE_COMPILES = new AtomicInteger(0);

    private JavacDaemon() {}

    static final int RC_NO_KOTLIN_SLOT = 99;
    /**
     * At least two slots; one slot per five processors beyond that, so 16 processors give 3 and 8
     * processors give 2.
     */
    static final int KOTLIN_MAX_SLOTS =
        Math.max(2, Runtime.getRuntime().availableProcessors() / 5);
    // Single-thread executor on which all Kotlin compiler slots are created.
    static final ExecutorService KOTLIN_INIT_EXECUTOR =
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "kotlin-init");
            t.setDaemon(true);
            return t;
        });

    // Slots are loaded asynchronously via KOTLIN_INIT_EXECUTOR. Callers
    // use tryAcquire() which never blocks.
    static class KotlinSlot {
        final URLClassLoader loader;
        final Class<?> compilerClass;
        final Method execMethod;
        KotlinSlot(String jar) throws Exception {
            loader = new URLClassLoader(
                new URL[]{Path.of(jar).toUri().toURL()},
                ClassLoader.getPlatformClassLoader());
            compilerClass = loader.loadClass("org.jetbrains.kotlin.cli.jvm.K2JVMCompiler");
            execMethod = compilerClass.getMethod("exec", PrintStream.class, String[].class);
        }
    }

    static class KotlinPool {
        private final String jar;
        final LinkedBlockingQueue<KotlinSlot> free = new LinkedBlockingQueue<>();
        private final AtomicInteger total = new AtomicInteger(0);

        KotlinPool(String jarPath) {
            this.jar = jarPath;
            // Loading is asynchronous, so the first requests for a new jar usually see no free
            // slot and get RC_NO_KOTLIN_SLOT.
            scheduleOne();
        }

        // Returns a free slot if available, else null. Caller falls back to subprocess.
        KotlinSlot tryAcquire() {
            KotlinSlot s = free.poll();
            // Each miss grows the pool by at most one slot, but only in the background. This
            // caller still gets null and must use its subprocess fallback.
            if (s == null) scheduleOne();
            return s;
        }

        void returnSlot(KotlinSlot s) {
            free.add(s);
        }

        private void scheduleOne() {
            int t = total.get();
            if (t >= KOTLIN_MAX_SLOTS) return;
            // If another thread won the race, this call simply skips scheduling. Total counts
            // created plus pending slots, so the pool never exceeds KOTLIN_MAX_SLOTS.
            if (!total.compareAndSet(t, t + 1)) return;
            KOTLIN_INIT_EXECUTOR.submit(() -> {
                try {
                    free.add(new KotlinSlot(jar));
                } catch (Exception e) {
                    // Gives the reserved count back so a later miss can try to create the slot
                    // again.
                    total.decrementAndGet();
                    System.err.println("[daemon] kotlin slot creation failed: " + e.getMessage());
                }
            });
        }
    }

    static final ConcurrentHashMap<String, KotlinPool> KOTLIN_POOLS = new ConcurrentHashMap<>();
    // System properties are global to the daemon, so a Kotlin compile with -D properties runs
    // alone, and Kotlin compiles without them run only beside each other.
    static final ReentrantReadWriteLock KOTLIN_PROPS_LOCK = new ReentrantReadWriteLock();

    public static void main(String[] args) throws Exception {
        if (COMPILER == null) {
            System.err.println("ERROR: No system Java compiler. Must run with JDK, not JRE.");
            System.exit(1);
        }

        Path socketPath = Path.of(SOCKET_PATH);
        // Removes a socket file left by an earlier run, because bind fails if the path exists.
        Files.deleteIfExists(socketPath);

        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "javac-worker");
            t.setDaemon(true);
            return t;
        });

        Thread watchdog = new Thread(() -> {
            while (true) {
                try {
                    // Checked every 10 s, so shutdown happens 300–310 s after the last activity.
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    return;
                }
                if (ACTIVE_COMPILES.get() == 0
                        && System.currentTimeMillis() - LAST_ACTIVITY.get() > IDLE_TIMEOUT_MS) {
                    System.err.println("[daemon] Idle timeout. Shutting down.");
                    System.exit(0);
                }
            }
        }, "watchdog");
        watchdog.setDaemon(true);
        watchdog.start();

        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(socketPath));

            // Also runs on the System.exit calls from the watchdog and the out-of-memory path, so
            // the socket file is removed then too.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try { Files.deleteIfExists(socketPath); } catch (Exception ignored) {}
            }));

            // The launcher waits for this line on stdout, so it must be flushed before accept
            // starts.
            System.out.println("READY " + SOCKET_PATH);
            System.out.flush();
            System.err.println("[daemon] Listening on " + SOCKET_PATH + " (idle timeout 300s)");

            while (true) {
                SocketChannel client = server.accept();
                LAST_ACTIVITY.set(System.currentTimeMillis());
                pool.submit(() -> handleClient(client));
            }
        }
    }

    static void handleClient(SocketChannel ch) {
        try (ch) {
            var in = new DataInputStream(Channels.newInputStream(ch));
            var out = new DataOutputStream(Channels.newOutputStream(ch));

            // Read request
            int numArgs = in.readInt();
            // A negative count or length throws. The outer catch then closes the connection
            // without sending a response.
            String[] args = new String[numArgs];
            for (int i = 0; i < numArgs; i++) {
                int len = in.readInt();
                args[i] = new String(in.readNBytes(len), StandardCharsets.UTF_8);
            }

            var stderrBuf = new ByteArrayOutputStream();
            int exitCode;
            boolean oom = false;
            ACTIVE_COMPILES.incrementAndGet();
            try {
                // The numArgs check keeps an empty request away from args[0]. An empty request is
                // passed to javac with no arguments.
                if (numArgs > 0 && "__COMPILE_JAR__".equals(args[0])) {
                    exitCode = handleCompileJar(args, stderrBuf);
                } else if (numArgs > 0 && "__COMPILE_KOTLIN__".equals(args[0])) {
                    exitCode = handleCompileKotlin(args, stderrBuf);
                } else {
                    // Diagnostics go to stderrBuf. A null out stream means javac's standard output
                    // goes to the daemon's stdout, not to the client.
                    exitCode = COMPILER.run(null, null, stderrBuf, args);
                }
            } catch (OutOfMemoryError oome) {
                // Daemon heap exhausted. Report failure to this caller and
                // shut down so the launcher's next request triggers a
                // fresh daemon spawn with a clean heap.
                oom = true;
                exitCode = 1;
                write(stderrBuf, "error: javac-daemon hit OutOfMemoryError; failing this node and restarting daemon\n");
            } catch (Throwable t) {
                // Any other in-handler exception: report the caught error
                // as an error entry for this node and keep the daemon
                // serving other clients. Daemon heap is still usable —
                // only this node's work is discarded.
                exitCode = 1;
                var sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                write(stderrBuf, "error: javac-daemon caught "
                    + t.getClass().getName() + " during compilation: "
                    + sw + "\n");
            }
            ACTIVE_COMPILES.decrementAndGet();
            // Refreshed again on completion, so idle time counts from the end of the last request.
            LAST_ACTIVITY.set(System.currentTimeMillis());

            // Write response
            byte[] errBytes = stderrBuf.toByteArray();
            out.writeInt(exitCode);
            out.writeInt(errBytes.length);
            out.write(errBytes);
            out.flush();
            // The exit happens only after the response is flushed, so the caller still receives
            // rc=1 and the message.
            if (oom) {
                // Flush the error response, then kill the daemon so the
                // launcher's next request starts with a clean heap.
                System.err.println("[daemon] OutOfMemoryError — shutting down to recover.");
                System.exit(1);
            }
        } catch (Exception e) {
            // I/O failure on the client connection; nothing left to report.
        }
    }

    // -------------------------------------------------------------------------
    // Mode 3: fused javac + packJar
    // -------------------------------------------------------------------------

    static int handleCompileJar(String[] args, ByteArrayOutputStream stderrBuf) {
        // args: [0]=__COMPILE_JAR__, [1]=jarOutput, [2]=srcsJarOutput,
        //       [3]=vcsMfPath, [4]=classesDir, [5]=sourcesDir, [6..]=javacArgs
        if (args.length < 6) {
            write(stderrBuf, "error: __COMPILE_JAR__ requires at least 6 arguments\n");
            return 1;
        }
        var jarOutput = args[1];
        // An empty argument means "absent" for both the sources jar and the manifest.
        var srcsJarOutput = args[2].isEmpty() ? null : args[2];
        var vcsMfPath = args[3].isEmpty() ? null : args[3];
        var classesDir = args[4];
        var sourcesDir = args[5];
        var javacArgs = Arrays.copyOfRange(args, 6, args.length);

        int rc = COMPILER.run(null, null, stderrBuf, javacArgs);
        // If javac fails, no jar is written and javac's own return code is passed through.
        if (rc != 0) return rc;

        // Pack classes jar
        try {
            packJar(jarOutput, Path.of(classesDir), vcsMfPath);
        } catch (IOException e) {
            write(stderrBuf, "error: failed to create jar " + jarOutput + ": " + e.getMessage() + "\n");
            return 1;
        }

        // Pack sources jar (optional)
        if (srcsJarOutput != null) {
            try {
                packJar(srcsJarOutput, Path.of(sourcesDir), vcsMfPath);
            } catch (IOException e) {
                write(stderrBuf, "error: failed to create sources jar " + srcsJarOutput + ": " + e.getMessage() + "\n");
                return 1;
            }
        }

        return 0;
    }

    static int invokeKotlin(KotlinSlot slot,
                            List<String> compileArgs,
                            List<String> sysProps,
                            ByteArrayOutputStream errBuf) {
        var errStream = new PrintStream(errBuf, true, StandardCharsets.UTF_8);
        // Apply -D system properties for the duration of this compile so
        // that kotlinc picks them up exactly as a subprocess would.
        var oldProps = new HashMap<String, String>();
        for (String prop : sysProps) {
            int eq = prop.indexOf('=');
            String key = eq >= 0 ? prop.substring(0, eq) : prop;
            // A bare "-Dkey" with no '=' sets key to the empty string.
            String val = eq >= 0 ? prop.substring(eq + 1) : "";
            // A previous value of null is recorded, so the finally block clears the property
            // instead of setting it.
            oldProps.put(key, System.getProperty(key));
            System.setProperty(key, val);
        }
        try {
            Object exitEnum = slot.execMethod.invoke(
                slot.compilerClass.getDeclaredConstructor().newInstance(),
                errStream, compileArgs.toArray(new String[0]));
            errStream.flush();
            // ExitCode enum ordinal matches process exit code: OK=0, COMPILATION_ERROR=1,
            // INTERNAL_ERROR=2, SCRIPT_EXECUTION_ERROR=3; only OOM_ERROR (code 137) gives 4.
            return ((Enum<?>) exitEnum).ordinal();
        } catch (InvocationTargetException ite) {
            errStream.flush();
            // Reports the compiler's own exception rather than the reflection wrapper.
            var cause = ite.getCause() != null ? ite.getCause() : ite;
            var sw = new StringWriter();
            cause.printStackTrace(new PrintWriter(sw));
            write(errBuf, "error: Kotlin compiler threw exception: " + sw + "\n");
            return 1;
        } catch (Exception e) {
            errStream.flush();
            var sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            write(errBuf, "error: Kotlin compiler invocation failed: " + sw + "\n");
            return 1;
        } finally {
            // Restore original system properties
            for (var e : oldProps.entrySet()) {
                if (e.getValue() == null) {
                    System.clearProperty(e.getKey());
                } else {
                    System.setProperty(e.getKey(), e.getValue());
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Mode 4: Kotlin compilation via in-process warm URLClassLoader
    // -------------------------------------------------------------------------

    static int handleCompileKotlin(String[] args, ByteArrayOutputStream stderrBuf) {
        // args: [0]=__COMPILE_KOTLIN__, [1]=compilerJar, [2..]=kotlincArgs+-D proplist
        if (args.length < 2) {
            write(stderrBuf, "error: __COMPILE_KOTLIN__ requires at least 2 arguments\n");
            return 1;
        }
        var compilerJar = args[1];
        var kotlincArgs = Arrays.copyOfRange(args, 2, args.length);

        // Collect -D system properties from the arg list and keep real kotlinc flags separately
        var sysProps = new ArrayList<String>();
        var compileArgs = new ArrayList<String>();
        for (var a : kotlincArgs) {
            if (a.startsWith("-D")) {
                sysProps.add(a.substring(2)); // strip the "-D" prefix, keep "key=value"
            } else {
                compileArgs.add(a);
            }
        }

        // One pool per compiler jar path. Different jar paths never share slots.
        KotlinPool pool = KOTLIN_POOLS.computeIfAbsent(compilerJar, KotlinPool::new);
        KotlinSlot slot = pool.tryAcquire();
        if (slot == null) {
            // All slots busy; let the caller fall back to a subprocess gated
            // by its own semaphore so total kotlinc concurrency stays bounded.
            return RC_NO_KOTLIN_SLOT;
        }
        var errBuf = new ByteArrayOutputStream();
        var propsLock = sysProps.isEmpty() ? KOTLIN_PROPS_LOCK.readLock() : KOTLIN_PROPS_LOCK.writeLock();
        propsLock.lock();
        int rc;
        try {
            rc = invokeKotlin(slot, compileArgs, sysProps, errBuf);
        } finally {
            propsLock.unlock();
        }
        pool.returnSlot(slot);
        // The Kotlin output is appended to the caller's buffer only after the compile has
        // finished.
        stderrBuf.write(errBuf.toByteArray(), 0, errBuf.size());
        return rc;
    }

    static void packJar(String outputPath, Path root, String manifestPath) throws IOException {
        Path out = Path.of(outputPath);
        if (out.getParent() != null) {
            Files.createDirectories(out.getParent());
        }

        // Collect and sort files
        var files = new ArrayList<Path>();
        // If root is missing or is not a directory, the jar holds only the manifest, or no entries
        // at all.
        if (Files.isDirectory(root)) {
            try (var stream = Files.walk(root)) {
                // Only regular files become entries, and no directory entries are written. A file
                // at META-INF/MANIFEST.MF under root would repeat the manifest entry when a
                // manifest is given, and putNextEntry would throw ZipException.
                stream.filter(Files::isRegularFile).forEach(files::add);
            }
        }
        // Entries are sorted by their forward-slash relative name, so the entry order does not
        // depend on the filesystem walk or the platform.
        files.sort(Comparator.comparing(f -> root.relativize(f).toString().replace(File.separatorChar, '/')));

        try (var zos = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(out)))) {
            // Written manually so the manifest goes in before the other entries.
            if (manifestPath != null) {
                var copy = new Manifest();
                try (InputStream is = Files.newInputStream(Path.of(manifestPath))) {
                    copy.read(is);
                }
                // The JAR manifest format requires Manifest-Version. A version already present in
                // the file is kept.
                copy.getMainAttributes().putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");

                // The META-INF/ directory entry comes first and the manifest second. This is the
                // layout JarInputStream expects when it looks for the manifest.
                zos.putNextEntry(new ZipEntry("META-INF/"));
                zos.closeEntry();

                zos.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
                copy.write(zos);

                zos.closeEntry();
            }

            for (Path file : files) {
                String entryName = root.relativize(file).toString().replace(File.separatorChar, '/');

                zos.putNextEntry(new ZipEntry(entryName));
                Files.copy(file, zos);
                zos.closeEntry();
            }
        }
    }

    static void write(ByteArrayOutputStream buf, String msg) {
        byte[] b = msg.getBytes(StandardCharsets.UTF_8);
        buf.write(b, 0, b.length);
    }
}
