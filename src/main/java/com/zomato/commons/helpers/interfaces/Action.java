/*
 * Callback contract that receives one value of type T and returns nothing.
 */
package com.zomato.commons.helpers.interfaces;

public interface Action<T> {
    void call(T data);
}
