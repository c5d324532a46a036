/*
 * Checks Common's static settings and helpers under Robolectric. Settings are saved to files
 * through updateSettingFile and updateCallSetData, and InitSettingsFile and InitCallSetData must
 * then restore them after the fields are blanked. The phone-number helpers are checked against
 * fixed inputs, and Map2String against an empty map and an ordered map. The XML reader is checked
 * against one document given both as plain bytes and as gzip.
 */
package com.jalvoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvoria.tools.XmlReader;
import com.jalvoria.tools.XmlTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void settingFilesAreWrittenAndReadBack() {
        Context c = RuntimeEnvironment.getApplication();
        // Values are saved in two groups: updateSettingFile saves the account fields and
        // updateCallSetData the call fields, so each group is set before its own save call.
        Common.iCallType = 1;
        Common.iMyPhoneNumber = "13800000001";
        Common.iAccount = "13800000001";
        Common.iPassword = "secret";
        Common.iServerUrl = "http://127.0.0.1:1234";
        Common.updateSettingFile(c, 0);
        Common.iCallIPprf = "17951";
        Common.iCallShowNumber = 1;
        Common.updateCallSetData(c, 0);

        // Every field is overwritten with a different value, so a passing assertion can only come
        // from the saved files and not from what was left in memory.
        Common.iCallType = 2;
        Common.iMyPhoneNumber = "";
        Common.iAccount = "";
        Common.iPassword = "";
        Common.iServerUrl = "";
        Common.iCallIPprf = "";
        Common.iCallShowNumber = 0;
        Common.InitSettingsFile(c, 0);
        assertEquals(1, Common.iCallType);
        assertEquals("13800000001", Common.iMyPhoneNumber);
        assertEquals("13800000001", Common.iAccount);
        assertEquals("secret", Common.iPassword);
        assertEquals("http://127.0.0.1:1234", Common.iServerUrl);
        // iCallType is spoiled again before InitCallSetData. Reading back 1 shows that the
        // call-settings file also carries the call type.
        Common.iCallType = 2;
        Common.InitCallSetData(c, 0);
        assertEquals(1, Common.iCallType);
        assertEquals("17951", Common.iCallIPprf);
        assertEquals(1, Common.iCallShowNumber);
    }

    @Test
    public void numberRules() {
        // Spaces, hyphens and the +86 country code are removed, and a leading 17951 is stripped
        // too. A short number with neither passes through unchanged.
        assertEquals("13800000000", Common.analysePhoneNumber("+86 138-0000-0000"));
        assertEquals("13800000000", Common.analysePhoneNumber("1795113800000000"));
        assertEquals("12345", Common.analysePhoneNumber("12345"));
        assertTrue(Common.isSystemPhoneCall("10086"));
        assertFalse(Common.isSystemPhoneCall("123456"));
        assertEquals("13800000000", Common.checkPhoneNum("+8613800000000"));
        // A number checkPhoneNum rejects comes back as an empty string, not null.
        assertEquals("", Common.checkPhoneNum("12345"));
        assertTrue(Common.isMobileNO("13912345678"));
        assertFalse(Common.isMobileNO("19912345678"));
        // Area code, hyphen and local number are accepted with either a three- or four-digit area
        // code. Two short groups are rejected.
        assertTrue(Common.useMatches("010-12345678"));
        assertTrue(Common.useMatches("0755-1234567"));
        assertFalse(Common.useMatches("12-34"));
        // LinkedHashMap keeps insertion order, which the exact expected string depends on. An
        // empty map yields null rather than an empty request element.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        assertNull(Common.Map2String(map));
        map.put("a", 1);
        map.put("b", "x");
        assertEquals("<request><a>1</a><b>x</b></request>", Common.Map2String(map));
    }

    @Test
    public void xmlReaderTakesPlainAndGzipBytes() throws Exception {
        // The same bytes are read twice, once plain and once gzipped, with no flag passed, so
        // createXmlReader must tell the two apart by itself.
        byte[] plain = "<Root><ret><code>0</code><msg></msg></ret></Root>".getBytes("UTF-8");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so toByteArray is only read after the try
        // block ends.
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(plain);
        }
        for (byte[] bytes : new byte[][]{plain, zipped.toByteArray()}) {
            XmlReader r = XmlTools.createXmlReader(bytes);
            assertEquals(XmlPullParser.START_TAG, r.next());
            r.require(XmlPullParser.START_TAG, "Root");
            // Each next moves one event: first to ret's start tag, then to code's.
            r.next();
            r.next();
            r.require(XmlPullParser.START_TAG, "code");
            r.next();
            // readText on the text event returns 0 and leaves the reader on code's end tag, as the
            // following require confirms.
            assertEquals("0", r.readText());
            r.require(XmlPullParser.END_TAG, "code");
            r.next();
            // After code's end tag come msg's start tag and then directly its end tag, because an
            // empty element has no text event. So readText returns an empty string while sitting
            // on an end tag.
            r.next();
            assertEquals("", r.readText());
            r.require(XmlPullParser.END_TAG, "msg");
        }
    }
}
