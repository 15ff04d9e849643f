/*
 * Checks FTMessageConverter in both directions. Outgoing, a login request becomes a JSON object
 * holding only its sent properties plus a ClassIdentifier naming its class, and client-side fields
 * set on the request do not appear. Incoming, the ClassIdentifier picks which object the
 * converter's data source creates, and nested objects such as projects are built the same way. A
 * reply containing nulls is read and can be written back out.
 */
package jalredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alsator.p865.valueObjects.RequestLogin;
import com.alsator.p865.valueObjects.RequestUser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jalredor.valueObjects.FTResponseUser;

import org.junit.Test;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The login request as the backend receives it, and its reply turned back into the reply classes.
 */
public class FTMessageConverterTest {

    @Test
    public void requestIsSentAsItsPropertiesWithClassIdentifier() {
        RequestLogin request = new RequestLogin();
        request.setIdentifier("anna");
        request.setPassword("secret");
        // Client-side state that is not sent
        request.setContext(new File("/tmp/photo"));
        request.setResponse(new FTResponse());
        request.setMessageConverterDataSource(classIdentifier -> null);
        PropertyChangeListener listener = evt -> { };
        request.addPropertyChangeListener("Password", listener);
        // isListener must report the listener, so it is really held by the request, yet it must
        // still stay out of the JSON.
        assertTrue(request.isListener(listener));

        String json = new FTMessageConverter().convertMessageToString(request);

        JsonObject sent = JsonParser.parseString(json).getAsJsonObject();
        // The key set must match exactly: nothing is sent besides these three keys.
        assertEquals(new HashSet<>(Arrays.asList("ClassIdentifier", "Identifier", "Password")), sent.keySet());
        assertEquals("RequestLogin", sent.get("ClassIdentifier").getAsString());
        assertEquals("anna", sent.get("Identifier").getAsString());
        assertEquals("secret", sent.get("Password").getAsString());
    }

    @Test
    public void replyIsBuiltThroughTheDataSource() {
        FTMessageConverter converter = new FTMessageConverter();
        converter.setDataSource(classIdentifier -> {
            // ResponseUser and ResponseProject are inner classes, so each one needs an enclosing
            // RequestUser instance.
            if (classIdentifier.equals("ResponseUser")) return new RequestUser().new ResponseUser();
            if (classIdentifier.equals("ResponseProject")) return new RequestUser().new ResponseProject();
            return null;
        });

        // The element in the Projects array carries its own ClassIdentifier, so it is built
        // through the same data source.
        FTMessage reply = converter.convertStringToMessage("{\"ClassIdentifier\":\"ResponseUser\",\"StatusCode\":0,\"UserId\":5,"
                + "\"Identifier\":\"u-5\",\"Projects\":[{\"ClassIdentifier\":\"ResponseProject\",\"ProjectId\":3,\"Name\":\"Expo\"}]}");

        assertTrue(reply instanceof RequestUser.ResponseUser);
        RequestUser.ResponseUser user = (RequestUser.ResponseUser) reply;
        // StatusCode reads as a boxed Integer, while UserId is compared as a plain number.
        assertEquals(Integer.valueOf(0), user.getStatusCode());
        assertEquals(5, user.getUserId());
        assertEquals("u-5", user.getIdentifier());
        assertEquals(1, user.getProjects().size());
        RequestUser.ResponseProject project = user.getProjects().get(0);
        assertEquals(Integer.valueOf(3), project.getProjectId());
        assertEquals("Expo", project.getName());
    }

    @Test
    public void replyWithNullsAndMailIsReadAndSentBack() {
        FTMessageConverter converter = new FTMessageConverter();
        // No data source is set here, yet "FTResponseUser" still yields an FTResponseUser, so the
        // converter resolves this class name without one.
        FTMessage reply = converter.convertStringToMessage("{\"ClassIdentifier\":\"FTResponseUser\",\"LoginIdentifier\":\"anna\","
                + "\"Mail\":\"anna@example.org\",\"Tags\":[\"a\",null],\"Extra\":{\"Note\":null}}");

        FTResponseUser user = (FTResponseUser) reply;
        assertEquals("anna@example.org", user.getMail());
        // A property that is absent from the JSON reads as null.
        assertNull(user.getPropertyDouble("Latitude"));
        JsonObject sent = JsonParser.parseString(converter.convertMessageToString(user)).getAsJsonObject();
        // The null inside Tags is kept when the reply is written back, so the array still has two
        // entries.
        assertEquals(2, sent.get("Tags").getAsJsonArray().size());
        assertEquals("anna@example.org", sent.get("Mail").getAsString());
    }
}
