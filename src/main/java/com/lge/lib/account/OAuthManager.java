/*
 * Runs an OAuth 1.0 sign-in flow and signed account-server calls over one shared OAuthClient that
 * holds the consumer credentials and the current token, secret and verifier. initialize must run
 * first, since every request path touches oauthClient. requestToken stores a request token on the
 * client, and getAccessToken then trades a verifier for an access token that replaces it;
 * setAccessToken can load a saved pair instead. Each public call fills a header map, hands it to
 * an apply*Headers method that signs it and swaps its contents for a single Authorization header,
 * adds fixed headers, and sends it through connectionPool. A JSON "status" of 1 means success; any
 * other status is copied into the response by applyResponse.
 */
package com.lge.lib.account;

import android.content.Context;
import android.net.Uri;

import com.lge.lib.account.Responses.BaseResponse;
import com.lge.lib.account.Responses.EmpSession;
import com.lge.lib.account.Responses.EmptyResponse;
import com.lge.lib.account.Responses.OAuthRequestToken;
import com.lge.lib.account.Responses.OAuthToken;
import com.lge.lib.account.Responses.ServiceItem;
import com.lge.lib.account.Responses.ServiceList;
import com.lge.lib.account.Responses.UserInfo;
import com.lge.lib.account.Responses.UserInfo.SubscriptionId;
import com.lge.lib.logging.Logger;
import com.lge.lib.common.HttpMethod;
import com.lge.lib.http.connection.ConnectionPool;
import com.lge.lib.http.connection.HttpConnection;
import com.lge.lib.http.connection.HttpResponse;
import com.lge.lib.json.JsonArrayWrapper;
import com.lge.lib.json.JsonObjectWrapper;
import com.lge.lib.http.error.HttpException;
import com.lge.oauth.OAuthClient;
import com.lge.oauth.ServerClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class OAuthManager {
	/**
	 * Null until initialize. Its token and secret change with requestToken, getAccessToken and
	 * setAccessToken, and every later signature uses whatever it holds at that moment.
	 */
	private OAuthClient oauthClient = null;

	/**
	 * Host for request_token only, read through getAuthHost; only initialize sets it.
	 */
	private String apServerHost = null;
	/**
	 * Host for access_token, revoke_token and the /users calls, read through getApiEndPoint; it
	 * stays null until setHostName gets a non-null value.
	 */
	private String apiEndPoint = null;
	private String appKey = null;

	private ConnectionPool connectionPool = null;
	private ServerClock serverClock = null;

	public OAuthManager(Context context) {
		// serverClock supplies the timestamp for every signature through getServerTime.
		serverClock = new ServerClock("https://account-server.example");
		connectionPool = new ConnectionPool();
	}

	// Copies the error fields of a failed call into the response.
	private BaseResponse applyResponse(BaseResponse response,
			JsonObjectWrapper json) {
		// Both arguments must be non-null or the result is null, and callers cast that result
		// straight back to their own response type.
		if ((response == null) || (json == null)) {
			response = null;
		} else {
			// -100 stands in when the body has no status, so it can never be mistaken for the
			// success value 1.
			response.status = json.optInt("status", -100);
			response.message = json.optString("message", null);
			response.lgOAuthErrorCode = json.optString(
					"lgoauth_error_code", null);
			response.type = json.optString("type", null);
			response.value = json.optString("value", null);
			response.dump();
		}
		return response;
	}

	/**
	 * Clears the token, secret and verifier first so that a token left over from an earlier flow
	 * is not folded into the request-token signature. Signing failures are logged, not thrown, and
	 * the caller goes on to send its request.
	 */
	private void applyRequestTokenHeaders(HashMap<String, Object> headerParams) {
		Logger.debug("loadOAuthRequestTokenHeaderParams");

		oauthClient.setToken(null);
		oauthClient.setTokenSecret(null);
		oauthClient.setVerifier(null);
		oauthClient.setVersion(OAuthClient.OAuthVersion.V1_0);

		HashMap<String, String> params = new HashMap<String, String>();
		// Each non-null value becomes a signed string parameter; for example {country_code="KR",
		// service_scope=2} yields {country_code="KR", service_scope="2"}, and null values are
		// dropped.
		Iterator<String> iterator = headerParams.keySet().iterator();

		while (iterator.hasNext()) {
			String key = iterator.next();
			if (headerParams.get(key) != null) {
				params.put(key, String.valueOf(headerParams.get(key)));
			}
		}

		try {
			String url = "https://" + getAuthHost() + "/oauth1/request_token";
			// The same callback string goes to the signer and into the header. The server rebuilds
			// the signature from the header values, so the two must match.
			OAuthClient.SignResult result = oauthClient.signRequest(
					OAuthClient.HttpMethod.POST, url,
					"callback://lgaccount_oauth_callback", params,
					serverClock.getServerTime());

			StringBuilder stringBuilder = new StringBuilder();
			// Builds a header such as OAuth
			// oauth_callback=...,oauth_consumer_key=...,oauth_version=1.0 with unquoted key=value
			// pairs in alphabetical order, and appends no oauth_token because the token was
			// cleared above.
			stringBuilder
					.append("OAuth ")
					.append(oauthHeaderParam("oauth_callback",
							"callback://lgaccount_oauth_callback"))
					.append(",")
					.append(oauthHeaderParam("oauth_consumer_key",
							oauthClient.getConsumerKey()))
					.append(",")
					.append(oauthHeaderParam("oauth_nonce", result.nonce))
					.append(",")
					.append(oauthHeaderParam("oauth_signature",
							result.signature))
					.append(",")
					.append(oauthHeaderParam("oauth_signature_method",
							"HMAC-SHA1"))
					.append(",")
					.append(oauthHeaderParam("oauth_timestamp", result.timestamp))
					.append(",")
					.append(oauthHeaderParam("oauth_version", "1.0"));

			// Removes the signing inputs so they are not also sent as headers. Callers must add
			// their own headers after this returns, or this clear would erase them.
			headerParams.clear();
			headerParams.put("Authorization", stringBuilder.toString());

			Logger.debug("oauth_callback = "
					+ "callback://lgaccount_oauth_callback");
			Logger.debug("oauth_consumer_key = " + oauthClient.getConsumerKey());
			Logger.debug("oauth_nonce = " + result.nonce);
			Logger.debug("oauth_signature = " + result.signature);
			Logger.debug("oauth_signature_method = " + "HMAC-SHA1");
			Logger.debug("oauth_timestamp = " + result.timestamp);
			Logger.debug("oauth_version = " + "1.0");
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	private void applyResourceHeaders(HashMap<String, Object> headerParams,
			String endpoint, OAuthClient.HttpMethod verb) {
		Logger.debug("loadOAuthRequestResourceHeaderParams");

		HashMap<String, String> params = new HashMap<String, String>();
		Iterator<String> iterator = headerParams.keySet().iterator();

		while (iterator.hasNext()) {
			String key = iterator.next();
			if (headerParams.get(key) != null) {
				params.put(key, String.valueOf(headerParams.get(key)));
			}
		}

		// These are set on every call because oauthClient is shared and an earlier access-token
		// signing may have left a verifier on it.
		oauthClient.setVersion(OAuthClient.OAuthVersion.V1_0);
		oauthClient.setSignatureMethod(OAuthClient.SignatureMethod.HMAC_SHA1);
		oauthClient.setVerifier(null);

		try {
			String url = "https://" + getApiEndPoint() + endpoint;
			// A null callback keeps oauth_callback out of the signature, which matches the header
			// below that omits it.
			OAuthClient.SignResult result = oauthClient.signRequest(verb, url, null, params,
					serverClock.getServerTime());

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder
					.append("OAuth ")
					.append(oauthHeaderParam("oauth_consumer_key",
							oauthClient.getConsumerKey()))
					.append(",")
					.append(oauthHeaderParam("oauth_nonce", result.nonce))
					.append(",")
					.append(oauthHeaderParam("oauth_signature",
							result.signature))
					.append(",")
					.append(oauthHeaderParam("oauth_signature_method",
							"HMAC-SHA1"))
					.append(",")
					.append(oauthHeaderParam("oauth_timestamp", result.timestamp))
					.append(",")
					.append(oauthHeaderParam("oauth_token",
							oauthClient.getToken()))
					.append(",")
					.append(oauthHeaderParam("oauth_version", "1.0"));

			headerParams.clear();
			headerParams.put("Authorization", stringBuilder.toString());

			Logger.debug("oauth_consumer_key = " + oauthClient.getConsumerKey());
			Logger.debug("oauth_nonce = " + result.nonce);
			Logger.debug("oauth_signature = " + result.signature);
			Logger.debug("oauth_signature_method = " + "HMAC-SHA1");
			Logger.debug("oauth_timestamp = " + result.timestamp);
			// The token is masked in logs: "****" when one is set, "null" when none is.
			Logger.debug("oauth_token = "
					+ (oauthClient.getToken() != null ? "****" : null));
			Logger.debug("oauth_version = " + "1.0");
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * This is the same literal that applyRequestTokenHeaders signs and sends as oauth_callback, so
	 * both places must change together.
	 */
	public static String getCallbackUrl() {
		return "callback://lgaccount_oauth_callback";
	}

	// Reports a missing key or value but still builds the pair.
	private String oauthHeaderParam(String key, String value) {
		if ((key == null) || (value == null)) {
			try {
				throw new Exception("invalid OAuth Header value");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return key + "=" + value;
	}

	/**
	 * The verifier reaches the signature only through the client, since the map is passed as null
	 * parameters. The request token and secret that requestToken stored on the client sign this
	 * exchange.
	 */
	private void applyAccessTokenHeaders(HashMap<String, Object> headerParams) {
		Logger.debug("loadOAuthAccessTokenHeaderParams");

		// getAccessToken puts a String under this key before calling, so the cast holds.
		oauthClient.setVerifier((String) headerParams.get("oauth_verifier"));
		try {
			String url = "https://" + getApiEndPoint() + "/oauth1/access_token";
			OAuthClient.SignResult result = oauthClient.signRequest(
					OAuthClient.HttpMethod.POST, url, null, null,
					serverClock.getServerTime());

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder
					.append("OAuth ")
					.append(oauthHeaderParam("oauth_consumer_key",
							oauthClient.getConsumerKey()))
					.append(",")
					.append(oauthHeaderParam("oauth_nonce", result.nonce))
					.append(",")
					.append(oauthHeaderParam("oauth_signature",
							result.signature))
					.append(",")
					.append(oauthHeaderParam("oauth_signature_method",
							"HMAC-SHA1"))
					.append(",")
					.append(oauthHeaderParam("oauth_timestamp", result.timestamp))
					.append(",")
					.append(oauthHeaderParam("oauth_token",
							oauthClient.getToken()))
					.append(",")
					.append(oauthHeaderParam("oauth_verifier",
							oauthClient.getVerifier()))
					.append(",")
					.append(oauthHeaderParam("oauth_version", "1.0"));

			headerParams.clear();
			headerParams.put("Authorization", stringBuilder.toString());

			Logger.debug("oauth_consumer_key = " + oauthClient.getConsumerKey());
			Logger.debug("oauth_nonce = " + result.nonce);
			Logger.debug("oauth_signature = " + result.signature);
			Logger.debug("oauth_signature_method = " + "HMAC-SHA1");
			Logger.debug("oauth_timestamp = " + result.timestamp);
			Logger.debug("oauth_token = "
					+ (oauthClient.getToken() != null ? "****" : null));
			Logger.debug("oauth_verifier = "
					+ (oauthClient.getVerifier() != null ? "****" : null));
			Logger.debug("oauth_version = " + "1.0");
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Clears the verifier and signs a bare POST to revoke_token with whatever token the client
	 * holds.
	 */
	private void applyRevokeTokenHeaders(HashMap<String, Object> headerParams) {
		Logger.debug("loadOauthRevokeTokenHeaderParams");

		oauthClient.setVerifier(null);
		try {
			String url = "https://" + getApiEndPoint() + "/oauth1/revoke_token";
			OAuthClient.SignResult result = oauthClient.signRequest(
					OAuthClient.HttpMethod.POST, url, null, null,
					serverClock.getServerTime());

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder
					.append("OAuth ")
					.append(oauthHeaderParam("oauth_consumer_key",
							oauthClient.getConsumerKey()))
					.append(",")
					.append(oauthHeaderParam("oauth_nonce", result.nonce))
					.append(",")
					.append(oauthHeaderParam("oauth_signature",
							result.signature))
					.append(",")
					.append(oauthHeaderParam("oauth_signature_method",
							"HMAC-SHA1"))
					.append(",")
					.append(oauthHeaderParam("oauth_timestamp", result.timestamp))
					.append(",")
					.append(oauthHeaderParam("oauth_token",
							oauthClient.getToken()))
					.append(",")
					.append(oauthHeaderParam("oauth_version", "1.0"));

			headerParams.clear();
			headerParams.put("Authorization", stringBuilder.toString());

			Logger.debug("oauth_consumer_key = " + oauthClient.getConsumerKey());
			Logger.debug("oauth_nonce = " + result.nonce);
			Logger.debug("oauth_signature = " + result.signature);
			Logger.debug("oauth_signature_method = " + "HMAC-SHA1");
			Logger.debug("oauth_timestamp = " + result.timestamp);
			Logger.debug("oauth_token = "
					+ (oauthClient.getToken() != null ? "****" : null));
			Logger.debug("oauth_version = " + "1.0");
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * A null host is ignored, so getAuthHost keeps falling back to its default.
	 */
	private void setHostNameInternal(String hostName) {
		Logger.debug("hostName = " + hostName);

		if (hostName != null) {
			this.apServerHost = hostName;
		}
	}

	/**
	 * Fails when no non-null host was ever given. The header builders catch this and only log it,
	 * while the URL line in each public method lets it reach the caller before any request is
	 * sent.
	 */
	private String getApiEndPoint() throws Exception {
		if (apiEndPoint == null) {
			throw new Exception("invalid ApiEndPoint");
		}

		Logger.debug("ApiEndPoint = " + apiEndPoint);

		return apiEndPoint;
	}

	/**
	 * The fallback host is used until initialize passes a non-null URL.
	 */
	private String getAuthHost() {
		String host = null;

		if (apServerHost == null) {
			host = "account-server.example";
		} else {
			Logger.debug("ApServer = " + this.apServerHost);
			host = apServerHost;
		}

		return host;
	}

	public EmpSession getEmpSession(int serviceId) throws Exception {
		Logger.debug("getEmpSession");

		HashMap<String, Object> headerParams = new HashMap<String, Object>();
		EmpSession response = new EmpSession();

		headerParams.put("service_id", Integer.valueOf(serviceId));
		applyResourceHeaders(headerParams, "/users/emp_session",
				OAuthClient.HttpMethod.GET);
		// These headers are added after signing because applyResourceHeaders clears the map, and
		// they stay out of the signature.
		headerParams
				.put("Content-Type", "application/x-www-form-urlencoded");
		headerParams.put("X-Device-Type", "M01");
		headerParams.put("X-Device-Platform", "ADR");
		headerParams.put("Accept", "application/json");

		String url = Uri.parse("https://" + getApiEndPoint() + "/users/emp_session")
				.buildUpon()
				.appendQueryParameter("service_id", Integer.toString(serviceId))
				.build().toString();

		HttpConnection httpConnection = connectionPool.newConnection();

		httpConnection.setHeaders(headerParams);

		HttpResponse httpResponse = httpConnection.request(HttpMethod.GET, url);

		if (httpResponse == null) {
			throw new HttpException("No Response");
		}

		JsonObjectWrapper jsonObjectWrapper = httpResponse.getJson();
		int status = jsonObjectWrapper.optInt("status", -100);

		// A server-side failure is returned rather than thrown; the caller reads status and
		// lgOAuthErrorCode from the response.
		if (status != 1) {
			response = (EmpSession) applyResponse(response, jsonObjectWrapper);
		} else {
			response.status = status;
			response.empSession = jsonObjectWrapper.optString("emp_session",
					null);

			if (response.empSession == null) {
				// A success status without emp_session is treated as an error and not returned.
				throw new Exception("invalid empSession value");
			}

			response.dump();
		}

		return response;
	}

	/**
	 * Country code, stage and scope are signed through the header map and also sent as the form
	 * body. The body copy is needed because applyRequestTokenHeaders clears the header map.
	 */
	public OAuthRequestToken requestToken(String countryCode,
			String serviceCode, int serviceScope) throws Exception {
		Logger.debug("requestTokenForHttpUrlConnection");

		HashMap<String, Object> headerParams = new HashMap<String, Object>();
		HashMap<String, Object> encodingParams = new HashMap<String, Object>();
		OAuthRequestToken response = new OAuthRequestToken();

		if (countryCode != null) {
			headerParams.put("country_code", countryCode);
			encodingParams.put("country_code", countryCode);
		}
		if (serviceCode != null) {
			headerParams.put("stage", serviceCode);
			encodingParams.put("stage", serviceCode);
		}
		// A negative scope, such as -1, leaves service_scope out of both the signature and the
		// body; 0 is still sent.
		if (serviceScope >= 0) {
			headerParams.put("service_scope", Integer.valueOf(serviceScope));
			encodingParams.put("service_scope", Integer.valueOf(serviceScope));
		}

		applyRequestTokenHeaders(headerParams);

		headerParams
				.put("Content-Type", "application/x-www-form-urlencoded");
		headerParams.put("Accept", "application/json");

		String url = "https://" + getAuthHost() + "/oauth1/request_token";
		HttpConnection httpConnection = connectionPool.newConnection();
		httpConnection.setHeaders(headerParams);
		httpConnection.addBody(encodingParams);

		HttpResponse httpResponse = httpConnection
				.request(HttpMethod.POST, url);

		if (httpResponse == null) {
			throw new HttpException("No Response");
		}

		JsonObjectWrapper jsonObjectWrapper = httpResponse.getJson();
		int status = jsonObjectWrapper.optInt("status", -100);

		if (status != 1) {
			response = (OAuthRequestToken) applyResponse(response,
					jsonObjectWrapper);
		} else {
			response.status = status;
			response.token = jsonObjectWrapper.optString("oauth_token", null);
			response.tokenSecret = jsonObjectWrapper.optString(
					"oauth_token_secret", null);
			response.authorizeUrl = jsonObjectWrapper.optString(
					"authorize_url", null);
			response.callbackConfirmed = jsonObjectWrapper.optBoolean(
					"oauth_callback_confirmed", false);

			// All three values are required, so a partial token is never returned or stored.
			if ((response.token == null) || (response.tokenSecret == null)
					|| (response.authorizeUrl == null)) {
				throw new Exception("invalid Token value");
			}

			// Storing the pair on the client is what lets getAccessToken sign with the
			// request-token secret afterwards.
			oauthClient.setToken(response.token);
			oauthClient.setTokenSecret(response.tokenSecret);

			if (response.authorizeUrl != null) {
				serverClock.setUrl(response.authorizeUrl);
			}

			response.dump();
		}

		return response;
	}

	/**
	 * Aborts the connections the pool handed out and closes the server clock.
	 */
	public void cancel() {
		Logger.debug("cancel");

		if (connectionPool != null) {
			connectionPool.cancelAll();
		}

		if (serverClock != null) {
			serverClock.close();
		}
	}

	/**
	 * Changes only the endpoint used by access, revoke and /users calls; the request_token host
	 * set by initialize stays as it was.
	 */
	public void setHostName(String hostName) {
		Logger.debug("hostName = " + hostName);

		if (hostName != null) {
			apiEndPoint = hostName;
			serverClock.setUrl(hostName);
		}
	}

	/**
	 * Loads a stored token pair so that the resource and revoke calls can be signed without
	 * rerunning requestToken and getAccessToken; initialize must have run first.
	 */
	public void setAccessToken(String token, String tokenSecret) {
		Logger.debug("setAccessToken");

		oauthClient.setToken(token);
		oauthClient.setTokenSecret(tokenSecret);
	}

	/**
	 * Creates a new OAuthClient, dropping any token held before. A single URL sets both the
	 * request_token host and the API endpoint; a null URL leaves the default auth host and no
	 * endpoint.
	 */
	public void initialize(String consumerKey, String consumerSecret,
			String endPointUrl) {
		Logger.debug("Initialize with consumerKey");

		oauthClient = new OAuthClient(consumerKey, consumerSecret);

		setHostNameInternal(endPointUrl);
		setHostName(endPointUrl);
	}

	public void setAppKey(String appKey) {
		if (appKey != null) {
			this.appKey = new String(appKey);
			Logger.debug("AppKey = " + this.appKey);
		}
	}

	/**
	 * Must follow a successful requestToken on the same instance, since the signature uses the
	 * request token and secret still held by the client.
	 */
	public OAuthToken getAccessToken(String verifier) throws Exception {
		Logger.debug("accessToken");

		if (verifier == null) {
			// A missing verifier is rejected before any header is built or request sent.
			throw new HttpException("mandatory_arg_missing");
		}

		HashMap<String, Object> headerParams = new HashMap<String, Object>();
		OAuthToken response = new OAuthToken();

		headerParams.put("oauth_verifier", verifier);
		applyAccessTokenHeaders(headerParams);
		// This call sends no body, so only Accept is added after signing.
		headerParams.put("Accept", "application/json");

		HttpConnection httpConnection = connectionPool.newConnection();

		httpConnection.setHeaders(headerParams);

		String url = "https://" + getApiEndPoint() + "/oauth1/access_token";

		HttpResponse httpResponse = httpConnection
				.request(HttpMethod.POST, url);

		if (httpResponse == null) {
			throw new HttpException("No Response");
		}

		JsonObjectWrapper jsonObjectWrapper = httpResponse.getJson();
		int status = jsonObjectWrapper.optInt("status", -100);

		if (status != 1) {
			response = (OAuthToken) applyResponse(response, jsonObjectWrapper);
		} else {
			response.status = status;
			response.token = jsonObjectWrapper.optString("oauth_token", null);
			response.tokenSecret = jsonObjectWrapper.optString(
					"oauth_token_secret", null);

			if ((response.token == null) || (response.tokenSecret == null)) {
				throw new Exception("invalid Token value");
			}

			// The access pair replaces the request pair on the client, so every later signed call
			// uses it.
			oauthClient.setToken(response.token);
			oauthClient.setTokenSecret(response.tokenSecret);
			response.dump();
		}

		return response;
	}

	public EmptyResponse revokeToken() throws Exception {
		Logger.debug("revokeToken");

		HashMap<String, Object> headerParams = new HashMap<String, Object>();
		EmptyResponse response = new EmptyResponse();

		applyRevokeTokenHeaders(headerParams);
		headerParams.put("Accept", "application/json");

		HttpConnection httpConnection = connectionPool.newConnection();

		httpConnection.setHeaders(headerParams);

		String url = "https://" + getApiEndPoint() + "/oauth1/revoke_token";
		HttpResponse httpResponse = httpConnection
				.request(HttpMethod.POST, url);

		if (httpResponse == null) {
			throw new HttpException("No Response");
		}

		JsonObjectWrapper jsonObjectWrapper = httpResponse.getJson();
		int status = jsonObjectWrapper.optInt("status", -100);

		if (status != 1) {
			response = (EmptyResponse) applyResponse(response,
					jsonObjectWrapper);
		} else {
			response.status = status;
			response.dump();
		}
		return response;
	}

	/**
	 * A success status requires an "account" object with a "userIDList" array, and either one
	 * missing throws. Each scalar field is optional and is null when the server leaves it out.
	 */
	public UserInfo getProfile() throws Exception {
		Logger.debug("getProfile");

		HashMap<String, Object> headerParams = new HashMap<String, Object>();
		UserInfo response = new UserInfo();

		applyResourceHeaders(headerParams, "/users/profile",
				OAuthClient.HttpMethod.GET);
		headerParams
				.put("Content-Type", "application/x-www-form-urlencoded");
		headerParams.put("X-Device-Type", "M01");
		headerParams.put("X-Device-Platform", "ADR");
		headerParams.put("Accept", "application/json");

		HttpConnection httpConnection = connectionPool.newConnection();

		httpConnection.setHeaders(headerParams);

		String url = "https://" + getApiEndPoint() + "/users/profile";
		HttpResponse httpResponse = httpConnection.request(HttpMethod.GET, url);

		if (httpResponse == null) {
			throw new HttpException("No Response");
		}

		JsonObjectWrapper wrapper = httpResponse.getJson();

		int status = wrapper.optInt("status", -100);

		if (status != 1) {
			response = (UserInfo) applyResponse(response, wrapper);
		} else {
			response.status = status;
			wrapper = wrapper.getJsonObject("account");

			if (wrapper == null) {
				throw new Exception("invalid Account object : Empty");
			}

			response.userId = wrapper.optString("userID", null);
			response.userNo = wrapper.optString("userNo", null);
			response.country = wrapper.optString("country", null);
			response.lgAccount = wrapper.optString("lgAccount", null);
			response.authUser = wrapper.optString("authUser", null);
			response.blacklist = wrapper.optString("blacklist", null);
			response.isSubscribe = wrapper.optString("isSubscribe", null);
			response.isReceiveSms = wrapper.optString("isReceiveSms", null);
			response.countryName = wrapper.optString("countryName", null);
			response.firstName = wrapper.optString("firstName", null);
			response.lastName = wrapper.optString("lastName", null);
			response.gender = wrapper.optString("gender", null);
			response.dateOfBirth = wrapper.optString("dateOfBirth", null);
			response.subEmailAddr = wrapper.optString("subEmailAddr", null);
			response.age = wrapper.optString("age", null);
			response.addr = wrapper.optString("addr", null);
			response.roadAddr = wrapper.optString("roadAddr", null);
			response.city = wrapper.optString("city", null);
			response.usState = wrapper.optString("usState", null);
			response.postal = wrapper.optString("postal", null);
			response.mblPhnNo = wrapper.optString("mblPhnNo", null);
			response.changePw = wrapper.optString("changePw", null);
			response.toEmailId = wrapper.optString("toEmailId", null);
			response.periodPw = wrapper.optString("periodPw", null);
			response.userIdType = wrapper.optString("userIDType", null);
			response.displayUserId = wrapper.optString("displayUserID", null);

			JsonArrayWrapper arrayWrapper = wrapper.getJsonArray("userIDList");
			response.subscriptionIds = new ArrayList<UserInfo.SubscriptionId>();

			if (arrayWrapper == null) {
				throw new Exception("empty userIDList");
			} else {
				int iForIdList = 0;

				// Every userIDList element may hold lgeIDList and thirdPartyIDList, and both are
				// flattened into one subscriptionIds list with an element's lge entries first. For
				// example, lge {userID:"a", lgeIDType:"X"} and third party {thirdParty:"F",
				// thirdPartyID:"b"} give ("a","X") and then ("F","b").
				while (iForIdList < arrayWrapper.length()) {
					JsonObjectWrapper objectWrapper = arrayWrapper
							.getObject(iForIdList);

					JsonArrayWrapper lgeIdList = objectWrapper
							.getJsonArray("lgeIDList");
					JsonArrayWrapper thirdPartyIdList = objectWrapper
							.getJsonArray("thirdPartyIDList");

					if ((lgeIdList != null)
							&& (lgeIdList.length() > 0)) {
						for (int iForLgeIdList = 0; iForLgeIdList < lgeIdList
								.length(); ++iForLgeIdList) {
							SubscriptionId subscriptionId = new SubscriptionId();
							subscriptionId.userId = lgeIdList.getObject(
									iForLgeIdList).optString("userID", null);
							subscriptionId.idType = lgeIdList.getObject(
									iForLgeIdList)
									.optString("lgeIDType", null);

							// An entry missing either value is skipped instead of being added
							// half-filled.
							if ((subscriptionId.userId != null)
									&& (subscriptionId.idType != null)) {
								response.subscriptionIds.add(subscriptionId);
							}
						}
					}

					if ((thirdPartyIdList != null)
							&& (thirdPartyIdList.length() > 0)) {
						for (int iForThirdPartyIdList = 0; iForThirdPartyIdList < thirdPartyIdList
								.length(); ++iForThirdPartyIdList) {
							SubscriptionId subscriptionId = new SubscriptionId();
							// For third-party entries, userId takes the "thirdParty" value and
							// idType takes "thirdPartyID".
							subscriptionId.userId = thirdPartyIdList.getObject(
									iForThirdPartyIdList).optString(
									"thirdParty", null);
							subscriptionId.idType = thirdPartyIdList.getObject(
									iForThirdPartyIdList).optString(
									"thirdPartyID", null);

							if ((subscriptionId.userId != null)
									&& (subscriptionId.idType != null)) {
								response.subscriptionIds.add(subscriptionId);
							}
						}
					}

					++iForIdList;
				}
			}

			response.dump();
		}

		return response;
	}

	/**
	 * On success, reads account.serviceList and turns each element into a ServiceItem whose four
	 * string fields are null when absent. Such items are still added, and a missing serviceList
	 * array throws.
	 */
	public ServiceList getServices() throws Exception {
		Logger.debug("getServices");

		HashMap<String, Object> headerParams = new HashMap<String, Object>();
		ServiceList response = new ServiceList();

		applyResourceHeaders(headerParams, "/users/services",
				OAuthClient.HttpMethod.GET);
		headerParams
				.put("Content-Type", "application/x-www-form-urlencoded");
		headerParams.put("X-Device-Type", "M01");
		headerParams.put("X-Device-Platform", "ADR");
		headerParams.put("Accept", "application/json");

		HttpConnection httpConnection = connectionPool.newConnection();

		httpConnection.setHeaders(headerParams);

		String url = "https://" + getApiEndPoint() + "/users/services";
		HttpResponse httpResponse = httpConnection.request(HttpMethod.GET, url);

		if (httpResponse == null) {
			throw new HttpException("No Response");
		}

		JsonObjectWrapper jsonObjectWrapper = httpResponse.getJson();
		int status = jsonObjectWrapper.optInt("status", -100);

		if (status != 1) {
			response = (ServiceList) applyResponse(response, jsonObjectWrapper);
		} else {
			response.status = status;
			jsonObjectWrapper = jsonObjectWrapper.getJsonObject("account");
			// The list is created before the array check, so a thrown error never returns a
			// half-built response.
			response.serviceList = new ArrayList<ServiceItem>();

			JsonArrayWrapper arrayWrapper = jsonObjectWrapper
					.getJsonArray("serviceList");

			if (arrayWrapper == null) {
				throw new Exception("invalid ServiceList : Empty");
			}

			int iForServiceList = 0;

			while (iForServiceList < arrayWrapper.length()) {
				ServiceItem serviceItem = new ServiceItem();

				serviceItem.svcCode = arrayWrapper.getObject(iForServiceList)
						.optString("svcCode", null);
				serviceItem.svcName = arrayWrapper.getObject(iForServiceList)
						.optString("svcName", null);
				serviceItem.isService = arrayWrapper.getObject(iForServiceList)
						.optString("isService", null);
				serviceItem.joinDate = arrayWrapper.getObject(iForServiceList)
						.optString("joinDate", null);

				response.serviceList.add(serviceItem);

				++iForServiceList;
			}

			response.dump();
		}

		return response;
	}
}
