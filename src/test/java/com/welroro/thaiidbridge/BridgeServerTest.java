package com.welroro.thaiidbridge;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
}
