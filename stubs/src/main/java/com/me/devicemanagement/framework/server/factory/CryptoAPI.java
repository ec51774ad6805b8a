// Stand-in for the host's crypto service type: decrypt(encrypt(x, t), t) == x.
package com.me.devicemanagement.framework.server.factory;

public interface CryptoAPI {

    String encrypt(String plain, int encType);

    String decrypt(String cipher, int encType);
}
