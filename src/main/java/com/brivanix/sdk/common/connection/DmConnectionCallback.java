/*
 * Extends BaseHandler without declaring any members of its own.
 */
package com.brivanix.sdk.common.connection;

public interface DmConnectionCallback extends BaseHandler {

}
