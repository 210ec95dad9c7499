/*
 * Builds one HTTP request, sends it through AsyncHttpClient and maps the JSON reply with Jackson.
 * Each chain method such as url, GET, POST or as writes its choice into the current builder and
 * then returns a fresh copy carrying every field, so a call reads
 * DroidRest.Builder().url(...).GET().as(...).withCallback(...). withCallback checks the URL,
 * stores the callback and calls connect, which picks the client call by method. The inner
 * TextHttpResponseHandler then turns the reply text into an object through getResultObject and
 * hands it, or any error, to the RequestResponse callback.
 */
package solutions.rty.droidrestapi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public final class DroidRestBuilder {

    private final AsyncHttpClient mHttpClient;

    /**
     * Method codes kept in mRequestMethod and matched in connect; GET is the default when no
     * method call is made.
     */
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int PUT = 2;
    private static final int DELETE = 3;

    private int mRequestMethod = GET;
    private String mPathUrl;
    private Class<?> mTargetClass;
    private TypeReference<?> mTargetTypeReference;
    /**
     * Tells getResultObject whether to read with mTargetClass or mTargetTypeReference; null leaves
     * the reply undecoded.
     */
    private RESULT mResultType;
    private StringEntity mBodyRequest;

    private HashMap<String, String> mHeaders;

    public enum RESULT {JSONOBJECT, JSONARRAY}

    private RequestResponse mResponseCallback;

    public DroidRestBuilder() {
        mHttpClient = new AsyncHttpClient();

    }
    /**
     * Copies every request setting but creates its own AsyncHttpClient, so each copy also has its
     * own response handler; the headers map reference is shared with the source.
     */
    public DroidRestBuilder(DroidRestBuilder builder) {
        mHttpClient = new AsyncHttpClient();

        mPathUrl = builder.mPathUrl;
        mRequestMethod = builder.mRequestMethod;
        mTargetClass = builder.mTargetClass;
        mTargetTypeReference = builder.mTargetTypeReference;
        mResultType = builder.mResultType;
        mBodyRequest = builder.mBodyRequest;
        mHeaders = builder.mHeaders;

    }

    /**
     * The choice lands on this builder and on the returned copy; chaining continues on the copy.
     */
    public DroidRestBuilder GET(){
        mRequestMethod = GET;
        return new DroidRestBuilder(this);

    }

    /**
     * The body is serialized now, so later changes to requestBody are not sent; a failed
     * serialization throws IllegalArgumentException.
     */
    public DroidRestBuilder POST(Object requestBody){
        mRequestMethod = POST;
        mBodyRequest = generateBodyRequest(requestBody);
        return new DroidRestBuilder(this);
    }

    /**
     * Sends whatever mBodyRequest already holds, and only POST sets that field.
     */
    public DroidRestBuilder PUT(){
        mRequestMethod = PUT;
        return new DroidRestBuilder(this);

    }

    public DroidRestBuilder DELETE(){
        mRequestMethod = DELETE;
        return new DroidRestBuilder(this);
    }

    public DroidRestBuilder url(String pathUrl){
        mPathUrl = pathUrl;
        return new DroidRestBuilder(this);
    }

    /**
     * Reads the reply as one instance of classTarget; a later as(TypeReference) call overrides
     * this because both overloads write mResultType.
     */
    public DroidRestBuilder as(Class classTarget){
        mTargetClass = classTarget;
        mResultType = RESULT.JSONOBJECT;
        return new DroidRestBuilder(this);
    }

    /**
     * Meant for generic targets such as a list of beans, whose element type a raw Class cannot
     * carry.
     */
    public DroidRestBuilder as(TypeReference typeToken){
        mTargetTypeReference = typeToken;
        mResultType = RESULT.JSONARRAY;
        return new DroidRestBuilder(this);
    }

    /**
     * Throws IllegalArgumentException when serialization or encoding fails.
     */
    private StringEntity generateBodyRequest(Object bodyRequest){
        StringEntity entity = null;
        try {
            String bodyJson = new ObjectMapper().writeValueAsString(bodyRequest);
            entity = new StringEntity(bodyJson, "UTF-8");
            // connect also passes "application/json" as the content type to the client call.
            entity.setContentType(new BasicHeader("Content-Type","application/json"));

        } catch (JsonProcessingException|UnsupportedEncodingException e) {
            throw new IllegalArgumentException("request body could not be serialized.", e);
        }
        return entity;
    }

    /**
     * Only the URL is checked; without any as call a successful reply gives a null result.
     */
    public void withCallback(RequestResponse callback){
        if (mPathUrl == null) {
            throw new IllegalArgumentException("path url must not be null.");
        }

        // Stored before connect because the handler reads mResponseCallback only when the reply
        // arrives; a null callback still sends the request but drops the outcome.
        mResponseCallback = callback;
        connect();
    }

    private void connect(){
        // mRequestMethod is only ever set to one of the four constants, so one branch runs.
        switch (mRequestMethod){
            case GET:
                mHttpClient.get(null, mPathUrl, mResponseHandler);
                break;
            case POST:
                mHttpClient.post(null, mPathUrl, mBodyRequest,"application/json", mResponseHandler);
                break;
            case PUT:
                mHttpClient.put(null, mPathUrl, mBodyRequest, "application/json", mResponseHandler);
                break;
            case DELETE:
                mHttpClient.delete(null, mPathUrl, mResponseHandler);
                break;
        }
    }

    /**
     * Runs when the reply arrives, after withCallback has returned.
     */
    private TextHttpResponseHandler mResponseHandler = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if(mResponseCallback!=null){
                mResponseCallback.onRequestError(responseString, throwable);
            }

        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            if(mResponseCallback!=null){
                try {
                    mResponseCallback.onRequestSuccess(getResultObject(responseString));
                } catch (IOException e) {
                    // A body Jackson cannot map to the target is reported as an error with the raw
                    // text, so onRequestSuccess gets only a decoded object or null.
                    mResponseCallback.onRequestError(responseString, e);
                }
            }
        }
    };

    /**
     * Example: after as(User.class) the reply {"name":"a"} becomes a User; after as(new
     * TypeReference<List<User>>(){}) a reply [{"name":"a"}] becomes a one-element List of User.
     */
    private Object getResultObject(String responseString) throws IOException{

        if (mResultType == null) {
            return null;
        }
        switch (mResultType){
            case JSONOBJECT:
                return new ObjectMapper().readValue(responseString, mTargetClass);
            case JSONARRAY:
                return new ObjectMapper().readValue(responseString, mTargetTypeReference);
        }
        // Needed because the switch has no default branch; with the two RESULT values it is not
        // reached.
        return null;
    }

}
