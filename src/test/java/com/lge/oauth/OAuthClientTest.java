/*
 * Checks OAuthClient.signRequest against a signature the test builds by the RFC 5849 HMAC-SHA1
 * steps. The parameters are sorted and percent-encoded and then joined, and the base string is
 * built from the method, the normalised URL and those parameters. The key comes from the consumer
 * secret and the token secret. The inputs cover encoding edge cases: spaces, '/', 'ç', an '&' in a
 * secret, a mixed-case host and the default port.
 */
package com.lge.oauth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The account server's calls are signed by RFC 5849, HMAC-SHA1. */
public class OAuthClientTest {

    private static String encode(String s) throws Exception {
        // URLEncoder does form encoding, so these replacements turn it into RFC 3986 encoding: a
        // space becomes %20, "*" becomes %2A and "~" stays as is. For example, "a b/ç" becomes
        // "a%20b%2F%C3%A7".
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    @Test
    public void signsByRfc5849WithTokenSecretAndEncodedParameters() throws Exception {
        // The '&' in the consumer secret must be encoded to %26 in the key, or the key would not
        // match.
        OAuthClient client = new OAuthClient("consumer key", "consumer&secret");
        client.setToken("request-token");
        client.setTokenSecret("token secret");
        HashMap<String, String> params = new HashMap<>();
        params.put("service_id", "a b/ç");
        OAuthClient.SignResult result = client.signRequest(OAuthClient.HttpMethod.POST,
                "https://Api.Example:443/users/emp_session", "callback://x", params, "1500000000");

        // A TreeMap sorts by key, which here equals sorting by encoded key, since every key is
        // letters and underscores; the nonce is random, so it is taken from the result.
        Map<String, String> sorted = new TreeMap<>();
        sorted.put("oauth_consumer_key", "consumer key");
        sorted.put("oauth_nonce", result.nonce);
        sorted.put("oauth_signature_method", "HMAC-SHA1");
        sorted.put("oauth_timestamp", "1500000000");
        sorted.put("oauth_version", "1.0");
        sorted.put("oauth_callback", "callback://x");
        sorted.put("oauth_token", "request-token");
        sorted.put("service_id", "a b/ç");
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            // '&' goes only between pairs, never before the first one.
            if (normalized.length() > 0) normalized.append('&');
            normalized.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        // The parameter string is encoded again as a whole here, so each value ends up encoded
        // twice in the base string.
        String base = "POST&" + encode("https://api.example/users/emp_session") + "&" + encode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the encoded consumer secret, '&', and the encoded token secret.
        mac.init(new SecretKeySpec((encode("consumer&secret") + "&" + encode("token secret")).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The signature is the Base64 of the HMAC over the base string's UTF-8 bytes.
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));

        assertEquals(expected, result.signature);
    }
}
