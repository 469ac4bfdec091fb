/*
 * Builds the TLS parts for the relaxed probe. trustAllManager returns a trust manager whose client
 * and server checks return without throwing and which lists no accepted issuers. sslContext wraps
 * whatever trust manager it is given in a new TLS context, so callers pass one to the other.
 */
package com.talnerel.uieonm.http;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 宽松 SSL：仅供含下划线主机名的 /check.txt 探测使用，不校验证书，只比对返回内容。
 */
final class InsecureProbeSsl {

    private InsecureProbeSsl() {
    }

    /** 接受任意证书链的 TrustManager。 */
    static X509TrustManager trustAllManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    /** 以给定 TrustManager 初始化的 TLS SSLContext。 */
    static SSLContext sslContext(X509TrustManager trustManager) throws GeneralSecurityException {
        final SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null random source make the context use the platform defaults
        // for both.
        context.init(null, new TrustManager[]{trustManager}, null);
        return context;
    }
}
