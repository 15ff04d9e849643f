/*
 * Holds named values in a HashMap and reports each effective change through notify from
 * FTObservable. setProperty normalises values before storing them, and the typed getters cast them
 * back.
 */
package jalredor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FTProperties extends FTObservable {

    private HashMap<String, Object> _properties;

	public FTProperties() {
        _properties = new HashMap<String, Object>();
	}

	public Map<String, Object> getProperties() {
        return _properties;
	}

    public Object getProperty(String key) {
        if (_properties.containsKey(key))
            return _properties.get(key);

        return null;
    }

    /**
     * Does nothing when the value is unchanged by equals or both values are null, and a null value
     * removes the key. Long and Short values are stored as Double, for example 7L as 7.0, which
     * getPropertyLong reads back through longValue.
     */
    public void setProperty(String key, Object newValue) {
        Object oldValue = getProperty(key);
        if (oldValue == null && newValue == null)
            return;

        if (newValue != null && oldValue != null && newValue.equals(oldValue))
            return;

        if (newValue == null) {
            _properties.remove(key);
        } else {
            if (!(newValue instanceof Integer)) {
                if (newValue instanceof Long)
                    newValue = (double)(Long)newValue;
                else if (newValue instanceof Short)
                    newValue = (double)(Short)newValue;
            }

            _properties.put(key, newValue);
        }

        notify(key, oldValue, newValue);
    }

    public String getPropertyString(String key) {
        return (String)getProperty(key);
    }

    public Date getPropertyDate(String key) {
        return (Date)getProperty(key);
    }

    public Integer getPropertyInteger(String key) {
    	Object value = getProperty(key);
    	if (value == null)
    		return null;
    	
    	// A Double, as parsed from JSON, is truncated, so 3.9 gives 3.
    	return value instanceof Double? ((Double)value).intValue() : (Integer)value;
    }

    public Long getPropertyLong(String key) {
    	Object value = getProperty(key);
    	if (value == null)
    		return null;

    	return value instanceof Double? ((Double)value).longValue() : (Long)value;
    }

    public Double getPropertyDouble(String key) {
        return (Double)getProperty(key);
    }

    public boolean getPropertyBoolean(String key) {
        Boolean value = (Boolean)getProperty(key);
        // A missing key reads as false.
        return value == null ? false : value;
    }

}
