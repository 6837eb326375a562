/*
 * Checks that a MsgMediaStart survives MsgCodec.encodeFrame followed by readFrame. Numbers,
 * strings, the nested video object, the byte payload and the DataFlow source, policy and targets
 * all come back equal, while the unset audio and tag fields read back as null.
 */
package com.rentevio.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rentevio.net.msg.DataFlow;
import com.rentevio.smartclass.msg2.MsgMediaStart;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class MsgCodecTest {

    @Test
    public void nestedObjectsRouteAndPayloadSurviveAFrame() throws Exception {
        final MsgMediaStart m = new MsgMediaStart();
        m.session = 7;
        m.name = "课堂";
        m.video = new MsgMediaStart.VideoInfo();
        m.video.codec = MsgMediaStart.VideoInfo.CODEC_H265;
        m.video.width = 1920;
        m.data = new byte[]{0, 0, 0, 1, 0x67};
        // Routes from "pc" with policy ToTarget to the two targets "a" and "b".
        m.setDataFlow(new DataFlow("pc", DataFlow.Policy.ToTarget, new String[]{"a", "b"}));

        final byte[] frame = MsgCodec.encodeFrame(m);
        final MsgMediaStart d = (MsgMediaStart) MsgCodec.readFrame(
                new DataInputStream(new ByteArrayInputStream(frame)));

        assertEquals(7, d.session);
        assertEquals("课堂", d.name);
        // The codec is checked by its string value, so CODEC_H265 must hold "h265".
        assertEquals("h265", d.video.codec);
        assertEquals(1920, d.video.width);
        assertNull(d.audio);
        assertNull(d.tag);
        assertArrayEquals(m.data, d.data);
        assertEquals("pc", d.getDataFlow().getSource());
        assertEquals(DataFlow.Policy.ToTarget, d.getDataFlow().policy);
        assertArrayEquals(new String[]{"a", "b"}, d.getDataFlow().targets);
    }
}
