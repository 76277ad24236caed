package com.brivanix.sdk.connection.message;

public class Strings {
    public static String identity(String type)
    {
    	String returnString = type;
		
        return returnString;
    }

}
