package com.prirera.dashboard;

import static org.junit.jupiter.api.Assertions.fail;

import com.prirera.dashboard.web.ChatMessageQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

/** Starts the stand-in game with the mod as the README's start command does, and talks to it. */
final class GameFixture {

    static final Path LOCAL_APP_DATA = Paths.get(System.getenv("LOCALAPPDATA"));
    /**
     * The JMD folder under LOCALAPPDATA, wiped on every boot and read back by the migration test.
     */
    static final Path STORAGE = LOCAL_APP_DATA.resolve("JMD");

    /**
     * Collects console output from the first boot onward and is never cleared, so callers compare
     * sizes of sent() instead of reading it whole.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    static class_310 client;

    private GameFixture() {
    }

    /** Starts the game for the first time in a fresh game dir; its console output is kept for sent(). */
    static Path boot(String name, String... args) throws Exception {
        Path gameDir = Paths.get("target", "games", name);
        // The game dir and storage are both wiped, so each boot starts with no config and no
        // cosmetics.
        deleteRecursively(gameDir);
        deleteRecursively(STORAGE);
        PrintStream original = System.out;
        // Writes each byte to the real console and to OUT. Both methods are synchronized, so the
        // two copies keep the same order when several threads print.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                original.write(b);
                OUT.write(b);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                OUT.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8));
        // --gameDir goes first, followed by the caller's arguments.
        String[] all = Stream.concat(Stream.of("--gameDir", gameDir.toString()), Stream.of(args)).toArray(String[]::new);
        client = Main.start(all);
        return gameDir;
    }

    static void awaitServer() {
        waitUntil("the web server answers", () -> {
            try {
                // Counts as ready only on a 200 from /api/health. Refused connections while the
                // game starts count as not yet.
                return get("/api/health").statusCode() == 200;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Runs the task on the game thread and waits for it, so tasks queued before it have run too. */
    static void onGameThread(Runnable task) throws Exception {
        // client::execute is the executor, so the task joins the game thread's queue. Waiting for
        // it also waits for everything queued earlier, up to 10 s.
        CompletableFuture.runAsync(task, client::execute).get(10, TimeUnit.SECONDS);
    }

    static void console(String line) throws Exception {
        onGameThread(() -> Main.console(client, line));
    }

    /** What the player sent to the server so far ([SEND] lines of the console). */
    static List<String> sent() throws Exception {
        // An empty task flushes earlier queued work, so lines it prints are in OUT before it is
        // read. The "[SEND] " prefix is 7 characters long.
        onGameThread(() -> {});
        return OUT.toString(StandardCharsets.UTF_8).lines()
                .filter(l -> l.startsWith("[SEND] ")).map(l -> l.substring(7)).toList();
    }

    static List<String> chat() {
        // Reads the queue directly from id 0, so it is not limited by the HTTP chat poll interval.
        return ChatMessageQueue.getInstance().getAfter(0).stream().map(m -> m.text).toList();
    }

    static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(String path, String body, String... headers) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + path))
                .POST(HttpRequest.BodyPublishers.ofString(body));
        // Extra headers are given as alternating names and values, for example "Origin" and its
        // value.
        if (headers.length > 0) request.headers(headers);
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static boolean portFree() {
        try (ServerSocket socket = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        // Polls every 50 ms. The test fails after 10 s, or at once if the sleep is interrupted.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                fail(e);
            }
        }
    }

    static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            // Reverse order puts children before their parents, so each directory is empty by the
            // time it is deleted.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
