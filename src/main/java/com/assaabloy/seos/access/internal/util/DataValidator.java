package com.assaabloy.seos.access.internal.util;

import java.util.Collection;
import java.util.Map;

/**
 * Helper class to data validations
 */
public final class DataValidator {
    /**
     * Static checks only; each check throws IllegalArgumentException with the attribute name in
     * its message.
     */
    private DataValidator() {
        //Empty constructor
    }

    /**
     * Checks if given object is not null
     *
     * @param object    object to be checked
     * @param attribute attribute name
     * @throws IllegalArgumentException when object is null
     */
    public static void notNull(final Object object, final String attribute) {
        if (object == null) {
            throw new IllegalArgumentException(attribute + " is required");
        }
    }

    /**
     * Checks if given object is null
     *
     * @param object    object to be checked
     * @param attribute attribute name
     * @throws IllegalArgumentException when object is not null
     */
    public static void isNull(final Object object, final String attribute) {
        if (object != null) {
            throw new IllegalArgumentException(attribute + " must not be set");
        }
    }

    /**
     * Checks if given string is not empty and not null
     *
     * @param string    string to be checked
     * @param attribute attribute name
     * @throws IllegalArgumentException when string is null or empty
     */
    public static void notEmpty(final String string, final String attribute) {
        // Whitespace-only strings pass; only null and length 0 fail.
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException(attribute + " is empty");
        }
    }

    /**
     * Checks if given string is between specific length and not empty and not null
     *
     * @param string    string to be checked
     * @param min       minimum length
     * @param max       maximum length
     * @param attribute attribute name
     * @throws IllegalArgumentException when string is null, empty or not of proper length
     */
    public static void validateLength(final String string, final int min, final int max, final String attribute) {
        // Null or empty fails here with the "is empty" message, even when min is 0.
        notEmpty(string, attribute);
        // Both bounds are inclusive and counted in chars.
        if (string.length() > max || string.length() < min) {
            throw new IllegalArgumentException(attribute + " must be between " + min + " and " + max + " characters");
        }
    }

    /**
     * Checks if given byte array is of given length
     *
     * @param bytes     byte array to be checked
     * @param length    length
     * @param attribute attribute name
     * @throws IllegalArgumentException when byte array is null or not of proper length
     */
    public static void length(final byte[] bytes, final int length, final String attribute) {
        // A null array fails with "is required" before its length is read.
        notNull(bytes, attribute);
        if (bytes.length != length) {
            throw new IllegalArgumentException(attribute + " must be " + length + " bytes");
        }
    }

    /**
     * Checks if given byte array is between specific length
     *
     * @param data      byte array to be checked
     * @param min       minimum length
     * @param max       maximum length
     * @param attribute attribute name
     * @throws IllegalArgumentException when byte array is null or not of proper length
     */
    public static void length(final byte[] data, final int min, final int max, final String attribute) {
        notNull(data, attribute);
        // Both bounds are inclusive, so with min 2 and max 4 the lengths 2, 3 and 4 pass.
        if (data.length > max || data.length < min) {
            throw new IllegalArgumentException(attribute + " must be between " + min + " and " + max + " bytes");
        }
    }

    /**
     * Checks if given byte array is not empty and not null
     *
     * @param data      byte array to be checked
     * @param attribute attribute name
     * @throws IllegalArgumentException when byte array is null or empty
     */
    public static void notEmpty(final byte[] data, final String attribute) {
        notNull(data, attribute);
        if (data.length == 0) {
            throw new IllegalArgumentException(attribute + " is empty");
        }
    }

    /**
     * Checks if given byte array is terminated with specific byte array
     *
     * @param data      data to be checked
     * @param end       end data
     * @param attribute attribute name
     * @throws IllegalArgumentException when data is not terminated with end data
     */
    public static void endsWith(final byte[] data, final byte[] end, final String attribute) {
        // Compares from the last byte backwards. An empty end always passes. data must be at least
        // as long as end, because indexes are not range-checked and a shorter array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 1; i <= end.length; i++) {
            if (data[data.length - i] != end[end.length - i]) {
                throw new IllegalArgumentException(attribute + " data invalid");
            }
        }
    }

    /**
     * Checks if given byte array is started with specific byte array
     *
     * @param data      data to be checked
     * @param start     start data
     * @param attribute attribute name
     * @throws IllegalArgumentException when data is not started with start byte
     */
    public static void startsWith(final byte[] data, final byte[] start, final String attribute) {
        // An empty start always passes. data must hold at least start.length bytes, or the loop
        // throws ArrayIndexOutOfBoundsException instead of IllegalArgumentException.
        for (int i = 0; i < start.length; i++) {
            if (data[i] != start[i]) {
                throw new IllegalArgumentException(attribute + " data invalid");
            }
        }
    }

    /**
     * Checks if given object is in collection of valid values
     *
     * @param object      value to be checked
     * @param validValues collection of valid values
     * @param attribute   attribute name
     * @param <T>         type of compared elements
     * @throws IllegalArgumentException when object is not in collection of valid values
     */
    public final <T> void inCollection(final T object, final Collection<T> validValues, final String attribute) {
        // Membership uses the collection's contains, so equals decides it and a null object passes
        // only if the collection accepts null.
        if (!validValues.contains(object)) {
            throw new IllegalArgumentException(attribute + " is invalid. Valid values are " + validValues.toString());
        }
    }

    /**
     * Checks if all elements of collection are in collection of valid values
     *
     * @param collection  collection of values to be checked
     * @param validValues collection of valid values
     * @param attribute   attribute name
     * @param <T>         type of compared elements
     * @throws IllegalArgumentException when object is not in collection of valid values
     */
    public final <T> void elementsInCollection(final Collection<T> collection, final Collection<T> validValues,
                                               final String attribute) {
        // Stops at the first invalid element; an empty collection passes.
        for (final T object : collection) {
            inCollection(object, validValues, attribute);
        }
    }

    /**
     * Checks if given collections are of equal size
     *
     * @param collection1     collection to be checked
     * @param collection2     collection to be checked
     * @param attribute1      attribute name of the first collection
     * @param attribute2      attribute name of the second collection
     * @throws IllegalArgumentException when given object collections are of different size
     */
    public static void ofEqualSize(final Collection<?> collection1, final Collection<?> collection2,
                                   final String attribute1, final String attribute2) {
        // If either collection is null the check is skipped and nothing is thrown.
        if (collection1 != null && collection2 != null) {
            if (collection1.size() != collection2.size()) {
                throw new IllegalArgumentException(attribute1 + " must be of equal size as " + attribute2
                        + " (" + collection2.size() + "), got value: " + collection1.size());
            }
        }
    }

    /**
     * Checks if given number is between the min and max values, including the values
     *
     * @param number    number to be checked
     * @param min       minimum value
     * @param max       maximum value
     * @param attribute attribute name
     * @throws IllegalArgumentException the number is not between the min and max values, including the values
     */
    public static void between(final int number, final int min, final int max, final String attribute) {
        // Both min and max are accepted values.
        if (number < min || number > max) {
            throw new IllegalArgumentException(attribute + " must be between " + min + " and " + max
                    + ", got value: " + number);
        }
    }

    /**
     * Checks if given number is not negative
     *
     * @param number    number to be checked
     * @param attribute attribute name
     * @throws IllegalArgumentException if number is negative
     */
    public static void notNegative(final long number, final String attribute) {
        // Zero is accepted; only values below zero throw.
        if (number < 0) {
            throw new IllegalArgumentException(attribute + " must be a positive number");
        }
    }

    /**
     * Checks if given source contains all required values
     *
     * @param source         source to be checked
     * @param requiredValues required values
     * @param attribute      attribute name
     * @throws IllegalArgumentException the collection does not contains the required value
     */
    public static void containsAll(final Collection<?> source, final Collection<?> requiredValues, final String attribute) {
        // Reports only the first missing value; an empty requiredValues always passes.
        for (final Object requiredValue : requiredValues) {
            contains(source, requiredValue, attribute);
        }
    }

    /**
     * Checks if given source contains required value
     *
     * @param source        source to be checked
     * @param requiredValue required value
     * @param attribute     attribute name
     * @throws IllegalArgumentException the collection does not contain the required value
     */
    public static void contains(final Collection<?> source, final Object requiredValue, final String attribute) {
        if (!source.contains(requiredValue)) {
            throw new IllegalArgumentException(attribute + " is missing required value " + requiredValue);
        }
    }

    /**
     * Checks if given source contains required key
     *
     * @param source         source to be checked
     * @param requiredKey    required key
     * @param sourceName     source name
     * @param attributeName  key name
     * @throws IllegalArgumentException the collection does not contain the required value
     */
    public static <T> void containsKey(final Map<T,?> source, final T requiredKey, final String sourceName, final String attributeName) {
        // A key mapped to null still counts as present, because containsKey is used rather than a
        // get with a null check.
        if (!source.containsKey(requiredKey)) {
            throw new IllegalArgumentException(sourceName + " is missing required value " + attributeName);
        }
    }
}
