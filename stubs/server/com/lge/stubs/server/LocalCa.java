// Stands in for the account sign-in service (part of its stand-in server): the local certificate
// authority that signs a certificate for each host the app asks for, so TLS stays verified.
package com.lge.stubs.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A CA kept in a folder: ca.jks (its key) and truststore.jks (a JKS trust store holding
 * it). Made on first use, loaded from the folder after that.
 */
final class LocalCa {
    static final String TRUST_STORE_PASSWORD = "changeit";
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final char[] KEY_PASSWORD = "stand-in".toCharArray();

    final Path trustStore;
    private final PrivateKey caKey;
    private final X509Certificate caCert;
    private final KeyPair hostKeys;
    private final X500Name caName = new X500Name("CN=Account server stand-in local CA");
    private final SecureRandom random = new SecureRandom();
    private final Map<String, SSLContext> contexts = new ConcurrentHashMap<>();

    LocalCa(Path dir) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        hostKeys = generator.generateKeyPair();
        trustStore = dir.resolve("truststore.jks");
        Path caFile = dir.resolve("ca.jks");
        KeyStore caStore = KeyStore.getInstance("JKS");
        if (Files.exists(caFile)) {
            try (InputStream in = Files.newInputStream(caFile)) {
                caStore.load(in, KEY_PASSWORD);
            }
            caKey = (PrivateKey) caStore.getKey("ca", KEY_PASSWORD);
            caCert = (X509Certificate) caStore.getCertificate("ca");
            return;
        }
        KeyPair caKeys = generator.generateKeyPair();
        X509v3CertificateBuilder builder = builder(caName, caKeys);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        caKey = caKeys.getPrivate();
        caCert = sign(builder, caKey);
        caStore.load(null, null);
        caStore.setKeyEntry("ca", caKey, KEY_PASSWORD, new Certificate[] {caCert});
        try (OutputStream out = Files.newOutputStream(caFile)) {
            caStore.store(out, KEY_PASSWORD);
        }

        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        store.setCertificateEntry("account-server-stand-in-ca", caCert);
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            store.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
    }

    /** A server-side TLS context whose certificate names the host (made once per host). */
    SSLContext contextFor(String host) {
        return contexts.computeIfAbsent(host.toLowerCase(), h -> {
            try {
                return newContext(h);
            } catch (Exception e) {
                throw new IllegalStateException("certificate for " + h, e);
            }
        });
    }

    private SSLContext newContext(String host) throws Exception {
        X509v3CertificateBuilder builder = builder(new X500Name("CN=" + host), hostKeys);
        boolean literal = host.matches("[0-9.]+") || host.contains(":");
        GeneralName name = literal ? new GeneralName(GeneralName.iPAddress, InetAddress.getByName(host).getHostAddress())
                : new GeneralName(GeneralName.dNSName, host);
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(name));
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        X509Certificate cert = sign(builder, caKey);

        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        store.setKeyEntry("host", hostKeys.getPrivate(), KEY_PASSWORD, new Certificate[] {cert, caCert});
        // The first TLS provider: under Robolectric that is Conscrypt, and SunJSSE cannot run there.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, KEY_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private X509v3CertificateBuilder builder(X500Name subject, KeyPair keys) {
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(caName, new BigInteger(64, random).abs().add(BigInteger.ONE),
                new Date(now - DAY), new Date(now + 365 * DAY), subject, keys.getPublic());
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
    }
}
