/*
 * Sends requests over UDP through the UdpTunnel access handling it inherits. This class supplies
 * the candidate addresses and the network type, and turns each finished exchange into a Response,
 * or an error, for the Rx subscriber carried as the access tag. prepareFallback opens the socket
 * and runs ensurePinged before use; execute then sends each request as one packet.
 */
package com.dianping.nvnetwork.fallback.impl;

import com.dianping.nvnetwork.NVNetworkMonitor;
import com.dianping.nvnetwork.Request;
import com.dianping.nvnetwork.Response;
import com.dianping.nvnetwork.executor.RequestExecutor;
import com.dianping.nvnetwork.packet.PacketResponse;
import com.dianping.nvnetwork.packet.RequestPacket;
import com.dianping.nvnetwork.ping.AddressPinger;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * UDP 兜底：请求发往 Ping 选出的最快地址，分块应答组装后发出
 */
public class FallbackExecutor extends AddressPinger implements RequestExecutor {

    private final List<SocketAddress> candidates;

    public FallbackExecutor(List<SocketAddress> candidates) {
        // The list is copied, so later changes to the caller's list don't alter the candidates.
        this.candidates = new ArrayList<SocketAddress>(candidates);
    }

    @Override
    protected List<SocketAddress> getCandidateAddresses() {
        return candidates;
    }

    @Override
    protected int getNetworkType() {
        return NVNetworkMonitor.getNetworkInfo().getNetworkType();
    }

    /** 打开socket并确保已选出地址 */
    public void prepareFallback() {
        try {
            // An IOException from opening or pinging is only logged, so a failed prepare surfaces
            // later as a send failure.
            open();
            ensurePinged();
        } catch (IOException e) {
            if (loggable()) log("FALLBACK OPEN ERR: " + e.getMessage());
        }
    }

    @Override
    public Observable<Response> execute(final Request request) {
        return Observable.create(new Observable.OnSubscribe<Response>() {
            @Override
            public void call(Subscriber<? super Response> subscriber) {
                try {
                    // The subscriber itself is the tag, which lets onResponse and onFailure find
                    // whom to answer. An IOException while building the packet errors the
                    // subscriber at once.
                    sendRequest(new RequestPacket(request), subscriber);
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onResponse(Access access, PacketResponse response) {
        // Success follows the same 2xx rule as the HTTP path.
        Subscriber<? super Response> subscriber = (Subscriber<? super Response>) access.tag;
        subscriber.onNext(new Response.Builder().setStatusCode(response.statusCode).setHeaders(response.headers)
                .setBody(response.body).setSuccess(response.statusCode / 100 == 2).build());
        subscriber.onCompleted();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onFailure(Access access) {
        // The parent's handling runs first. The subscriber then gets an IOException naming the
        // status: "udp status -1" after a timeout, or -2 when sending or parsing failed.
        super.onFailure(access);
        ((Subscriber<? super Response>) access.tag).onError(new IOException("udp status " + access.status));
    }
}
