package com.dianping.nvnetwork.tunnel.Encrypt;

import java.net.Socket;

/**
 * A connection the SocketSecureManager exchanges keys over.
 */
public interface SocketSecureCell {

    void readSecure(SocketSecureCell secureCell);

    /**
     * false means not sent; SocketSecureManager.init then tries the next tunnel.
     */
    boolean writeSecure(SecureProtocolData secureProtocolData);

    Socket getSecureSocket();
}
