package jalredor;

/**
 * Request message. The response, the converter data source and the context are plain fields, not
 * properties, so they are never sent.
 */
public class FTRequest extends FTMessage {

    private FTResponse _response;
    private FTMessageConverterDataSource _messageConverterDataSource;
    private Object _context;

    public FTRequest() {
        super();
    }

    public FTResponse getResponse() {
        return _response;
    }

    public void setResponse(FTResponse response) {
        this._response = response;
    }

    public FTMessageConverterDataSource getMessageConverterDataSource() {
        return _messageConverterDataSource;
    }

    public void setMessageConverterDataSource(FTMessageConverterDataSource messageConverterDataSource) {
        this._messageConverterDataSource = messageConverterDataSource;
    }

    public Object getContext() {
        return _context;
    }

    public void setContext(Object context) {
        this._context = context;
    }

}
