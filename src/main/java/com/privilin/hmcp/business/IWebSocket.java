/*
 * Lets callers such as MessageManager send on a link chosen by its WebSocketType without holding
 * the connection themselves. The same interface opens and closes each of the four links with a
 * handler that receives its events, and attaches extra observers to a link.
 */
package com.privilin.hmcp.business;

/**
 * The SDK's WebSocket links: access, instance input, instance ws-server and transfer. Nothing is
 * sent on a link that is down.
 */
public interface IWebSocket {
    boolean isConnect(WebSocketManager.WebSocketType type);

    void sendTextMessage(WebSocketManager.WebSocketType type, String message);

    void sendBinaryMessage(WebSocketManager.WebSocketType type, byte[] message);

    /**
     * In WebSocketManager each connect call closes any existing link of the same type first and
     * gives the new link this handler as its only handler.
     */
    void connect2Access(String accessUrl, WebSocketManager.SimpleInstanceConnectionHandler handler);

    void connect2Instance(String inputUrl, WebSocketManager.SimpleInstanceConnectionHandler handler);

    void connect2InstanceWsServer(String screenUrl, WebSocketManager.SimpleInstanceConnectionHandler handler);

    /** A null handler opens no link. */
    void connect2Transfer(String screenUrl, WebSocketManager.SimpleInstanceConnectionHandler handler);

    void disconnect2Access();

    void disconnect2Instance();

    void disconnect2InstanceWsServer();

    void disconnect2Transfer();

    /** The observer hears the link's messages, connects and losses besides its handler. */
    void addObserver(WebSocketManager.WebSocketType type, WebSocketManager.SimpleInstanceConnectionHandler observer);
}
