package com.obvilor.noodlenews;

/**
 * Switches for the client class and the news server host; the system properties
 * noodlenews.scheme and noodlenews.server point the client at another server.
 */
public class NoodleNewsConfiguration {

    private static final String staging = "staging.news.gamestudio.example";
    private static final String production = "news.gamestudio.example";

    /**
     * Must match the reflective constructor lookup in NoodleNewsClient.makeClient.
     */
    public static final Class<?> NOODLENEWS_CLASS = NoodleNewsBaseClient.class;
    public static final boolean DEBUG = false;
    public static final String NEWS_URL_SCHEME = System.getProperty("noodlenews.scheme", "https");
    /**
     * DEBUG is a constant, so without the noodlenews.server property the host is fixed when the
     * code is compiled.
     */
    public static final String NEWS_SERVER = System.getProperty("noodlenews.server", DEBUG ? staging : production);

}
