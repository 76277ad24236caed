/*
 * Holds one shared counter bounded by 1 and 99999999, built lazily on the first getInstance call.
 */
package com.brivanix.sdk.connection.id;

import com.brivanix.sdk.common.actor.CyclicCounter;

public class IdGenerator extends CyclicCounter {

	private static IdGenerator instance;

	private IdGenerator(int lowerLimit, int upperLimit)
	{
		super(lowerLimit, upperLimit);
	}

	public static IdGenerator getInstance()
	{
		// Locking on the class stops concurrent first calls from creating two instances.
		synchronized (IdGenerator.class)
		{
			if (instance == null)
			{
				// create a new instance of the singleton object
				instance = new IdGenerator(1, 99999999);
			}
		}
		return instance;
	}
}
