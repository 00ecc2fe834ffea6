/*
 * Static argument checks that throw IllegalArgumentException with the given name in the message,
 * plus a toString that returns null for null. The private constructor prevents instances.
 */
package com.assaabloy.mobilekeys.api.util;

import java.util.List;

public class InputValidator {
    private InputValidator() {
        super();
    }

    public static void validateNotNull(Object objToValidate, String nameOfObj) {
        if (objToValidate == null) {
            throw new IllegalArgumentException(nameOfObj + " must not be null");
        }
    }

    public static <T> void validateNotEmpty(List<T> list, String nameOfList) {
        // Expects a non-null list: a null one fails in isEmpty with NullPointerException instead.
        if (list.isEmpty()) {
            throw new IllegalArgumentException(nameOfList + " must not be empty");
        }
    }

    public static String nullSafeToString(Object obj) {
        if (obj != null) {
            return obj.toString();
        }
        return null;
    }
}
