package com.velralio.auth.provider;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Creates digits from 0 to 9 (inclusive) from a set of random numbers.
 * 
 */
final class RandomDigitFactory {

	/**
	 * The total amount of returnable digits.
	 */
	private final static int NUMBER_DIGITS = 10;

	/**
	 * The random number generator.
	 */
	private static final Random rand = new SecureRandom();

	/**
	 * Private constructor to prevent instantiation.
	 */
	private RandomDigitFactory() {
		super();
	}

	/**
	 * Returns the next digit.
	 * 
	 * @return the next digit
	 */
	static int nextDigit() {
		// nextInt(10) from SecureRandom gives each digit 0 to 9 with equal probability.
		return rand.nextInt(NUMBER_DIGITS);
	}
}
