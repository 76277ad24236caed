/*
 * An empty type, with no fields or methods.
 */
package com.brivanix.sdk.connection.network;

public class DmConnectionInfo {
}
