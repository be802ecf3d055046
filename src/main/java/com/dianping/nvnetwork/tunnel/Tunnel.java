/*
 * The manager binds a socket, attaches itself, calls init and then onReady, sends requests, and
 * finally closes the tunnel.
 */
package com.dianping.nvnetwork.tunnel;

import android.os.Message;

import java.io.IOException;
import java.net.Socket;

import org.json.JSONException;

public interface Tunnel {

	void bindSocket(Socket socket);

	void attach(AbstractTunnelManager manager);

	void init();

	void onReady();

	void send(TunnelRequest request) throws IOException, JSONException;

	void close();

	Socket getSocket();

	void onMessage(Message msg);

}
