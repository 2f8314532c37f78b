/*
 * Calls the native debug toggle with 0; this first use also loads the library.
 */
package com.wellanex.clog;

class Test {
    public static void main(String[] args){
        Clogan.loganDebug(0);
    }
}
