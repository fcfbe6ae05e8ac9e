package com.welroro.thaiidbridge;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ThaiIdCardTest extends BridgeTestBase {

    @Test
    public void aReadReturnsTheCardsFieldsAndOnRequestItsPhoto() throws Exception {
        plugInAllowed();
        BridgeCore.Result r = BridgeCore.get(app).read(false);
        assertEquals(200, r.code);
        assertEquals("1234567890121", r.body.get("cid"));
        assertEquals("นาย#สมชาย##ใจดี", r.body.get("name_th"));
        assertEquals("99/1#หมู่ที่ 2####ตำบลทดสอบ#อำเภอทดสอบ#จังหวัดทดสอบ", r.body.get("address"));
        assertEquals("25740114", r.body.get("expire_date"));
        assertFalse(r.body.has("photo"));

        byte[] photo = Base64.decode(BridgeCore.get(app).read(true).body.getString("photo"), Base64.DEFAULT);
        byte[] jpeg = Files.readAllBytes(new File("stubs/photo.jpg").toPath());
        assertEquals(5100, photo.length);
        assertArrayEquals(jpeg, Arrays.copyOf(photo, jpeg.length));
    }

    @Test
    public void cardsWithOtherAtrsRead() throws Exception {
        plugInAllowed();
        // 3B 68 wants GET RESPONSE P2 = 00; TA1 18 with no PPS leaves the card at 372/1; with TA2
        // it works at TA1's rate at once.
        for (String atr : new String[] {"3B6800005448414920494432", "3B79180000544841492049442032",
                "3B98181080544841492049442020"}) {
            File card = File.createTempFile("card", ".properties");
            Files.write(card.toPath(), ("cid=3100100123456\natr=" + atr + "\n").getBytes());
            StubReader.cardFile = card;
            assertEquals(atr, "3100100123456", BridgeCore.get(app).read(false).body.opt("cid"));
            card.delete();
        }
    }

    @Test
    public void aCardTakenOutGivesNoCard() throws Exception {
        plugInAllowed();
        assertEquals(200, BridgeCore.get(app).read(false).code);
        StubReader.cardFile = new File("stubs/no-such-card.properties");
        BridgeCore.Result status = BridgeCore.get(app).status();
        assertEquals("no_card", status.body.get("error"));
        BridgeCore.Result read = BridgeCore.get(app).read(false);
        assertEquals(409, read.code);
        assertEquals("no_card", read.body.get("error"));
    }
}
