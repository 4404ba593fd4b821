/*
 * Holds the server and update endpoints and two fixed numeric IDs. Each endpoint can be overridden
 * by a JVM system property and is read once, when the class loads.
 */
package cn.jalvivo.l2ea.utils;

public class Configs {
    public final static String TRACKER_HOST = System.getProperty("l2e.tracker", "http://203.0.113.10:3003");
    public final static String BACKEND_HOST = System.getProperty("l2e.backend", "http://203.0.113.10:3002");
    public final static String UPDATE_URL = System.getProperty("l2e.update", "https://coding.net/u/exampleuser/p/l2e_version/git/raw/master/android");
    public final static long FeedADID = 1530742417934l;
    public final static long PauseADID = 1530560186665l;
}
