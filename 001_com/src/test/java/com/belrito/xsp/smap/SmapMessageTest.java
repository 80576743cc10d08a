/*
 * Exercises SMAP messages by building each one, encoding it and passing the text back through
 * SmapMessage.decode, so every check covers both directions at once. Statistic requests are served
 * by SmapMessageUtility.deliverMessage from a CounterTable registered in a freshly initialised
 * PerformanceManager, and unknown names and nil fields are checked in the encoded text. Alarm,
 * clear-alarm-response and identification messages must survive a round trip, and malformed
 * documents must raise SmapParsingException.
 */
package com.belrito.xsp.smap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.belrito.xsp.performance.BasePerformanceManager;
import com.belrito.xsp.performance.CounterTable;
import com.belrito.xsp.performance.PerformanceManager;

/**
 * The SMAP messages: how requests decode, how the statistic requests are served, nil values and
 * malformed documents.
 */
public class SmapMessageTest
{
    @Test
    public void statRequestDecodesEachRequestType() throws Exception
    {
        // Five requests, one per request type: index i here lines up with types[i] below, so
        // reordering either array breaks the loop's checks.
        StatRequestMessage[] requests = new StatRequestMessage[5];
        for (int i = 0; i < requests.length; i++)
            requests[i] = new StatRequestMessage("127.0.0.1", 3456);
        // Only request 0 carries two statistics, which is why the loop checks a length of 2 and
        // the second name for i == 0 alone.
        requests[0].addStatistic("first");
        requests[0].addStatistic("second");
        requests[1].addStatistic("table", 4);
        requests[2].addStatistic("table", 0, StatRequestVariable.FIRST_INDEX_QUERY);
        requests[3].addStatistic("table", 4, StatRequestVariable.NEXT_INDEX_QUERY);
        // The update carries index -1 and new value "1"; it is the only request with a new value,
        // so every other decoded variable must report null.
        requests[4].addUpdateStatistic("resetAllCounters", -1, "1");

        int[] types = { StatRequestVariable.REGISTER_QUERY, StatRequestVariable.TABLE_QUERY,
            StatRequestVariable.FIRST_INDEX_QUERY, StatRequestVariable.NEXT_INDEX_QUERY, StatRequestVariable.UPDATE_REGISTER };
        for (int i = 0; i < requests.length; i++)
        {
            // Decoding the encoded text means the assertions check what survives the wire form,
            // not the objects built above.
            StatRequestVariable[] decoded = ((StatRequestMessage) SmapMessage.decode(requests[i].encode())).getStatistics();
            assertEquals(types[i], decoded[0].getRequestType());
            assertEquals(i == 4 ? "1" : null, decoded[0].getNewValue());
            if (i == 0)
            {
                assertEquals(2, decoded.length);
                assertEquals("second", decoded[1].getName());
            }
            else
            {
                assertEquals(1, decoded.length);
                // Expected index by request: i=1 and i=3 were built with 4, i=2 with 0, and i=4
                // with -1.
                assertEquals(i == 2 ? 0 : (i == 4 ? -1 : 4), decoded[0].getIndex());
            }
        }
        StatRequestMessage lookup = new StatRequestMessage("127.0.0.1", 3456);
        // This overload names the row by an index-column value rather than a numeric index.
        lookup.addStatistic("userTable", "alice");
        StatRequestVariable[] decoded = ((StatRequestMessage) SmapMessage.decode(lookup.encode())).getStatistics();
        assertEquals("an index lookup", "alice", decoded[0].getIndexColValue());
    }

    @Test
    public void tableIndexWalkAndNilValues() throws Exception
    {
        // The table below is registered in the manager set up by this init.
        PerformanceManager.init(new BasePerformanceManager());
        CounterTable table = PerformanceManager.addCounterTable("walkTable", "walkWrapper");
        // Rows exist only for indexes 2 and 5, so the walk expects the first index 2, then 5.
        table.increment(2);
        table.increment(5);

        // The 0 given is not a row; a first-index query answers with the first existing index as
        // its value.
        StatRequestVariable[] walk = { new StatRequestVariable("walkTable", 0, StatRequestVariable.FIRST_INDEX_QUERY) };
        assertEquals("2", SmapMessageUtility.deliverMessage(walk).getStatistic("walkTable").getValue());
        // A next-index query answers with the index after the one given: from 2 it gives 5.
        walk[0] = new StatRequestVariable("walkTable", 2, StatRequestVariable.NEXT_INDEX_QUERY);
        assertEquals("5", SmapMessageUtility.deliverMessage(walk).getStatistic("walkTable").getValue());
        // Past the last row the answer repeats the last index, so a walker must stop when the
        // index stops changing.
        walk[0] = new StatRequestVariable("walkTable", 5, StatRequestVariable.NEXT_INDEX_QUERY);
        assertEquals("the end gives the last index again", "5",
            SmapMessageUtility.deliverMessage(walk).getStatistic("walkTable").getValue());

        // An unknown name still gets an entry in the response, with a null value that is encoded
        // as a nil element.
        StatResponseMessage unknown = SmapMessageUtility.deliverMessage(new StatRequestVariable[] { new StatRequestVariable("noSuchStatistic") });
        assertNull(unknown.getStatistic("noSuchStatistic").getValue());
        assertTrue(unknown.encode().contains("<value xsi:nil=\"true\"/>"));
        // A null request array still produces a StatResponse document.
        assertTrue(SmapMessageUtility.deliverMessage(null).encode().contains("<messageName>StatResponse</messageName>"));

        // A valid notification has its name element swapped for a nil one, so the nil mandatory
        // field is the only fault in the document.
        String nilName = new SmapNotificationMessage(new Notification("n", Severity.LOW, Component.WEBSERVER,
            SubComponent.UNSPECIFIED)).encode().replace("<name>n</name>", "<name xsi:nil=\"true\"/>");
        // Here decode returns null instead of throwing, unlike the malformed documents in the last
        // test.
        assertNull("a nil mandatory field makes the message invalid", SmapMessage.decode(nilName));
    }

    @Test
    public void encodesRoundTripAndTwiceAlike() throws Exception
    {
        Alarm alarm = new Alarm("bwTestAlarm", AlarmState.CLEARED, Severity.CRITICAL, Component.WEBSERVER, SubComponent.DATABASE);
        alarm.addProblemParameter("p1");
        alarm.addRecommendationParameter("r1");
        SmapAlarmMessage message = new SmapAlarmMessage(alarm);
        String first = message.encode();
        // Encoding twice gives the same text, so encode leaves the message unchanged.
        assertEquals(first, message.encode());
        // The decoded alarm must deepEquals the original, including the problem and recommendation
        // parameters added above.
        assertTrue(((SmapAlarmMessage) SmapMessage.decode(first)).decode().deepEquals(alarm));

        SmapClearAlarmResponseMessage response = new SmapClearAlarmResponseMessage("bwTestAlarm", "0;s;",
            SmapConstants.ClearReturnCodes.MANUAL_CLEAR_NOT_SUPPORTED);
        assertEquals(SmapConstants.ClearReturnCodes.MANUAL_CLEAR_NOT_SUPPORTED,
            ((SmapClearAlarmResponseMessage) SmapMessage.decode(response.encode())).getReturnCode());

        assertEquals("ident", ((SmapIdentificationMessage) SmapMessage.decode(new SmapIdentificationMessage("ident").encode())).getName());
    }

    @Test
    public void malformedDocumentsAreRefused()
    {
        // Three refusals: text that is not XML, a document with no messageName, and a SendAlarm
        // whose alarmState value decode rejects.
        String[] malformed = { "not xml", "<smapMessage><params><name>x</name></params></smapMessage>",
            "<smapMessage><messageName>SendAlarm</messageName><params><alarmState>on</alarmState></params></smapMessage>" };
        for (String document : malformed)
        {
            try
            {
                SmapMessage.decode(document);
                // Reached when decode returns without throwing, including when it returns null.
                fail("decoded: " + document);
            }
            catch (SmapParsingException expected)
            {
                // refused
            }
        }
    }
}
