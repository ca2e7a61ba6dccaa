/*
 * Keeps one primary instance per data directory by holding an OS file lock on
 * application-instance.lock. Later launches pass a command line to the primary over a loopback TCP
 * socket whose port is published in application-instance.endpoint. The primary calls acquireLock
 * before startCommandListener, which does nothing without a held lock; a secondary calls
 * sendToPrimary. State sits in static fields guarded by the class monitor, and endpointSocket is
 * volatile because the listener thread reads it without that monitor. A shutdown hook closes the
 * socket, deletes both files and releases the lock.
 */
package si.bridaren;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import si.bridaren.config.AppDirs;

final class SingleInstance {
    private static final Logger log = Logger.getLogger(SingleInstance.class.getName());

    private static FileChannel lockChannel;
    private static FileLock instanceLock;
    private static Path lockPath;
    private static volatile ServerSocket endpointSocket;
    private static Thread listenerThread;

    private SingleInstance() {
    }

    /**
     * Returns false only when another holder has the lock. If the file cannot be opened or locked
     * because of an I/O or security error, it returns true, so the application runs as primary
     * without a lock; instanceLock stays null and startCommandListener then does nothing.
     */
    static synchronized boolean acquireLock() {
        if (instanceLock != null && instanceLock.isValid()) return true;
        Path lock = AppDirs.dataDir().resolve("application-instance.lock");
        FileChannel channel = null;
        try {
            Files.createDirectories(lock.getParent());
            channel = FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock acquired = null;
            try {
                // tryLock returns null when another process holds the lock, and throws
                // OverlappingFileLockException when this JVM already holds it through another
                // channel; both cases count as taken.
                acquired = channel.tryLock();
            } catch (OverlappingFileLockException ignored) {
            }
            if (acquired == null) {
                channel.close();
                return false;
            }
            lockChannel = channel;
            instanceLock = acquired;
            lockPath = lock;
            lock.toFile().deleteOnExit();
            Runtime.getRuntime().addShutdownHook(new Thread(
                    SingleInstance::releaseLock, "bridaren-instance-lock-release"));
            return true;
        } catch (IOException | SecurityException unavailable) {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ignored) {
                }
            }
            log.log(Level.WARNING, "Instance bridaRen ni bilo mogoče zakleniti", unavailable);
            return true;
        }
    }

    /**
     * Does nothing when no endpoint file exists. A bad port number, a refused connection or any
     * other failure is logged at FINE and ignored. Exactly one newline-terminated line is sent.
     */
    static void sendToPrimary(String command) {
        Path endpoint = AppDirs.dataDir().resolve("application-instance.endpoint");
        try {
            if (!Files.isRegularFile(endpoint)) return;
            int port = Integer.parseInt(Files.readString(endpoint).strip());
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                socket.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
            }
        } catch (Exception unavailable) {
            log.log(Level.FINE, "Primarne instance bridaRen ni bilo mogoče obvestiti", unavailable);
        }
    }

    static synchronized void startCommandListener(Consumer<String> listener) {
        if (instanceLock == null || endpointSocket != null) return;
        try {
            // Port 0 lets the OS pick a free port, with a backlog of 20. The socket is bound to
            // the loopback address only.
            endpointSocket = new ServerSocket(0, 20, InetAddress.getLoopbackAddress());
            Files.writeString(AppDirs.dataDir().resolve("application-instance.endpoint"),
                    Integer.toString(endpointSocket.getLocalPort()), StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            // Each connection supplies one line, which is stripped and handed to the listener on
            // this thread. The loop ends once endpointSocket is null or closed, and the
            // IOException from closing it is not logged.
            listenerThread = new Thread(() -> {
                while (true) {
                    ServerSocket socket = endpointSocket;
                    if (socket == null || socket.isClosed()) return;
                    try (Socket client = socket.accept();
                         BufferedReader reader = new BufferedReader(
                                 new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                        String command = reader.readLine();
                        if (command != null && listener != null) listener.accept(command.strip());
                    } catch (IOException closed) {
                        ServerSocket active = endpointSocket;
                        if (active != null && !active.isClosed()) {
                            log.log(Level.FINE, "Kanala primarne instance ni bilo mogoče prebrati", closed);
                        }
                    }
                }
            }, "bridaren-instance-command-listener");
            // A non-daemon thread keeps the JVM running while the socket is open; releaseLock, run
            // from the shutdown hook, closes it.
            listenerThread.setDaemon(false);
            listenerThread.start();
        } catch (IOException unavailable) {
            log.log(Level.WARNING, "Kanala primarne instance ni bilo mogoče ustvariti", unavailable);
            endpointSocket = null;
        }
    }

    /**
     * The socket is closed first so the listener stops, and the endpoint file is deleted so
     * secondaries do not connect to a stale port. Deleting the lock file is tried before the
     * release and tried again after the channel closes, since some platforms refuse to delete an
     * open or locked file.
     */
    private static synchronized void releaseLock() {
        if (endpointSocket != null) {
            try {
                endpointSocket.close();
            } catch (IOException ignored) {
            }
            endpointSocket = null;
        }
        Path endpoint = AppDirs.dataDir().resolve("application-instance.endpoint");
        try {
            Files.deleteIfExists(endpoint);
        } catch (IOException ignored) {
        }
        boolean removed = deleteLockFile();
        if (instanceLock != null) {
            try {
                instanceLock.release();
            } catch (IOException ignored) {
            }
            instanceLock = null;
        }
        if (lockChannel != null) {
            try {
                lockChannel.close();
            } catch (IOException ignored) {
            }
            lockChannel = null;
        }
        if (!removed) deleteLockFile();
        lockPath = null;
    }

    /**
     * Returns true when no path is recorded, when the file was deleted, or when it is already
     * gone.
     */
    private static boolean deleteLockFile() {
        if (lockPath == null) return true;
        try {
            return Files.deleteIfExists(lockPath) || !Files.exists(lockPath);
        } catch (IOException | SecurityException ignored) {
            return false;
        }
    }
}
