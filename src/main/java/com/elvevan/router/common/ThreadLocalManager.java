/*
 * Holds a per-thread MainActivity that the permission module reads.
 */
package com.elvevan.router.common;

import com.elvevan.router.MainActivity;

public class ThreadLocalManager {

    public static ThreadLocal<MainActivity> tl = new ThreadLocal<>();

}
