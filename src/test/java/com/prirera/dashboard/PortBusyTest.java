package com.prirera.dashboard;

import static com.prirera.dashboard.GameFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** While another socket holds port 8080 the start keeps failing and /connectJSD tells why. */
class PortBusyTest {

    @Test
    void connectCommandReportsBusyPortAndServerStartsOnceFree() throws Exception {
        try (ServerSocket holder = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"))) {
            boot("busy");
            console("/connectJSD");
            waitUntil("the error line", () -> chat().stream().anyMatch(l -> l.startsWith("§c[JMD] Помилка:")));
            String error = chat().stream().filter(l -> l.startsWith("§c[JMD] Помилка:")).findFirst().orElseThrow();
            assertTrue(error.contains("Address already in use"), error);
        }
        // Reached only after try-with-resources has closed the holder, so the server must come up
        // with no further command.
        awaitServer();
    }
}
