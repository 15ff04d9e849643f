package com.alsator.p865.valueObjects;

import java.util.Objects;

/**
 * Content search. Its children are the results for the current term.
 */
public class ContainerSearch extends ContainerFolder {

    // Constructor
    public ContainerSearch() {
        super();
    }

    // Properties
    public static final String PropertyTerm = "term";
    private String _term;
    public String getTerm() {
        return _term;
    }
    /**
     * Sends "term" only when the value changes, including a change to or from null.
     */
    public void setTerm(String value) {
        String oldValue = _term;
        if (!Objects.equals(value, oldValue)) {
            _term = value;
            notify(PropertyTerm, oldValue, value);
        }
    }
}
