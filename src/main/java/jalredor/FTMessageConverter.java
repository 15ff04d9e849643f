/*
 * Converts FTMessage object graphs to and from JSON text with Gson. To serialise, complexToSimple
 * flattens FTProperties into their property maps, arrays and lists into ArrayLists, and maps into
 * new HashMaps, and Gson then writes the result. To parse, Gson builds generic LinkedTreeMaps and
 * lists, and simpleToComplex turns each map that has a "ClassIdentifier" into an FTMessage,
 * choosing the class through the optional data source or by name. The static helpers walk a
 * message tree to collect every nested FTProperties.
 */
package jalredor;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FTMessageConverter {

    /**
     * Optional; when set, it is asked first for each ClassIdentifier.
     */
    private FTMessageConverterDataSource _dataSource;
    private Gson _gson;

	public FTMessageConverter() {
        _gson = new Gson();
	}

	public String convertMessageToString(FTMessage message) {
        Object simpleMessage = complexToSimple(message);
        return _gson.toJson(simpleMessage);
	}

	public FTMessage convertStringToMessage(String jsonText) {
		return (FTMessage)convertStringToMessage(jsonText, FTMessage.class);
	}

	/**
	 * Returns null for null or empty text and for a root that is not an expectedClass; for
	 * example, a top-level JSON array becomes an ArrayList and fails the FTMessage check.
	 */
	public Object convertStringToMessage(String jsonText, Class<?> expectedClass) {
		Object message = null;

        if (jsonText == null || jsonText.equals(""))
            return message;

        // Gson with Object.class yields LinkedTreeMap for objects, ArrayList for arrays, and
        // Double for every number, so 5 comes back as 5.0.
        Object simpleObj = _gson.fromJson(jsonText, Object.class);
        message = simpleToComplex(simpleObj);

        if (!expectedClass.isInstance(message))
            return null;

        return message;
	}

	private Object simpleToComplex(Object simpleObject) {
        Object message;
        if (simpleObject instanceof LinkedTreeMap) {

            LinkedTreeMap<String, Object> simpleDictionary = (LinkedTreeMap<String, Object>)simpleObject;

            Map<String, Object> properties = new HashMap<String, Object>();
            // A map without "ClassIdentifier" becomes a plain HashMap of converted values.
            message = properties;

            FTMessage simpleMessage = null;
            // The key is copied into the message too, because the loop below copies every key.
            String className = (String)simpleDictionary.get("ClassIdentifier");
            if (className != null) {
                // advanced conversion
                if (_dataSource != null) {
                    simpleMessage = _dataSource.createMessageForClassIdentifier(className);
                }
                if (simpleMessage == null) {

                    Object instance = null;

                    Class<?> messageClass = null;
                    // Lookup tries package "jalredor" first, then "jalredor.valueObjects". newInstance
                    // needs an accessible no-argument constructor.
                    try {
                        messageClass = Class.forName("jalredor." + className);
                    } catch (Exception e) {
                        // ignore
                    }
                    if (messageClass == null) {
                        try {
                            messageClass = Class.forName("jalredor.valueObjects." + className);
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    if (messageClass != null) {
                        try {
                            // Needs an accessible no-argument constructor; any failure leaves
                            // instance null.
                            instance = messageClass.newInstance();
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    // A class that is found but is not an FTMessage falls back to a plain
                    // FTMessage.
                    if (instance != null && instance instanceof FTMessage) {
                        simpleMessage = (FTMessage)instance;
                    }
                }

                // if no ftmessage is found at all, a new ftmessage will be created
                if (simpleMessage == null)
                    simpleMessage = new FTMessage();

                message = simpleMessage;
                properties = simpleMessage.getProperties();
            }

            for (String key : simpleDictionary.keySet()) {
                Object value = simpleDictionary.get(key);
                value = simpleToComplex(value);

                // Goes through FTProperties.setProperty, so observers are notified and the value
                // normalisation there applies.
                if (simpleMessage != null)
                    simpleMessage.setProperty(key, value);
                else
                    properties.put(key, value);
            }
        } else if (simpleObject instanceof List<?>) {

            List<Object> simpleArray = (List<Object>)simpleObject;

            List<Object> messageArray = new ArrayList<Object>();
            message = messageArray;

            for (int i = 0; i < simpleArray.size(); i++)
                messageArray.add(simpleToComplex(simpleArray.get(i)));
        } else {
            // Strings, Doubles, Booleans and nulls pass through unchanged.
            message = simpleObject;
        }

        return message;
	}

	private Object complexToSimple(Object complexObject) {
        if (complexObject instanceof FTProperties) {

            FTProperties messageProperties = (FTProperties)complexObject;
            // The property map is then flattened by the Map branch.
            return complexToSimple(messageProperties.getProperties());
        } else if (complexObject instanceof List<?>) {

            List<Object> messageArray = (List<Object>)complexObject;

            List<Object> simpleArray = new ArrayList<Object>();
            for (int i = 0; i < messageArray.size(); i++)
                simpleArray.add(complexToSimple(messageArray.get(i)));

            return simpleArray;
        } else if (complexObject != null && complexObject.getClass().isArray()) {

            List<Object> simpleArray = new ArrayList<Object>();

            for (int i = 0; i < Array.getLength(complexObject); i++)
                simpleArray.add(complexToSimple(Array.get(complexObject, i)));

            return simpleArray;
        } else if (complexObject instanceof Map<?, ?>) {

        	// The map must be a HashMap with String keys, or these casts throw ClassCastException.
        	HashMap<String, Object> messageDictionary = (HashMap<String, Object>)complexObject;

            Map<String, Object> simpleDictionary = new HashMap<String, Object>();
            for (Object key : messageDictionary.keySet()) {
                simpleDictionary.put((String)key, complexToSimple(messageDictionary.get(key)));                
            }

            return simpleDictionary;
        } else {
            return complexObject;
        }
    }

    /**
     * Returns the root first and then its nested messages in depth-first order.
     */
    public static ArrayList<FTProperties> getAllMessagesFromParent(FTProperties message) {
        ArrayList<FTProperties> messages = new ArrayList<FTProperties>();
        addAllMessagesFromParent(message, messages);
        return messages;
    }

    /**
     * Values that are not FTProperties are skipped. Only arrays and maps are searched, not lists,
     * and a message reachable by two paths is added once per path.
     */
    public static void addAllMessagesFromParent(Object container, ArrayList<FTProperties> messages) {
        if (container == null)
            return;

        if (!(container instanceof FTProperties))
            return;

        FTProperties message = (FTProperties)container;

        messages.add(message);

        for (Object value : message.getProperties().values()) {

            if (value instanceof FTProperties) {

                addAllMessagesFromParent(value, messages);
            } else if (value.getClass().isArray()) {

                for (int i = 0; i < Array.getLength(value); i++)
                	addAllMessagesFromParent(Array.get(value, i), messages);
            } else if (value instanceof Map<?, ?>) {

            	HashMap<String, Object> dictionary = (HashMap<String, Object>)value;

                for (Object key : dictionary.keySet())
                	addAllMessagesFromParent(dictionary.get(key), messages);
            }
        }
    }

    public FTMessageConverterDataSource getDataSource() {
        return this._dataSource;
    }

    public void setDataSource(FTMessageConverterDataSource dataSource) {
        this._dataSource = dataSource;
    }

}
