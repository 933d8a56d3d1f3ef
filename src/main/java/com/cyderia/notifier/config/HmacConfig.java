/*
 * Holds the private and public key strings that RestClient uses to sign requests; both are fixed
 * when the object is constructed.
 */
package com.cyderia.notifier.config;

public class HmacConfig {

    private final String privateKey;

    private final String publicKey;

    public HmacConfig(String privateKey, String publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
