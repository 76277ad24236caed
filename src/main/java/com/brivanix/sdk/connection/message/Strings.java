/*
 * Offers identity, which returns its string argument unchanged.
 */
package com.brivanix.sdk.connection.message;

public class Strings {
    public static String identity(String type)
    {
        return type;
    }

}
