/*
 * Marker interface with no methods; ConnectionHandler extends it with read and write callbacks.
 */
package com.brivanix.sdk.common.connection;

public interface BaseHandler {
}
