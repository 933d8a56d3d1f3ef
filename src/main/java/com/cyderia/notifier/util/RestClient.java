/*
 * Fetches the details of this node and of the other nodes from the cluster service as JSON maps
 * via GET. Each call builds a fresh Authorization header from the HmacConfig keys and the current
 * time. It then appends the path to the das_host property to form the URL. Spring injects the
 * environment, RestTemplate and HmacConfig into fields, so the class only works as a managed bean.
 */
package com.cyderia.notifier.util;

import com.cyderia.notifier.config.HmacConfig;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Client of the cluster (DAS) service at das_host; every request is signed with the appliance HMAC keys.
 */
@Component
public class RestClient {

    static final String SELF_NODE_URL = "/api/cluster/nodes/self";

    static final String OTHER_NODES_URL = "/api/cluster/nodes/others";

    static final String HMAC_ALGORITHM = "HmacSHA256";

    @Autowired
    private Environment env;

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private HmacConfig hmacConfig;

    public Map<String, Object> getSelfNodeDetails() {
        return get(SELF_NODE_URL);
    }

    public Map<String, Object> getOtherNodes() {
        return get(OTHER_NODES_URL);
    }

    private Map<String, Object> get(String path) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", sign("GET", path));
        // The path is appended directly, so das_host must not end with a slash. An unset property
        // puts the text null at the front of the URL, and an empty response body returns null.
        return restTemplate.exchange(env.getProperty("das_host") + path, HttpMethod.GET, new HttpEntity<>(headers),
                new ParameterizedTypeReference<Map<String, Object>>() {}).getBody();
    }

    // "CS <public key>:<epoch millis>:<hex HMAC-SHA256 of method, path and time under the private key>"
    private String sign(String method, String path) {
        // The same timestamp string goes into both the signed text and the header, so a receiver
        // holding the private key can recompute the HMAC.
        String timestamp = String.valueOf(System.currentTimeMillis());
        try {
            // A new Mac on each call keeps concurrent requests from sharing state.
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(hmacConfig.getPrivateKey().getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
            // The signed text is the method, path and timestamp joined by newlines, for example
            // GET, /api/cluster/nodes/others and a millisecond time; the host is not included.
            byte[] signature = mac.doFinal((method + "\n" + path + "\n" + timestamp).getBytes(StandardCharsets.UTF_8));
            return "CS " + hmacConfig.getPublicKey() + ":" + timestamp + ":" + HexFormat.of().formatHex(signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign request", e);
        }
    }
}
