package com.obvilor.noodlenews;

/**
 * Compile-time switches for the client class and the news server host.
 */
public class NoodleNewsConfiguration {

    private static final String staging = "staging.news.gamestudio.example";
    private static final String production = "news.gamestudio.example";

    /**
     * Must match the reflective constructor lookup in NoodleNewsClient.makeClient.
     */
    public static final Class<?> NOODLENEWS_CLASS = NoodleNewsBaseClient.class;
    public static final boolean DEBUG = false;
    public static final String NEWS_URL_SCHEME = "https";
    /**
     * DEBUG is a constant, so the host is fixed when the code is compiled.
     */
    public static final String NEWS_SERVER = DEBUG ? staging : production;

}
