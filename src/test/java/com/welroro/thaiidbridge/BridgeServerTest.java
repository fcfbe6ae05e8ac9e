package com.welroro.thaiidbridge;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BridgeServerTest extends BridgeTestBase {

    @Test
    public void statusAndReadAreServedOnTheServicesPort() throws Exception {
        startBridge();
        assertEquals("no_reader", get("/status", null).body.get("error"));
        assertEquals(409, get("/read", null).code);

        plugInAllowed();
        Reply status = get("/status", null);
        assertEquals(200, status.code);
        assertEquals(true, status.body.get("card_present"));
        assertEquals(200, get("/read", null).code);
        assertEquals("not_found", get("/card", null).body.get("error"));
    }

    @Test
    public void aSecondStartCommandKeepsTheRunningServer() throws Exception {
        startBridge();
        startBridge();
        assertNull(BridgeService.lastError);
        assertEquals(200, get("/status", null).code);
    }

    @Test
    public void aPortTakenByAnotherSocketShowsInLastError() throws Exception {
        try (ServerSocket other = new ServerSocket(8189, 1, InetAddress.getByName("127.0.0.1"))) {
            startBridge();
            assertTrue(BridgeService.lastError, BridgeService.lastError.startsWith("เปิดพอร์ต 8189 ไม่ได้"));
        }
    }
}
