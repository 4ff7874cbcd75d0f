/*
 * Checks how Action.Params turns values into the strings Action sends, and that an Action adds its
 * code, a timestamp and its counter to them. Also checks code lookup and how ActionListener's
 * one-argument callbacks reach the two-argument ones with the stored requester.
 */
package com.peltabex.mediation.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.peltabex.mediation.FuseError;

import org.junit.Test;

import java.util.Date;

public class ActionTest {
    @Test
    public void paramsAreSentAsTextWithCodeTimestampAndCounter() {
        Action.Params params = new Action.Params();
        params.put("flag", true);
        params.put("off", Boolean.FALSE);
        params.put("size", 2.5);
        params.put("when", new Date(1234L));
        params.put("count", Integer.valueOf(7));
        // A timestamp the caller puts in is kept: "timestamp" still reads "99" after the Action is
        // built.
        params.put("timestamp", "99");
        Action action = new Action(ActionType.GET_AD, params);
        action.setActionCounter(3);
        // The counter goes under "id", and a second call replaces it, so "4" is left.
        action.setActionCounter(4);

        assertEquals("1", params.get("flag"));
        assertEquals("0", params.get("off"));
        assertEquals("2.5", params.get("size"));
        assertEquals("1234", params.get("when"));
        assertEquals("7", params.get("count"));
        // GET_AD goes out under "action" as code 30 and selects the Ads endpoint.
        assertEquals("30", params.get("action"));
        assertEquals("99", params.get("timestamp"));
        assertEquals("4", params.get("id"));
        assertEquals(Endpoint.Ads, action.getEndpoint());
        // With no timestamp given, the Action puts one in itself, stored as a String like every
        // other value.
        assertEquals(String.class, new Action(ActionType.SESSION_START, new Action.Params()).params.get("timestamp").getClass());
    }

    @Test
    public void codeLookupAndListenerCallbacks() {
        assertSame(ActionType.REQUEST_AD_BODY, ActionType.fromValue(82));
        // Code 31 maps to no type, so the lookup gives null.
        assertNull(ActionType.fromValue(31));

        final Object[] seen = new Object[2];
        Action.ActionListener<String> listener = new Action.ActionListener<String>("requester") {
            @Override
            public void onActionRequestCompleted(String requester, Response response) {
                seen[0] = requester;
            }

            @Override
            public void onActionRequestFailed(String requester, FuseError error) {
                seen[1] = requester + ":" + error;
            }
        };
        // The one-argument calls pass along the requester given to the constructor; a null error
        // reaches the callback as a value that prints as UNDEFINED.
        listener.onActionRequestCompleted((Response) null);
        listener.onActionRequestFailed((FuseError) null);
        assertEquals("requester", seen[0]);
        assertEquals("requester:UNDEFINED", seen[1]);
    }
}
