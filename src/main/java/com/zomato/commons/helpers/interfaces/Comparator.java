/*
 * Equality test on two T values; unlike java.util.Comparator, it gives no ordering.
 */
package com.zomato.commons.helpers.interfaces;

public interface Comparator<T> {
    boolean isEqual(T baseData, T dataToCompare);
}
