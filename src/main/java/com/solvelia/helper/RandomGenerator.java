package com.solvelia.helper;

import java.security.SecureRandom;

/**
 * One shared random source: option shuffling and the one-time group passwords.
 */
public class RandomGenerator {
    private static final RandomGenerator INSTANCE = new RandomGenerator();

    private final SecureRandom random = new SecureRandom();

    public static RandomGenerator getInstance() {
        return INSTANCE;
    }

    public float getNextFloat() {
        return random.nextFloat();
    }

    public int getNextInt(int bound) {
        return random.nextInt(bound);
    }
}
