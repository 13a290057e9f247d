/*
 * Stand-in for the Cocos2d-x script engine's bridge (the engine is not part of this project): it
 * prints each script it is handed instead of running it.
 */
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        System.out.println("evalString: " + value);
    }
}
