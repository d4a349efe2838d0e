/*
 * Computes OAuth 1.0-style request signatures with the net.oauth library. The client holds the
 * consumer key and secret, plus an optional token, token secret and verifier that are set through
 * setters before signing. signRequest builds the full oauth_* parameter list from that state and
 * the caller's extra parameters, signs it, and returns the nonce, timestamp and signature. The
 * caller supplies the timestamp and must send the returned nonce and timestamp with the request,
 * because the signature covers them. The three enums map their constants to the strings written
 * into parameters and the HTTP method.
 */
package com.lge.oauth;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.signature.OAuthSignatureMethod;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OAuthClient {
	public enum OAuthVersion { 
		V1_0, V2_0;
		
		/**
		 * toString looks names up by ordinal, so the array must list the constants in declaration
		 * order. A constant added without a matching name would throw
		 * ArrayIndexOutOfBoundsException.
		 */
		private static final String names[] = { "1.0", "2.0" };
		@Override
		public String toString() { return names[this.ordinal()]; };
	}
	public enum SignatureMethod {
		PLAINTEXT, HMAC_SHA1, RSA_SHA1;
		
		private static final String names[] = { "PLAINTEXT", "HMAC-SHA1", "RSA-SHA1" };
		@Override
		public String toString() { return names[this.ordinal()]; };
	}
	public enum HttpMethod {
		GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH;
		
		private static final String names[] = { "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH" };
		@Override
		public String toString() { return names[this.ordinal()]; };
	}
	
	/**
	 * With these defaults the parameters carry oauth_version "1.0" and oauth_signature_method
	 * "HMAC-SHA1".
	 */
	private OAuthVersion version = OAuthVersion.V1_0;
    private SignatureMethod signatureMethod = SignatureMethod.HMAC_SHA1;
    
    private String consumerKey = null;
    private String consumerSecret = null;
    private String token = null;
    private String tokenSecret = null;
    private String verifier = null;
    
    
    public OAuthClient(String consumerKey, String consumerSecret) {
    	this.consumerKey = consumerKey;
    	this.consumerSecret = consumerSecret;
    }

    
    /**
     * The nonce is the decimal text of System.nanoTime(), for example "83214567890123".
     */
    private String generateNonce() {
        return "" + System.nanoTime();
    }

	/**
	 * The nonce stored in the result is the same one placed in oauth_nonce, so the caller sends
	 * exactly the value that was signed.
	 */
	public SignResult signRequest(HttpMethod httpMethod, String url, String callback, HashMap<String, String> params, String timestamp) {
		SignResult result = new SignResult();
		result.timestamp = timestamp;
		result.nonce = generateNonce();
	
		List<OAuth.Parameter> oauthParams = new ArrayList<OAuth.Parameter>();
    	oauthParams.add(new OAuth.Parameter("oauth_consumer_key", consumerKey));
    	oauthParams.add(new OAuth.Parameter("oauth_nonce", result.nonce));
    	oauthParams.add(new OAuth.Parameter("oauth_signature_method", signatureMethod.toString()));
    	oauthParams.add(new OAuth.Parameter("oauth_timestamp", result.timestamp));
    	oauthParams.add(new OAuth.Parameter("oauth_version", version.toString()));
    	// Extra parameters are added in HashMap iteration order. A null map just means no extras.
    	if( params != null ) {
	    	for(String key : params.keySet()) {
	    		oauthParams.add(new OAuth.Parameter(key, params.get(key)));
	    	}
	    }
    	// Callback, verifier and token are added only when they are non-null, so an absent value
    	// is left out rather than sent empty.
    	if( callback != null ) {
    		oauthParams.add(new OAuth.Parameter("oauth_callback", callback));
	    }
    	if( verifier != null ) {
    		oauthParams.add(new OAuth.Parameter("oauth_verifier", verifier));
	    }
    	if( token != null ) {
    		oauthParams.add(new OAuth.Parameter("oauth_token", token));
	    }
    	
    	// The callback is also handed to the consumer as its callback URL, and no service provider
    	// is given.
    	OAuthConsumer consumer = new OAuthConsumer(callback, consumerKey, consumerSecret, null);
    	OAuthMessage request = new OAuthMessage(httpMethod.toString(), url, oauthParams);
		OAuthAccessor accessor = new OAuthAccessor(consumer);
	    
		try {
			// newSigner picks the implementation from the message's oauth_signature_method. For
			// HMAC-SHA1 the key combines the consumer secret with the token secret, which may be
			// null before a token exists.
			OAuthSignatureMethod signer = OAuthSignatureMethod.newSigner(request, accessor);
	    	signer.setTokenSecret(tokenSecret);
	    	signer.sign(request);
	    	// sign() adds oauth_signature to the message, and getSignature reads it back.
	    	result.signature = request.getSignature();
	    	
	    	return result;
		} catch(IOException e) {
			e.printStackTrace();
		} catch(OAuthException e) {
			e.printStackTrace();
		} catch(URISyntaxException e) {
			e.printStackTrace();
		}
		
		return null;
    }
	public static class SignResult {
		public String nonce = null;
		public String timestamp = null;
		public String signature = null;
	}
	
	public String getToken() {
		return token;
	}
	
	
	public void setSignatureMethod(SignatureMethod signatureMethod) {
		this.signatureMethod = signatureMethod;
	}
	public void setVersion(OAuthVersion version) {
		this.version = version;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getVerifier() {
		return verifier;
	}
	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}
	public String getConsumerKey() {
		return consumerKey;
	}
	public void setVerifier(String verifier) {
		this.verifier = verifier;
	}
}
